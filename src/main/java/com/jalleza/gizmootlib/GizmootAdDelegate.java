package com.jalleza.gizmootlib;

import android.graphics.Bitmap;

/**
 * Lets the ad control hand its banner image to the current screen.
 */
interface GizmootAdDelegate {
    // pass the banner image (or null) being displayed in the ad control to the current screen if needed
    void setAdBannerImage(Bitmap b);
}
