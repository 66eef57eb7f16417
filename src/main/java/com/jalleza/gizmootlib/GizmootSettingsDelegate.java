package com.jalleza.gizmootlib;

// for interacting with the main settings screen
interface GizmootSettingsDelegate {
    /**
     * Called to show the in-app billing and IP configuration parts of the main settings screen.
     */
    void displayIABP();
    void displayIPConfig();
}
