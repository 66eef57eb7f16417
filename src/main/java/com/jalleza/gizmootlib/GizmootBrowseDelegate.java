package com.jalleza.gizmootlib;

/**
 * Callbacks from the browse logic to the screen showing the browse list.
 */
interface GizmootBrowseDelegate {
    // called when the browsing list goes into busy mode
    void setBusyState(boolean busy);
    // set the title text in the browse screen
    void setBrowseTitle(String title);
    // show the list of all displayable items
    void displayAllBrowseItems(boolean refresh, int whatToDisplay);
    // display the search screen
    void showSearchScreen(int searchType, int itemID);
    // display the select device screen
    void showSelectDeviceScreen();
}
