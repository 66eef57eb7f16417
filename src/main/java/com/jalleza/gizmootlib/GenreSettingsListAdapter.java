/*
 * Feeds a ListView with one row per genre, each a bold genre name and a right-aligned Switch
 * showing whether that genre is on. getView builds the rows and reads names and states from the
 * GizmootMgr singleton. Each switch's change listener calls handleClick, which writes the new
 * state back. Rows carry IDs derived from the position, which is how handleClick finds the genre
 * index from the switch alone.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

class GenreSettingsListAdapter extends BaseAdapter {
    // NB ensure IDS_PER_ROW matches the number of views with IDs created per row in getView()
    protected static final int IDS_PER_ROW = 3;

    private Activity activity = null;

    protected GenreSettingsListAdapter(Activity parent) {
        super();
        activity = parent;
    }

    public int getCount() {
        return GizmootMgr.getMgr(activity).getNumberOfGenres();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position * IDS_PER_ROW;
    }

    private void handleClick(View v) {
        Switch sw = (Switch) v;
        // Dividing the switch ID by 3 recovers the genre index, e.g. row 4 has switch ID 14, and
        // 14 / 3 = 4.
        int index = v.getId() / IDS_PER_ROW;
        GizmootMgr.getMgr(activity).setGenreOn(index, sw.isChecked());
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        View r = convertView;
        Switch sw = null;
        TextView t = null;
        final int lid = (int) getItemId(position);
        final int tid = lid + 1;
        final int swid = tid + 1;
        // A recycled row survives only if its children carry this position's IDs, i.e. it was
        // built for the same row. Otherwise both lookups return null and a fresh row is created,
        // so a switch never keeps an ID that belongs to a different genre.
        if (convertView != null) {
            sw = (Switch) convertView.findViewById(swid);
            t = (TextView) convertView.findViewById(tid);
        }
        if (sw == null) {
            LinearLayout ll = new LinearLayout(activity);
            ll.setId(lid);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            // text view
            t = new TextView(activity);
            t.setId(tid);
            t.setTypeface(null, Typeface.BOLD);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size));
            LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(
                    ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
            tvlp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_x_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.list_child_swl_y_margin),
                    0, activity.getResources().getDimensionPixelSize(
                            R.dimen.list_child_swl_y_margin));
            ll.addView(t, tvlp);
            // add a RelativeLayout to force the button to be right-aligned
            RelativeLayout rl = new RelativeLayout(activity);
            rl.setLayoutParams(new LinearLayout.LayoutParams(
                    ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            rl.setHorizontalGravity(Gravity.END);
            ll.addView(rl);
            // button
            sw = new Switch(activity);
            sw.setId(swid);
            RelativeLayout.LayoutParams swlp = new RelativeLayout.LayoutParams(
                    ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
            swlp.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_y_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_x_margin), 0);
            rl.addView(sw, swlp);
            // Because the listener is set before the state below, turning a freshly created switch
            // on calls handleClick and stores the value just read.
            sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    handleClick((Switch) v);
                }
            });
            r = ll;
        }
        // Both views are set on either path, so the current genre name and state are applied on
        // every call, whether the row is new or reused.
        if ((t != null) && (sw != null)) {
            t.setText(mgr.getGenreName(position));
            sw.setChecked(mgr.getGenreOn(position));
        }
        	
        return r;
    }
}
