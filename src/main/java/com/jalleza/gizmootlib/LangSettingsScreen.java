package com.jalleza.gizmootlib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.ListView;

// Activity class to handle the language settings screen
public class LangSettingsScreen extends AppCompatActivity {
    // Override of onCreate() to build the list and set up the action bar
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        createScreen();
        // This needs an action bar from the theme; without one, getSupportActionBar() returns
        // null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Override of onKeyDown() to handle Home and Back key presses
    @Override
    public boolean onKeyDown( int keycode, KeyEvent e ) {
        boolean handled = true;
        switch (keycode) {
            case KeyEvent.KEYCODE_HOME:
                // Home is treated as leaving the app rather than leaving this screen.
                exitApp("Home");
                break;
            case KeyEvent.KEYCODE_BACK:
                GizmootMgr gm = GizmootMgr.getMgr(this);
                gm.logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
                // Back closes only this screen and leaves admin and billing running.
                finish();
                break;
            default:
                handled = super.onKeyDown(keycode, e);
        } // switch ( keycode ) ...
        return handled;
    }

    // Method to handle exit of app following a Home button press.
    private void exitApp(String buttonName) {
        GizmootMgr gm = GizmootMgr.getMgr(this);
        gm.logDiag(GizmootMgr.E_GDT_INFO, buttonName + " button hit", null);
        finish();
        // This runs after finish(), because finish() only schedules the close and does not end
        // this method.
        gm.stopAdmin(true);

        // Clean up In-App Billing
        gm.releaseInAppBilling();
    }

    // Override of onStart() to notify the GizmootMgr that this screen has started
    @Override
    protected void onStart() {
        super.onStart();
        GizmootMgr gm = GizmootMgr.getMgr(this);
        // 4 is the code this screen uses in start and stop notifications; onStop() must pass the
        // same value.
        gm.activityNotification(this, GizmootMgr.LANG_SETTINGS_SCREEN_ID, true);
    }

    // Override of onStop() to reset item 94 and notify GizmootMgr that this screen
    // has stopped.
    @Override
    protected void onStop() {
        GizmootMgr gm = GizmootMgr.getMgr(this);
        // This runs before the stop notification, so the manager sees item 94 already reset.
        gm.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0);

        gm.activityNotification(this, GizmootMgr.LANG_SETTINGS_SCREEN_ID, false);
        super.onStop();
    }

    // Method to build the contents of the screen.
    protected void createScreen() {
        ListView listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(true);
        LangSettingsListAdapter adapter = new LangSettingsListAdapter(this);
        listView.setAdapter(adapter);
        setContentView(listView);
    }
}
