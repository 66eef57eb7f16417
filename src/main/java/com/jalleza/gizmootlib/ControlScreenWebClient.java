/*
 * Keeps link navigation inside the control screen's web view by loading each requested URL into
 * that same view.
 */
package com.jalleza.gizmootlib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ControlScreenWebClient extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Continue to show the page we were on using the new URL:
        view.loadUrl(url);
        // The view is loading it already, so the WebView does not handle it again:
        return true;
    }
}
