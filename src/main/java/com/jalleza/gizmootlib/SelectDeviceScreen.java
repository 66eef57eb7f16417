/*
 * Shows the device selection list as a single ListView filled by SelectDeviceListAdapter. While
 * visible it registers itself as the manager's systemListDelegate, so list changes refresh the
 * adapter. It also reports its start and stop to the manager through activityNotification. Back
 * and the action bar up arrow just close the screen; Home also stops the manager's admin work and
 * releases billing.
 */
package com.jalleza.gizmootlib;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

public class SelectDeviceScreen extends GizmootScreen implements GizmootSystemListDelegate {
	
	// data members
	private SelectDeviceListAdapter listAdapter = null;
	ListView listView = null;
	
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
		createScreen();
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		// This is called before the activity is destroyed. 
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "SelectDeviceScreen.onDestroy()", null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This hook is called whenever an item in your options menu is selected. 
		// The default implementation simply returns false to have the normal processing happen 
		// (calling the item's Runnable or sending a message to its Handler as appropriate). 
		// You can use this method for any items for which you would like to do processing without those other facilities. 
		// Derived classes should call through to the base class for it to perform the default menu handling.
		boolean r = true;
		int id = item.getItemId();
		// The up arrow behaves like Back: it logs and closes only this screen.
		if (id == android.R.id.home) {
			GizmootMgr mgr = GizmootMgr.getMgr(this);
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
			finish();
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
				// Returning true consumes the key, so the default handling does not also run.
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
	 * finish only schedules the close, so this screen's onStop and onDestroy still run after the
	 * manager has been stopped.
	 */
	private void exitApp(String buttonName) {
		// exit app processing for Home button and Exit menu item
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, buttonName + " button hit", null);
		finish();
		mgr.stopAdmin(true);
		mgr.releaseInAppBilling();
	}

	@Override
	protected void onStart() {
		// called just before the activity becomes visible to the user. 
		// Followed by onResume() if the activity invoked by the user, or onStop() if it is being hidden. 
		// When activity is resumed, onCreate() not called, so all stuff already loaded 
		super.onStart();
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "SelectDeviceScreen.onStart()", null);
		// Registration happens on every start, pairing with the stop notification in onStop. The
		// title depends on devSelectionType, and type 1 gets the player title.
		mgr.systemListDelegate = this;
		mgr.activityNotification(this, GizmootMgr.SELECT_DEV_SCREEN_ID, true);
		int rid = R.string.select_device;
		if (mgr.devSelectionType == GizmootMgr.E_GVST_URL_PLAYER)
			rid = R.string.select_player;
		String s = getResources().getString(rid);
		setTitle(s);
	}

	@Override
	protected void onStop() {
		// called when you are no longer visible to the user. 
		// This may happen because the activity is being destroyed, or because another activity 
		// (either an existing one or a new one) has been launched and is covering the activity being stopped.
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "SelectDeviceScreen.onStop()", null);
		mgr.activityNotification(this, GizmootMgr.SELECT_DEV_SCREEN_ID, false);
		super.onStop();
	}
	

	// supporting methods
	protected void createScreen() {
		// create the full screen
		
		// build up listview with data
		listView = new ListView(this);
		listView.setVerticalScrollBarEnabled(true);
		listView.setScrollbarFadingEnabled(true);
	
		// create the list adapter and associate with list view
		listAdapter = new SelectDeviceListAdapter(this);
		// The adapter reads everything from GizmootMgr, so a data-set-changed call is enough to
		// refresh.
		listView.setAdapter(listAdapter);
		
		// set into screen
		setContentView(listView);
	}

	public void systemListChanged() {
		// called when the systemList has changed.
		// We just reset the list adapter to refresh the screen
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		// A call from another thread is only logged; the adapter refresh still runs on the calling
		// thread.
		if (!mgr.onUIThread())
			mgr.logDiag(GizmootMgr.E_GDT_WARNING, "SelectDeviceScreen.systemListChanged() called from non-UI thread", null);
		listAdapter.notifyDataSetChanged();
	}

}
