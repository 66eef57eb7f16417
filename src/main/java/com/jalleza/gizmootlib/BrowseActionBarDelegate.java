/*
 * Lets the browse list ask its host screen to refresh action-bar buttons.
 */
package com.jalleza.gizmootlib;

interface BrowseActionBarDelegate
{
    void updateBackButton();
    void updateEditButton();
}
