/*
 * Activity that shows the app_too_old_message string in bold white text, centred on a full-screen
 * blue background, with no input handling of its own.
 */
package com.jalleza.gizmootlib;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 ** An Activity class to display the app exit screen
 **/

public class ExitScreen extends GizmootScreen {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createScreen();
    }

    protected void createScreen() {
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));
        // Setting both gravities on the RelativeLayout centres the single TextView, which is added
        // at wrap-content size so there is room around it to centre it.
        rl.setHorizontalGravity(Gravity.CENTER);
        rl.setVerticalGravity(Gravity.CENTER);
        rl.setBackgroundColor(Color.BLUE);

        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.value_text_size));
        tv.setText(getResources().getString(R.string.app_too_old_message));
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addView(tv, rlp);

        setContentView(rl);
    }
}
