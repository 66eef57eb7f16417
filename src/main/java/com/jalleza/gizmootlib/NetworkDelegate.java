/*
 * Package-private interface with one no-argument callback, onConnectionNotification, for
 * implementers to receive a notification.
 */
package com.jalleza.gizmootlib;

//*********************************************************************
// Network delegate
//*********************************************************************

interface NetworkDelegate {
    public void onConnectionNotification();
}
