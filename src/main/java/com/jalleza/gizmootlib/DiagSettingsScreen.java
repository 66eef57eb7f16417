/*
 * Activity that shows the diagnostic settings as a scrollable list backed by
 * DiagSettingsListAdapter, with the up arrow enabled. It tells GizmootMgr it is active in onStart
 * and inactive in onStop, asking the manager to save values just before the stop notice. Toggles
 * made in the list are therefore saved whenever the screen leaves view. Home exits the app through
 * exitApp, while Back only closes this screen.
 */
package com.jalleza.gizmootlib;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

/**
 ** An Activity class to display the diagnostic generation settings screen
 **/

public class DiagSettingsScreen extends GizmootScreen {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createScreen();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Returning true marks the key as consumed; only keys other than Home and Back fall
        // through to the default handling.
        boolean r = true;
        switch (keycode) {
            case KeyEvent.KEYCODE_HOME:
                exitApp("Home");
                break;

            case KeyEvent.KEYCODE_BACK:
                GizmootMgr mgr = GizmootMgr.getMgr(this);
                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
                finish();
                break;

            default:
                r = super.onKeyDown(keycode, e);
        }
        return r;
    }

    private void exitApp(String buttonName) {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, buttonName + " button hit", null);
        // finish() only schedules the close, so the admin stop and billing release below still run
        // in this call.
        finish();
        mgr.stopAdmin(true);
        mgr.releaseInAppBilling();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GizmootMgr.getMgr(this).activityNotification(this, GizmootMgr.DIAG_SETTINGS_SCREEN_ID, true);
    }

    @Override
    protected void onStop() {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null,
                0, 0, 0);
        mgr.activityNotification(this, GizmootMgr.DIAG_SETTINGS_SCREEN_ID, false);
        super.onStop();
    }

    public void createScreen() {
        // create a scrollable list with the diag settings
        ListView listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(true);
        DiagSettingsListAdapter listAdapter = new DiagSettingsListAdapter(this);
        listView.setAdapter(listAdapter);
        setContentView(listView);
    }
}
