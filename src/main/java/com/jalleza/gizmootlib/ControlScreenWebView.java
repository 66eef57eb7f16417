/*
 * A WebView that forces a redraw at the start of every touch by nudging its vertical scroll, then
 * handles the touch normally.
 */
package com.jalleza.gizmootlib;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

class ControlScreenWebView extends WebView
{
    public ControlScreenWebView(Context context)
    {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        //
        // On touch down, scroll the page down by one pixel and back again so that
        // the page content is redrawn:
        //
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            int scrollPositionY = getScrollY();
            scrollTo(getScrollX(), getScrollY()+1);
            scrollTo(getScrollX(), scrollPositionY);
        }
        // The scroll position is restored exactly, so only the redraw is left before normal touch
        // handling.
        return super.onTouchEvent(ev);
    }
}
