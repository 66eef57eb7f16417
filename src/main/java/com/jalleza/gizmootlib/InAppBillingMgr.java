/*
 * Wraps an In-App Billing helper to track and sell a single hide-ads item. The constructor starts
 * setup asynchronously. On success it queries owned purchases, which sets the hideAdsPurchased
 * flag; on failure it logs and releases the helper. purchaseHideAds launches the purchase flow,
 * and its listener sets the same flag, turns ads off through GizmootMgr and refreshes the settings
 * delegate when one is registered. havePurchasedHideAds reads the flag, so it returns false until
 * a query or purchase callback has reported ownership.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;

import com.jalleza.gizmootlib.util.IabHelper;
import com.jalleza.gizmootlib.util.IabResult;
import com.jalleza.gizmootlib.util.Inventory;
import com.jalleza.gizmootlib.util.Purchase;

// Gizmoot In-App Billing Manager Class
public class InAppBillingMgr implements GizmootInAppBillingDelegate {
    /**
     * Product identifier used both to check the inventory and to launch the purchase flow.
     */
    static final String SKU_HIDE_ADS = "gizmoot.hide_ads";
    private Activity activity = null;
    private boolean hideAdsPurchased = false;
    /**
     * Set to null by release(), after which no further billing calls can go through it.
     */
    private IabHelper helper = null;

    protected InAppBillingMgr(Activity act) {
        activity = act;

        helper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Setup finishes asynchronously, so the purchase query cannot run until this listener
        // reports success.
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                if (result.isSuccess()) {
                    queryPurchases();  
                }
                else {
                    GizmootMgr gmgr = GizmootMgr.getMgr(null);
                    gmgr.logDiag(1, "Problem setting up In-App Billing: '%s'", result.getMessage());
                    // A failed setup disposes the helper at once and leaves hideAdsPurchased
                    // false.
                    release();
                }
            }
        });
    }

    // Method to tear down the In-App Billing helper
    @Override
    public void release() {
        if (helper != null) {
            try {
                // dispose() can throw if another asynchronous operation is still running; the
                // helper reference is dropped in either case.
                helper.dispose(); 
            } // try ...
            catch (IabHelper.IabAsyncInProgressException e) {
                GizmootMgr gmgr = GizmootMgr.getMgr(null);
                gmgr.logDiag(1, "Problem closing down In-App Billing: '%s'", e.getMessage());
            }
            helper = null; 
        } // if (helper != null) ...
    }

    // Method to query In-App Billing item purchases and update the corresponding 
    // local items.
    private void queryPurchases() {
        IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
                GizmootMgr gmgr = GizmootMgr.getMgr(null);
                if (result.isFailure()) {
                    gmgr.logDiag(1, "Problem querying In-App Billing purchases", null);
                }
                else {
                    // Records ownership only; unlike the purchase callback, this path does not
                    // change the ads setting or refresh the settings display.
                    hideAdsPurchased = inventory.hasPurchase(SKU_HIDE_ADS);

                    if (hideAdsPurchased) {
                        gmgr.logDiag(1, "User has already purchased In-App Billing product", null);
                    }
                    else {
                        gmgr.logDiag(1, "User has not purchased In-App Billing product", null);
                    }
                }
            }
        };

        try {
            // Throws if another asynchronous billing call is still in progress, in which case the
            // query is skipped and only logged.
            helper.queryInventoryAsync(queryInventoryListener);
        } // try ...
        catch (IabHelper.IabAsyncInProgressException e) {
            GizmootMgr gmgr = GizmootMgr.getMgr(null);
            gmgr.logDiag(1, "Exception querying In-App Billing purchases: '%s'", e.getMessage());
        }
    }

    // Method to purchase the Hide Ads item. Can be called from anywhere that has access to
    // the instance of this class.
    @Override
    public void purchaseHideAds() {
        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
                GizmootMgr gmgr = GizmootMgr.getMgr(null);
                if (result.isFailure()) {
                    // Response 7: item already owned
                    if (result.getResponse() == 7) {
                        // Treats an already-owned item like a fresh purchase, so the flag, the ad
                        // setting and the settings display all agree.
                        hideAdsPurchased = true;
                        gmgr.logDiag(1, "User has already purchased In-App Billing product", null);
                        gmgr.setShowAdsOn(false);
                        if (gmgr.settingsDelegate != null) {
                            gmgr.settingsDelegate.displayIABP();
                        }
                    }
                    else {
                        gmgr.logDiag(1, "Problem purchasing In-App Billing product: '%s'", result.getMessage());
                    }
                }
                else if (purchase.getSku().equals(SKU_HIDE_ADS)) {
                    hideAdsPurchased = true;
                    gmgr.logDiag(1, "User has purchased In-App Billing product", null);
                    gmgr.setShowAdsOn(false);
                    if (gmgr.settingsDelegate != null) {
                        gmgr.settingsDelegate.displayIABP();
                    }
                }
            }
        };

        try {
            // Request code 1 and the payload string go to the helper; the outcome arrives later in
            // purchaseFinishedListener, not as a return value.
            helper.launchPurchaseFlow(activity, SKU_HIDE_ADS, 1, purchaseFinishedListener, "Gizmoot Hide Ads");
        } // try ...
        catch (IabHelper.IabAsyncInProgressException e) {
            GizmootMgr gmgr = GizmootMgr.getMgr(null);
            gmgr.logDiag(1, "Exception purchasing In-App Billing product: '%s'", e.getMessage());
        }
        catch (NullPointerException e) {
            GizmootMgr gmgr = GizmootMgr.getMgr(null);
            gmgr.logDiag(1, "Null pointer exception purchasing In-App Billing product", null);
        }
        catch (Exception e) {
            GizmootMgr gmgr = GizmootMgr.getMgr(null);
            gmgr.logDiag(1, "Exception purchasing In-App Billing product", null);
        }
    }

    // Method implementing the GizmootInAppBillingDelegate interface to allow callers to
    // determine whether or not the user has purchased the Hide Ads item.
    @Override
    public boolean havePurchasedHideAds() {
        // Returns only the in-memory flag; this class does not persist it, so it starts false for
        // each new instance.
        return hideAdsPurchased;
    }
}
