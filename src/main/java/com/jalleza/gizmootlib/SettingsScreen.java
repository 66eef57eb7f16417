/*
 * Shows the settings as an expandable list built by SettingsListAdapter. The adapter remembers the
 * last group opened, so that group can be re-expanded when the screen comes back. While visible
 * the screen is the manager's settingsDelegate, so IP-configuration and in-app billing changes
 * refresh the list, but only while their group is open. The options menu switches to the browse or
 * control screen, each replacing this one, or exits the app.
 */
package com.jalleza.gizmootlib;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

public class SettingsScreen extends GizmootScreen implements GizmootSettingsDelegate {
	
	// private data members
	private ExpandableListView listView = null;
	private SettingsListAdapter listAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// called when the activity is first created. 
		// This is where you should do all of your normal static set up: 
		// 		-	create views
		//		-	bind data to lists, and so on. 
		// This method is passed a Bundle object containing the activity's previous state, 
		//	if that state was captured. 
		// Always followed by onStart().
		super.onCreate(savedInstanceState);
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "SettingsScreen.onCreate()", null);
		createScreen();
		// Billing is requested on each creation and released by exitApp.
		mgr.getInAppBilling(this);
	}

	@Override
	protected void onDestroy() {
		// This is called before the activity is destroyed. 
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "SettingsScreen.onDestroy()", null);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// called just before the activity becomes visible to the user. 
		// Followed by onResume() if the activity invoked by the user, or onStop() if it is being hidden. 
		// When activity is resumed, onCreate() not called, so all stuff already loaded 
		super.onStart();
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "SettingsScreen.onStart()", null);
		// lastExpandedGroup survives stop and start because the adapter lives as long as the
		// activity; -1 means no group.
		if (listAdapter != null) {
			// ensure correct group expanded
			if (listAdapter.lastExpandedGroup >= 0)
				listView.expandGroup(listAdapter.lastExpandedGroup);
		}
		mgr.settingsDelegate = this;
		mgr.activityNotification(this, GizmootMgr.SETTINGS_SCREEN_ID, true);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		// called when you are no longer visible to the user. 
		// This may happen because the activity is being destroyed, or because another activity 
		// (either an existing one or a new one) has been launched and is covering the activity being stopped.
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "SettingsScreen.onStop()", null);
		mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0);
		mgr.activityNotification(this, GizmootMgr.SETTINGS_SCREEN_ID, false);
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// called when ActionBar created.  At this point, we should inflate our menu items.  
		getMenuInflater().inflate(R.menu.menu_settings_screen, menu);
		return(super.onCreateOptionsMenu(menu));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This hook is called whenever an item in your options menu is selected. 
		// The default implementation simply returns false to have the normal processing happen 
		// (calling the item's Runnable or sending a message to its Handler as appropriate). 
		// You can use this method for any items for which you would like to do processing without those other facilities. 
		// Derived classes should call through to the base class for it to perform the default menu handling.
		boolean r = true;
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		Intent intent;
		int id = item.getItemId();
		if (id == R.id.browse) {
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Browse button hit", null);
			// Each navigation starts the new screen and finishes this one, so settings is not left
			// beneath it.
			intent = new Intent(this,BrowseScreen.class);
			startActivity(intent);
			finish();
		}
		else if (id == R.id.control) {
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Control button hit", null);
			intent = new Intent(this,ControlScreen.class);
			startActivity(intent);
			finish();
		}
		else if (id == R.id.exit) {
			// Exit from the menu takes the same path as the Home key.
			exitApp("Home");
		}
		else
			r = super.onOptionsItemSelected(item);
		return r;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// called when a key is pressed
		// we need to handle Home and Back keys.
		boolean r = true;
		switch(keycode) {
			case KeyEvent.KEYCODE_HOME:
				exitApp("Home");
				break;
			
			case KeyEvent.KEYCODE_BACK:
				GizmootMgr mgr = GizmootMgr.getMgr(this);
				mgr.logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
				finish();
				break;
			
			default:
				r = super.onKeyDown(keycode, e);
				break;
		}
		return r;
	}

	/**
	 * Order matters only in that finish is requested first; stopping admin and releasing billing
	 * follow at once.
	 */
	public void exitApp(String buttonName) {
		// exit app processing for Home button and Exit menu item
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, buttonName + " button hit", null);
		finish();
		mgr.stopAdmin(true);
		mgr.releaseInAppBilling();
	}
	

	// supporting methods
	protected void createScreen() {
		// create the full screen
		
		// build up listview with data.
		listView = new ExpandableListView(this);
		listView.setVerticalScrollBarEnabled(false);
		listView.setScrollbarFadingEnabled(false);
	
		// create the list adapter and associate with list view
		listAdapter = new SettingsListAdapter(this);
		listView.setAdapter(listAdapter);
		// Records the most recently expanded group in the adapter so onStart can restore it.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int position, long id) {
				// Clicking an expanded group collapses it, and lastExpandedGroup becomes -1 only
				// when that group is the only one open. For example, with only group 1 open, ne
				// counts 1 and the value is cleared.
				if (listView.isGroupExpanded(position)) {
					// see if we will be collapsing the last one
					int ne = 0;
					int ng = listAdapter.getGroupCount();
					for (int i=0; i<ng; i++) {
						if (listView.isGroupExpanded(i))
							ne++;
					}
					// the clicked group is still counted as expanded here
					if (ne == 1) 
						listAdapter.lastExpandedGroup = -1;
				}
				else
					listAdapter.lastExpandedGroup = position;
				// Returning false lets the list do its normal expand or collapse after this
				// bookkeeping.
				return(false);
			}
		});
		
		// set into screen
		setContentView(listView);
	}
	
	
	// Settings Delegate methods

	@Override
	public void displayIPConfig() {
		// called when an IP address has changed
		// We just reset the list adapter to refresh the IPConfig Section
		if (listView != null) {
			// only need to update this if the section is expanded
			if (listView.isGroupExpanded(listAdapter.IPCONFIG_GROUP))
				listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A collapsed group builds fresh child views when expanded again, so a refresh now is needed
	 * only while it is open.
	 */
	@Override
	public void displayIABP() {
		// called when in-app billing state has altered
		// We just reset the list adapter to refresh the IAB Appearance Section
		if (listView != null) {
			// only need to update this if the section is expanded
			if (listView.isGroupExpanded(listAdapter.APPEARANCE_GROUP))
				listAdapter.notifyDataSetChanged();
		}
	}

}
