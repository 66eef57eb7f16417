package com.jalleza.gizmootlib;

/**
 * Wraps the in-app purchase handling, including the hide ads option.
 */
interface GizmootInAppBillingDelegate {
    // called to release any associated in-app purchasing software
    void release();
    // called to buy the hide ads option
    void purchaseHideAds();
    // called to check whether the hide ads option has been purchased
    boolean havePurchasedHideAds();
}
