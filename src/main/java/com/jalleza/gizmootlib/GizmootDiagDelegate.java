package com.jalleza.gizmootlib;

/**
 * Lets the current screen show diag text.
 */
interface GizmootDiagDelegate {
    // called to display diag text in the current screen
    void showDiagText();
}
