package com.jalleza.gizmootlib;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

// List adapter for the language settings screen.
class LangSettingsListAdapter extends BaseAdapter {
    protected static final int IDS_PER_ROW = 3; // Number of view Ids used for each row in view
    // Local reference to parent activity
    private Activity activity = null;

    // Constructor
    protected LangSettingsListAdapter(Activity a) {
        activity = a;
    }

    @Override
    public int getCount() {
        return GizmootMgr.getMgr(activity).getNumberOfLanguages();
    }

    // Method to handle the click of one of the language switches
    private void handleClick(View v) {
        Switch swChild = (Switch)v;
        int viewId = v.getId();
        // This reverses getItemId(): Switch ids are position*3+2, and integer division by 3 gives
        // the position back. For example, id 14 divided by 3 is 4.
        int langId = viewId/IDS_PER_ROW;
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        mgr.setLangOn(langId, swChild.isChecked());
    }

    @Override
    public View getView(int position,  View convertView,  ViewGroup parent) {
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        View retView = convertView;
        Switch swChild = null;
        TextView tvChild = null;

// Build layout for selected language and switch in the list
            int llId = (int)getItemId(position);
            // Each row takes three consecutive ids: the row layout gets N, the TextView N+1 and
            // the Switch N+2. For position 2 these are 6, 7 and 8.
            int tvId = llId + 1;
            int swlId = tvId + 1;
            // A recycled row was built for some other position, so its children carry that
            // position's ids. If they don't match, the lookup fails and a new row is built.
            if (convertView != null) {
                swChild = (Switch)convertView.findViewById(swlId);
                tvChild = (TextView)convertView.findViewById(tvId);
            } // if (convertView != null) ...

            // A new row is built whenever no Switch with this position's ids was found, so
            // recycled rows are rarely reused.
            if (swChild == null) {
                // Layout will contain a TextView for the language name and a Switch
                // for selection of it.
                LinearLayout ll = new LinearLayout(activity);
                ll.setId(llId);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                tvChild = new TextView(activity);
                tvChild.setId(tvId);
                tvChild.setTypeface(null, Typeface.BOLD);
                tvChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size));

                LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvlp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_x_margin), activity.getResources().getDimensionPixelSize(R.dimen.list_child_swl_y_margin), 0, activity.getResources().getDimensionPixelSize(R.dimen.list_child_swl_y_margin));
                ll.addView(tvChild, tvlp);

                // The Switch sits in a RelativeLayout after the name, aligned to the end of the row.
                RelativeLayout rl = new RelativeLayout(activity);
                rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rl.setHorizontalGravity(Gravity.END);
                ll.addView(rl);

                swChild = new Switch(activity);
                swChild.setId(swlId);
                RelativeLayout.LayoutParams swlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                swlp.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_y_margin), activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_x_margin), 0);
                rl.addView(swChild, swlp);

                // The listener is attached once, when the row is created. Later setChecked() calls
                // below also trigger it, which writes the current value back through setLangOn().
                swChild.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        handleClick(v);
                    }
                });

                retView = ll;
            } // if (swChild == null) ...

        if ((tvChild != null) && (swChild != null)) {
            tvChild.setText(mgr.getLanguageName(position));
            swChild.setChecked(mgr.getLangOn(position));
        } // if ((tvChild != null) && (swChild != null)) ...
        return retView;
    }

    @Override
    public long getItemId(int position) {
        // IDS_PER_ROW leaves room for the two child ids between consecutive rows.
        return position*IDS_PER_ROW; // We will use getId() + 1 for the TextView child and getId() + 2 for the Switch ...
    }

    @Override
    public Object getItem(int position) {
        // Rows are driven only by position and the manager's language data, so there are no item
        // objects.
        return null;
    }
}
