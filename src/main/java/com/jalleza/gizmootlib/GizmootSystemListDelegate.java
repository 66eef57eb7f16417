package com.jalleza.gizmootlib;

interface GizmootSystemListDelegate {
    // called when the local systems list changes
    void systemListChanged();
}
