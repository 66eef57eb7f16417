/*
 * Base activity for the library's screens. It keeps uiActive true from onCreate or onStart until
 * onStop or onDestroy, so subclasses can check whether their UI is live. uiHandlingEvent starts
 * false and is not changed here.
 */
package com.jalleza.gizmootlib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 ** A base screen class to ensure all screens implement the generic functionality
 **/

public class GizmootScreen extends AppCompatActivity {
    protected boolean uiActive = false;
    protected boolean uiHandlingEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiActive = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        uiActive = true;
    }

    @Override
    protected void onStop() {
        uiActive = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        uiActive = false;
        super.onDestroy();
    }
}
