/*
 * Supplies the rows of a list of stored values taken from the shared GizmootMgr for its current
 * valueType. Each row is built in code as a horizontal layout holding a delete button and the
 * value's text. Row ids are derived from the position, so a click handler can recover the index by
 * dividing by IDS_PER_ROW. Outside edit mode a row tap copies the value into the EditText passed
 * in. In edit mode the delete button removes that value and refreshes the list.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

class ValueListAdapter extends BaseAdapter
{   
	/**
	 * Each row reserves three consecutive view ids for the layout, the delete button and the text,
	 * so position 4 uses 12, 13 and 14.
	 */
	protected static final int IDS_PER_ROW = 3;
	
	protected EditText textViewValue = null;
	/**
	 * When true, delete buttons are shown and taps on them delete; it changes only through
	 * setEditing.
	 */
	private boolean editing = false;
	private Activity activity = null;
	/**
	 * Time of the last accepted click, shared by the row and delete-button listeners, so a tap on
	 * either within 250 ms of the previous accepted one is dropped.
	 */
	private long lastClickTime = 0;
	
	protected ValueListAdapter(Activity parent, EditText t)
	{
		activity = parent;
		textViewValue = t;
	}
	
	/**
	 * Redraws every visible row so getView can show or hide the delete buttons for the new mode.
	 */
	protected void setEditing(boolean on)
	{
	    editing = on;
	    
	    notifyDataSetChanged();
	}
	
   protected boolean getEditing()
   {
       return editing;
   }

	public int getCount() 
	{
	  GizmootMgr mgr = GizmootMgr.getMgr(activity);
      
		// Read afresh on each call, so the count drops as soon as deleteValueAtIndex is followed
		// by notifyDataSetChanged.
		return mgr.getNumberOfValues(mgr.valueType, 0, 0); 
	}
	
	private void handleClick(View v)
	{
	 GizmootMgr mgr = GizmootMgr.getMgr(activity);
	 // Both the layout id and the delete button id map back to the position: for position 4, 12/3
	 // and 13/3 both give 4.
	 int val = v.getId() / IDS_PER_ROW;
	 
	 // Ignore a click that follows the previous one within 250 ms
      if (System.currentTimeMillis() - lastClickTime > GizmootMgr.DOUBLE_CLICK_INTERVAL_MS)
      {
         lastClickTime = System.currentTimeMillis();
         if (editing == false)
         {
            if (textViewValue != null)
            {
                textViewValue.setText(mgr.getValueAtIndex(mgr.valueType, val));
            }
         }
         else
         {
            // In edit mode only the delete button acts; a tap on the row layout itself is ignored.
            if (v instanceof ImageButton)
            {
               mgr.deleteValueAtIndex(mgr.valueType, val);
               notifyDataSetChanged();
            }
         }
      }
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
	 View rowView = convertView;
	 ImageButton deleteButton = null;
	 TextView textView = null;
      int mainID = (int)getItemId(position);
      int deleteID = mainID + 1;
      int valueID = deleteID + 1;
	 
	 // A recycled row keeps the ids of the position it was built for, so these lookups find views
	 // only when it is reused for that same position; otherwise deleteButton stays null and a new
	 // row is built.
	 if (convertView != null)
	 {
	    deleteButton = (ImageButton)rowView.findViewById(deleteID);
	    textView = (TextView)rowView.findViewById(valueID);
	 }
	 
	 if (deleteButton == null)
	 {
	    LinearLayout ll = new LinearLayout(activity);
	    ll.setId(mainID);
	    ll.setOrientation(LinearLayout.HORIZONTAL);
	    
	    deleteButton = new ImageButton(activity);
	    deleteButton.setId(deleteID);
	    deleteButton.setImageResource(R.mipmap.ic_action_delete);
	    LayoutParams lp = new LinearLayout.LayoutParams(
	    				  LayoutParams.WRAP_CONTENT, 
	    				  activity.getResources().getDimensionPixelSize(R.dimen.list_height));
	    deleteButton.setOnClickListener(new OnClickListener() 
	    {
	        public void onClick(View v)
	        {
	    	    handleClick(v);
	        }
	    });
	    ll.addView(deleteButton, lp);
	    
	    textView = new TextView(activity);
	    textView.setId(valueID);
	    LayoutParams lp2 = new LinearLayout.LayoutParams(
	 					  LayoutParams.MATCH_PARENT, 
				           activity.getResources().getDimensionPixelSize(R.dimen.list_height),
				           1);
	    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.value_text_size));
	    ll.addView(textView, lp2);
	    
       ll.setOnClickListener(new OnClickListener() 
       {
           public void onClick(View v)
           {
              handleClick(v);
           }
       });
	    
	    rowView = ll;
	 }
	 
	 if (deleteButton != null)
	 {
		 // Set on every call, for new and reused rows alike, so a mode change through
		 // notifyDataSetChanged reaches all rows on screen.
		 deleteButton.setVisibility(editing ? View.VISIBLE : View.GONE);
	 }
	 
	 if (textView != null)
	 {
	    textView.setText(getItem(position).toString());
	 }
	 
	 return rowView;
	}
	
	public long getItemId(int position) 
	{
		// Multiplying by IDS_PER_ROW leaves the next two ids free for the row's delete button and
		// text view.
		return (long)position * IDS_PER_ROW;
	}

	public Object getItem(int position)
	{
	 GizmootMgr mgr = GizmootMgr.getMgr(activity);
		return mgr.getValueAtIndex(mgr.valueType, position);
	}
}
