/*
 * Activity that lists every genre with an on/off switch through GenreSettingsListAdapter, and
 * titles itself from the genre_settings string each time it starts. It tells GizmootMgr it is
 * active in onStart and inactive in onStop, asking the manager to save values first. Switch
 * changes are therefore saved whenever the screen leaves view. Home ends the app through exitApp,
 * while Back just logs and closes this screen.
 */
package com.jalleza.gizmootlib;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

/**
 ** An Activity class to display the genre settings screen
 **/

public class GenreSettingsScreen extends GizmootScreen {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createScreen();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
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
                // Keys other than Home and Back go to the default handling, and its result is
                // returned; the two handled keys return true to mark them consumed.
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
        GizmootMgr.getMgr(this).activityNotification(this, GizmootMgr.GENRE_SETTINGS_SCREEN_ID, true);
        setTitle(getResources().getString(R.string.genre_settings));
    }

    @Override
    protected void onStop() {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null,
                0, 0, 0);
        mgr.activityNotification(this, GizmootMgr.GENRE_SETTINGS_SCREEN_ID, false);
        super.onStop();
    }

    protected void createScreen() {
        // create a scrollable list with the genres and switches to set whether each genre is on
        ListView listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(true);
        GenreSettingsListAdapter listAdapter = new GenreSettingsListAdapter(this);
        listView.setAdapter(listAdapter);
        setContentView(listView);
    }
}
