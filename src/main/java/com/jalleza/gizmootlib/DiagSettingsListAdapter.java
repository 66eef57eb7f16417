/*
 * Feeds a ListView with one row per diagnostic type, followed by one row per diagnostic category.
 * Each row is a bold label and a right-aligned Switch. getView reads each name and on/off state
 * from the GizmootMgr singleton, and each switch's listener sends changes back through
 * handleClick. Row views carry IDs derived from the position, so handleClick can recover the index
 * from the switch's own ID without keeping any per-row state. The type count is read once in the
 * constructor, while the category count is read on every getCount call.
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

class DiagSettingsListAdapter extends BaseAdapter {
    // NB ensure IDS_PER_ROW matches the number of views with IDs created per row in getView()
    protected static final int IDS_PER_ROW = 3;
    private int nrOfDiagTypes = 0;
    private Activity activity = null;

    protected DiagSettingsListAdapter(Activity parent) {
        super();
        activity = parent;
        nrOfDiagTypes = GizmootMgr.getMgr(activity).getNumberOfDiagTypes();
    }

    public int getCount() {
        return nrOfDiagTypes + GizmootMgr.getMgr(activity).getNumberOfDiagCategories();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // For position 2 this gives 6, and getView then uses 7 for the label and 8 for the switch.
        return position * IDS_PER_ROW;
    }

    private void handleClick(View v) {
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        Switch sw = (Switch) v;
        // Any of the row's three IDs divided by 3 yields its position, e.g. switch ID 8 / 3 = 2.
        // Positions at or past the type count are categories, so with 4 types position 5 becomes
        // category 1.
        int index = v.getId() / IDS_PER_ROW;
        if (index < nrOfDiagTypes) {
            mgr.setDiagTypeOn(index, sw.isChecked());
        } else {
            index -= nrOfDiagTypes;
            mgr.setDiagCategoryOn(index, sw.isChecked());
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        View r = convertView;
        Switch sw = null;
        TextView t = null;
        final int lid = (int) getItemId(position);
        final int tid = lid + 1;
        final int swid = tid + 1;
        // A recycled row is kept only if it was built for this same position, because its children
        // are looked up by this position's IDs. A row built for another position has other IDs, so
        // both lookups return null and a new row is built below. This keeps each switch's ID tied
        // to the index that handleClick updates.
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
            // The RelativeLayout fills the rest of the row and pushes its child to the end edge,
            // which places the switch at the right while the label keeps its natural width.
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
            // The listener is attached before the state is set further down. When a new switch is
            // set to on, handleClick runs and stores the value just read back into the manager.
            sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    handleClick((Switch) v);
                }
            });
            
            r = ll;
        }
        if ((t != null) && (sw != null)) {
            if (position < nrOfDiagTypes) {
                t.setText(mgr.getDiagTypeName(position));
                sw.setChecked(mgr.getDiagTypeOn(position));
            } else {
                t.setText(mgr.getDiagCategoryName(position - nrOfDiagTypes));
                sw.setChecked(mgr.getDiagCategoryOn(position - nrOfDiagTypes));
            }
        }
        	
        return r;
    }
}
