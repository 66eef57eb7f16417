/*
 * Hosts the browse list: a ListView filled by BrowseListAdapter, with action-bar items for going
 * up a level, toggling delete mode, refreshing, and leaving for the control, settings or exit
 * paths. It registers itself with the shared GizmootMgr as the browse delegate, so the manager
 * drives redraws, titles, busy state and jumps to the device-selection or value-entry screens
 * through this instance. The adapter calls back through BrowseActionBarDelegate after going down a
 * level. The screen keeps the tree level it last drew, so displayAllBrowseItems can tell a move to
 * another level from an in-place refresh. A search round-trips through ValueScreen:
 * showSearchScreen records the request in the manager, and onStart runs it and clears it on
 * return.
 */
package com.jalleza.gizmootlib;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

@SuppressWarnings("deprecation")
public class BrowseScreen extends GizmootScreen
                          implements GizmootBrowseDelegate, BrowseActionBarDelegate
{
    /**
     * Position of the edit item within the menu inflated from menu_browse_screen; every edit-icon
     * and visibility change looks it up by this index.
     */
    protected static final int EDIT_BUTTON_INDEX = 0;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private Menu optionMenu;
    private ProgressBar activityIndicator = null;
    private ListView listView = null;
    private BrowseListAdapter listAdapter = null;
    /**
     * Tree level when the list was last drawn or the screen last started; it is compared with the
     * manager's level to detect a move between levels.
     */
    private int currentTreeLevel = 0;

    /**
     * Creates the list, places an indeterminate progress bar in the action bar's custom view area
     * for setBusyState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.browseDelegate = this;
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "BrowseScreen.onCreate()", null);
        //
        // The activity's main view is assigned:
        //
        createScreen();
        //
        // The network activity indicator is programmed into the Action Bar text
        // area:
        //
        activityIndicator = new ProgressBar(this);
        activityIndicator.setVisibility(View.GONE);
        activityIndicator.setIndeterminate(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(activityIndicator);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "BrowseScreen.onStart()", null);
        //
        // Set up the singleton and screen delegates:
        //
        mgr.browseDelegate = this;
        // Paired with the same call passing false in onStop.
        mgr.activityNotification(this, GizmootMgr.BROWSE_SCREEN_ID, true);
        //
        // Enable connection, in case we are here from the tray and we paused because
        // of no connection:
        //
        if (mgr.suspended)
            mgr.onConnectionNotification();
        //
        // The default is "0" which means no value entry has been made.  If it isn't "0",
        // then we've returned to this screen from ValueScreen and the query is finalised:
        //
        if (mgr.valueType != 0)
        {
            // Runs the search that showSearchScreen set up, then zeroes the three value fields so
            // a later start does not run it again.
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Search value has been entered in value screen ...", null);
            mgr.browseSearch(mgr.valueSelectionIndex, mgr.valueType);
            mgr.valueType = 0;
            mgr.valueSelectionType = 0;
            mgr.valueSelectionIndex = 0;
        }
        //
        // Set the screen title:
        //
        currentTreeLevel = mgr.getCurrentBrowseTreeLevel();
        if (currentTreeLevel == 0)
            setBrowseTitle(getResources().getString(R.string.browse));
        else if (mgr.browseListTitle != null)
            setBrowseTitle(mgr.browseListTitle);
        //
        // Scroll to the previously selected item:
        //
        if (mgr.browseSelectionIndex > 0)
            listView.setSelection(mgr.browseSelectionIndex);
        //
        // Set the back button (left arrow) at the left end of the action bar depending on whether
        // it should be there or not:
        //
        updateBackButton();
        //
        // Set the edit button visibility:
        //
        updateEditButton();
    }

    @Override
    protected void onStop()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "BrowseScreen.onStop()", null);
        mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0);
        mgr.activityNotification(this, GizmootMgr.BROWSE_SCREEN_ID, false);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "BrowseScreen.onDestroy()", null);
        super.onDestroy();
    }

    /**
     * Keeps the menu so the edit item can be given a new icon and shown later. The edit item
     * starts hidden until updateEditButton finds an editable, non-empty level; calls made from
     * onStart before the menu exists have no effect.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_browse_screen, menu);
        optionMenu = menu;
        //
        // Make the edit button go away to start with.  It will reappear on the browse screen when
        // the browse level has actual items in it that can be deleted:
        //
        setEditButtonVisibility(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        GizmootMgr mgr = GizmootMgr.getMgr(this);

        int id = item.getItemId();
        if (id == android.R.id.home)
            goBack();

        else if (id == R.id.edit)
        {
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Edit button hit", null);
            // The icon shows the action the next tap will take: done while editing, edit
            // otherwise.
            if (listAdapter.getEditing())
            {
                optionMenu.getItem(EDIT_BUTTON_INDEX).setIcon(getResources().getDrawable(R.mipmap.ic_action_edit));
                listAdapter.setEditing(false);
            }
            else
            {
                optionMenu.getItem(EDIT_BUTTON_INDEX).setIcon(getResources().getDrawable(R.mipmap.ic_action_done));
                listAdapter.setEditing(true);
            }
        }

        //----------------------------------------------------------
        //
        else if (id == R.id.refresh)
        {
            // Beeps on a successful requery and plays the error sound otherwise; the item is
            // ignored before initialisation.
            if (mgr.initialised)
            {
                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Refresh button hit", null);
                if (mgr.browseRequery())
                    mgr.playBeep();
                else
                    mgr.playError();
            }
        }
        //
        //----------------------------------------------------------
        //
        else if (id == R.id.control)
        {
            if (mgr.initialised)
            {
                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Control button hit", null);
                // The up arrow is cleared before leaving, and finish removes this screen, so going
                // back from the control screen does not return here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                startActivity(new Intent(this, ControlScreen.class));
                finish();
            }
        }
        //
        //----------------------------------------------------------
        //
        else if (id == R.id.settings)
        {
            if (mgr.initialised)
            {
                mgr.logDiag(GizmootMgr.E_GDT_INFO, "Settings button hit", null);
                // Same pattern as control: clear the up arrow, start the settings screen, and
                // finish this one.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                startActivity(new Intent(this, SettingsScreen.class));
                finish();
            }
        }
        //
        //----------------------------------------------------------
        //
        else if (id == R.id.exit)
            exitApp("Exit");

        else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Home exits the app and back goes up one level. Both are always reported as handled, so at
     * the top level the back key does nothing rather than closing the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_HOME:
                exitApp("Home");
                break;
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    private void goBack()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
        // Does nothing at the top level. Edit mode is switched off before going up, so the parent
        // level does not open with delete buttons showing.
        if (mgr.getCurrentBrowseTreeLevel() > 0)
        {
            //
            // Leave edit mode on going Up:
            //
            if (listAdapter.getEditing())
            {
                optionMenu.getItem(EDIT_BUTTON_INDEX).setIcon(getResources().getDrawable(R.mipmap.ic_action_edit));
                listAdapter.setEditing(false);
            }
            mgr.browseGoUp();
            updateBackButton();
            updateEditButton();
        }
    }

    /**
     * Finishes the screen, stops the manager's admin, releases billing and zeroes
     * browseSelectionIndex, so the next start does not scroll to the old selection.
     */
    private void exitApp(String buttonName)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.logDiag(GizmootMgr.E_GDT_INFO, buttonName + " button hit", null);
        finish(); // finish activity
        mgr.stopAdmin(true);
        //
        // Release billing and reset the browse index memory so re-entry will use the same
        // defaults as first entry time:
        //
        mgr.releaseInAppBilling();
        mgr.browseSelectionIndex = 0;
    }

    @Override
    public void updateBackButton()
    {
        //
        // Set the back button (left arrow) at the left end of the action bar depending on whether
        // it should be there or not:
        //
        final GizmootMgr mgr = GizmootMgr.getMgr(this);
        // The up arrow shows at any level below the root.
        getSupportActionBar().setDisplayHomeAsUpEnabled(mgr.getCurrentBrowseTreeLevel() > 0);
    }

    /**
     * Has no effect until onCreateOptionsMenu has stored the menu.
     */
    private void setEditButtonVisibility(boolean visible)
    {
        if (optionMenu != null)
        {
            MenuItem editButtonItem = optionMenu.getItem(EDIT_BUTTON_INDEX);
            if (editButtonItem != null)
                editButtonItem.setVisible(visible);
        }
    }

    @Override
    public void updateEditButton()
    {
        final GizmootMgr mgr = GizmootMgr.getMgr(this);
        // Shown only when the manager marks the current container editable and it has at least one
        // item.
        setEditButtonVisibility(mgr.currentBrowseContainerIsEditable() && mgr.getNumberOfBrowseItems() > 0);
    }

    /**
     * The adapter receives this screen both as its context and as its action-bar delegate.
     */
    protected void createScreen()
    {
        listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(true);
        listAdapter = new BrowseListAdapter(this, this);
        listView.setAdapter(listAdapter);
        setContentView(listView);
    }

    /**
     * Scrolls to the item. getChildAt indexes the rows currently laid out, from the first visible
     * one, so focus is requested only when it returns a view.
     */
    public void showItemAtIndex(int itemIndex)
    {
        listView.setSelection(itemIndex);
        View v = listView.getChildAt(itemIndex - listView.getFirstVisiblePosition());
        if (v != null)
            v.requestFocus();
    }

    /*****************************************************************************************************
     *        NAME: displayAllBrowseItems()
     * DESCRIPTION: Update the list in response to a browse list update.  Scrolls to the highlighted
     *              index if it is non-zero
     *
     *              Must run on UI thread
     *
     *   ARGUMENTS: true if we are just updating the content of the current level.  False if we are
     *              transitioning to a new level of the tree.
     *
     *              The index to scroll to.
     *
     */
    @Override
    public void displayAllBrowseItems(boolean refresh, int highlightedItemIndex)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        // The thread mismatch is only logged; the steps below still run on the calling thread.
        if (!mgr.onUIThread())
            mgr.logDiag(GizmootMgr.E_GDT_WARNING, "BrowseScreen.displayAllBrowseItems() called from non-UI thread", null);
        int newTreeLevel;
        int numberOfItems;
        //
        // Save the current position at which we are browsing, to decide whether we have
        // gone down a level or not:
        //
        newTreeLevel = mgr.getCurrentBrowseTreeLevel();
        //
        // Notify any data observers that may be attached to the list (e.g. a list view):
        //
        listAdapter.notifyDataSetChanged();
        //
        // Scroll to the highlighted item on a refresh or a change of tree level.  On a change of
        // tree level with no highlighted item, scroll to the top:
        //
        if (refresh || currentTreeLevel != newTreeLevel)
        {
            // Examples with 10 items: a refresh with highlight 5 scrolls to 5; a level change with
            // highlight 0 scrolls to the top; a refresh at the same level with highlight 0, or any
            // highlight of 10 or more, leaves the scroll position alone.
            numberOfItems = mgr.getNumberOfBrowseItems();
            if (numberOfItems > 0)
                if (highlightedItemIndex > 0 && highlightedItemIndex < numberOfItems)
                    showItemAtIndex(highlightedItemIndex);
                else if (highlightedItemIndex == 0 && currentTreeLevel != newTreeLevel)
                    showItemAtIndex(0);
        }
        //
        // Update the current tree level so we can detect the next time if we have gone up or
        // down the current tree level:
        //
        currentTreeLevel = newTreeLevel;
        //
        // Display the back button if the tree level of browse items is greater than 0:
        //
        updateBackButton();
        //
        // Display the delete button if the Browse container is "editable":
        //
        updateEditButton();
    }

    @Override
    public void setBrowseTitle(String theTitle)
    {
        setTitle(theTitle);
    }

    /**
     * devSelectionType is set to 1 before the device screen starts; unlike the control and
     * settings paths, this screen is not finished.
     */
    @Override
    public void showSelectDeviceScreen()
    {
        //
        // Remove the back button before showing the device selection screen:
        //
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.devSelectionType = GizmootMgr.E_GVST_URL_PLAYER;
        Intent intent = new Intent(this, SelectDeviceScreen.class);
        startActivity(intent);
    }

    /**
     * Stores the item type, selection type 4 and item index in the manager for ValueScreen. On
     * return, onStart runs browseSearch with these values and resets them.
     */
    @Override
    public void showSearchScreen(int itemType, int selectedItemIndex)
    {
        //
        // Record the value to be entered and show the value entry screen:
        //
        GizmootMgr mgr = GizmootMgr.getMgr(this);
        mgr.valueType = itemType;
        mgr.valueSelectionType = GizmootMgr.E_GVST_ITEM_INDEX;
        mgr.valueSelectionIndex = selectedItemIndex;
        Intent intent = new Intent(this, ValueScreen.class);
        startActivity(intent);
    }

    /**
     * Shows or hides the progress bar placed in the action bar by onCreate, so it must not be
     * called before onCreate.
     */
    @Override
    public void setBusyState(boolean busyState)
    {
        activityIndicator.setVisibility(busyState ? View.VISIBLE : View.GONE);
    }
}
