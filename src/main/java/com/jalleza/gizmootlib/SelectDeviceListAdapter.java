/*
 * Supplies the rows of the device selection list, reading the list kind, count, names and details
 * from the shared GizmootMgr through its devSelectionType. Each row is given three view ids
 * derived from its position, so a click on the row can be mapped back to that position by
 * division. A click either reports the chosen device to the manager and closes the screen, or
 * stores the selection on the manager and opens ValueScreen to edit the device's alias.
 */
package com.jalleza.gizmootlib;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class SelectDeviceListAdapter extends BaseAdapter {

	private GizmootScreen screen = null;
	/**
	 * Each row reserves this many consecutive ids: one for the row layout, one for the title and
	 * one for the detail text.
	 */
	protected static final int IDS_PER_ROW = 3;
	
	protected SelectDeviceListAdapter(GizmootScreen parent) {
		screen = parent;
	}

	@Override
	public int getCount() {
		GizmootMgr mgr = GizmootMgr.getMgr(screen);
		return(mgr.getNumberOfDevices(mgr.devSelectionType));
	}
	
	/**
	 * Time of the last accepted click; clicks within 250 ms of it are ignored.
	 */
	private long lastClickTime = 0; 
	
	private void handleClick(View v) {
		// a button was hit in the Select Devices screen
		GizmootMgr mgr = GizmootMgr.getMgr(screen);
		// v is the row layout, whose id is position * 3, so id 12 gives index 4.
		int index = v.getId() / IDS_PER_ROW;
		if (System.currentTimeMillis() - lastClickTime > GizmootMgr.DOUBLE_CLICK_INTERVAL_MS) {
			// uiHandlingEvent blocks a second click while one is being processed, and clicks are
			// also ignored unless the screen reports uiActive.
			if ( (screen != null) && (screen.uiActive) && (screen.uiHandlingEvent == false) ) {
				screen.uiHandlingEvent = true;
				lastClickTime = System.currentTimeMillis();
				// Types 1 and 2 differ only in the flag passed to deviceSelected; both close the
				// screen afterwards.
				if (mgr.devSelectionType == GizmootMgr.E_GVST_URL_PLAYER) {
					// we have selected a player
					mgr.deviceSelected(mgr.devSelectionType, index, true);
					screen.finish();
				}			
				else if (mgr.devSelectionType == GizmootMgr.E_GVST_CONTROLLABLE) {
					// just pass on the one selected
					mgr.deviceSelected(mgr.devSelectionType, index, false);
					screen.finish();
				}
				else {
					// we now want to edit the alias name of the selected device
					mgr.valueType = GizmootMgr.E_GVT_DEV_ALIAS;
					// The selected index is kept on the shared manager rather than in the Intent,
					// and this screen finishes once ValueScreen is started.
					mgr.valueSelectionType = GizmootMgr.E_GVST_ALIAS;
					mgr.valueSelectionIndex = index;
					Intent intent = new Intent(screen,ValueScreen.class);
					screen.startActivity(intent);
					screen.finish();
				}
				// Cleared after every branch so later clicks are accepted once the 250 ms gap has
				// passed.
				screen.uiHandlingEvent = false;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GizmootMgr mgr = GizmootMgr.getMgr(screen);
		View result = convertView;
		LinearLayout r = null;
		
		// If convertView id is not the same as current then passed in view cannot be used in this instance 
		int currId = (int)getItemId(position);
		// For position 2 the ids are 6 for the row, 7 for the title and 8 for the detail.
		int titleId = currId + 1;
		int detailId = currId + 2;
		boolean enabled = true;
		boolean cannotPlayFormat = false;

		// Extract the TextViews from convertview
		TextView titleText = null;
		TextView detailText = null;

		// A recycled view is reused only if it holds views with this position's ids; a view built
		// for another position fails the lookup, and a new row is built.
		if (convertView != null) {
			r = (LinearLayout)convertView.findViewById(currId);
			titleText = (TextView) convertView.findViewById(titleId);
			detailText = (TextView) convertView.findViewById(detailId);
			result = convertView;
		}
		if (titleText == null) {
			// couldn't find the view with that id - so create a new one
			r = new LinearLayout(screen);
			r.setId(currId);
			r.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout ll = new LinearLayout(screen);
			ll.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams llllp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1.0f);
			ll.setLayoutParams(llllp);
			r.addView(ll);
			titleText = new TextView(screen);
			titleText.setId(titleId);
			titleText.setTypeface(null, android.graphics.Typeface.BOLD);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension(R.dimen.list_text_size));
			LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lllp.setMargins(  screen.getResources().getDimensionPixelSize(R.dimen.list_x2_margin),
					 screen.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin),
					 0, 
					 screen.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin) );
			ll.addView(titleText,lllp);
			detailText = new TextView(screen);
			detailText.setId(detailId);
			detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension(R.dimen.list_text_size));
			ll.addView(detailText,lllp);
			// Only alias editing, type 3, shows a trailing caret.
			if (mgr.devSelectionType == GizmootMgr.E_GVST_ALIAS) {
				// add the caret
				RelativeLayout rl = new RelativeLayout(screen);
				rl.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				rl.setHorizontalGravity(Gravity.END);
				rl.setVerticalGravity(Gravity.TOP);
				r.addView(rl);
				TextView caret = new TextView(screen);
				caret.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension(R.dimen.list_caret_text_size));
				caret.setTextColor(Color.LTGRAY);
				caret.setText(">");
				RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT );
				rllp.setMargins(
						 screen.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin),
						 screen.getResources().getDimensionPixelSize(R.dimen.list_caret_y_margin),
						 screen.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin), 
						 0 );
				rl.addView(caret,rllp);
			}
			// The listener sits on the row layout, so handleClick receives the row id from which
			// the position is recovered.
			r.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleClick(v);
				}
			});
			result = r;
		}
		
		// set enabled/disabled status and adjust views
		if (mgr.devSelectionType == GizmootMgr.E_GVST_URL_PLAYER) {
			// Any non-zero result disables the row, and result 3 also replaces the detail with the
			// cannot-play-media-format message.
			int rc = mgr.deviceCanPlayItem(mgr.devSelectionType, position);
			if (rc != GizmootMgr.E_RC_OK) {
				enabled = false;
				if (rc == GizmootMgr.E_RC_NOT_SUPPORTED)
					cannotPlayFormat = true;
			}
		}
		else {
			if (mgr.devSelectionType == GizmootMgr.E_GVST_ALIAS) {
				enabled = mgr.deviceCanHaveAlias(mgr.devSelectionType, position);
			}
		}
		
		// Set text
		if (titleText != null)
			titleText.setText(getItem(position).toString());
		if (detailText != null) {
			// set detail text in selected line
			if (cannotPlayFormat) 
				detailText.setText(R.string.device_cannot_play_media_format);
			else {
				// determine string for device detail
				String detail = mgr.getDeviceDetail(mgr.devSelectionType, position);
				// When the translation is null, the raw detail text is shown.
				String ts = mgr.translateString(detail);
				if (ts != null)
					detail = ts;
				detailText.setText(detail);
			}
		}


		// Last task, check convertview has being enabled/disabled
		if(!enabled){
			// Disabled rows are disabled at the layout and greyed in both texts.
			if (r != null)
				r.setEnabled(enabled);
			if (titleText != null)
				titleText.setTextColor(Color.LTGRAY);
			if (detailText != null)
				detailText.setTextColor(Color.LTGRAY);
		}

		return result;
	}

	@Override
	public long getItemId(int position) {
		// Ids are spaced by IDS_PER_ROW so a row's title and detail ids never collide with the
		// next row's ids.
		return( position * IDS_PER_ROW );
	}

	@Override
	public Object getItem(int position) {
		GizmootMgr mgr = GizmootMgr.getMgr(screen);
		String s = mgr.getDeviceName(mgr.devSelectionType, position);
		// Some names must be translated before display; others are shown as stored.
		if (mgr.deviceNameMustBeTranslated(mgr.devSelectionType, position)) {
			s = mgr.translateString(s);
		}
		return s;
	}

}
