/*
 * Shows a screen for entering one value whose meaning depends on the shared GizmootMgr's
 * valueType. The screen has a label, an EditText with an OK button, and a list of stored values
 * below them. createScreen builds the whole view tree in code and hands the EditText to a
 * ValueListAdapter, so picking a list row fills the edit box. The options menu toggles the
 * adapter's edit mode for deleting stored values, and the edit item is hidden when there is
 * nothing to edit. OK trims the text and saves it through a setter chosen by valueType, clears the
 * manager's selection fields for some types and closes the screen; leaving without a value clears
 * them for every type.
 */
package com.jalleza.gizmootlib;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

public class ValueScreen extends GizmootScreen
{   
	// Index of the edit item in the options menu
	protected static final int EDIT_BUTTON_INDEX = 0;
	
	private TextView textViewLabel = null;
	Button okButton = null;
	protected TextView listViewLabel = null;
	private ValueListAdapter listAdapter = null;
    /**
     * Set in onCreateOptionsMenu and null until then, which setEditButtonVisibility checks for.
     */
    private Menu optionMenu;
	
    protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
   	
   	// listAdapter and okButton are assigned only inside createScreen, and the menu, click and
   	// onStart code all rely on them.
   	createScreen();
   	
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.menu_value_screen, menu);
        // Stored before updateEditButton runs so the visibility check can reach the edit item.
        optionMenu = menu;
        updateEditButton();
        
        return super.onCreateOptionsMenu(menu);
    }

   public boolean onOptionsItemSelected(MenuItem item) 
   {
      boolean handled = true;
      int id = item.getItemId();
 
      if (id == R.id.edit)
      {
         // The icon shows the action the next tap will take: done while editing, edit otherwise.
         if (listAdapter.getEditing() == true)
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
      else if (id == android.R.id.home) 
      {
         GizmootMgr.getMgr(this).logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
         clearValueType();
         finish();
      } 
      else
      {
         handled = super.onOptionsItemSelected(item);
      }

		return handled;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	 boolean handled = true;
	 
	 switch (keyCode)
	 {
	    case KeyEvent.KEYCODE_HOME: exitApp("Home");
	    							break;
	    // Back is consumed here, so the default back handling in super.onKeyDown is not run.
	    case KeyEvent.KEYCODE_BACK: GizmootMgr.getMgr(this).logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
	      							clearValueType();
	      							finish();
	                          break;
	    default: handled = super.onKeyDown(keyCode, event);
	 }
	 
      return handled;
	}

	private void exitApp(String buttonName)
	{
	 GizmootMgr mgr = GizmootMgr.getMgr(this);
	 
	 mgr.logDiag(GizmootMgr.E_GDT_INFO, buttonName + " button hit", null);
    finish();
    mgr.stopAdmin(true);
    mgr.releaseInAppBilling();
	}
	
	protected void onStart()
	{
		super.onStart();
		
	 // 9 is passed as given both here and in onStop, with true on start and false on stop, so each
	 // start is matched by a stop.
	 GizmootMgr.getMgr(this).activityNotification(this, GizmootMgr.VALUE_SCREEN_ID, true);

	    // On a return to this screen the list is refreshed, and the keyboard type is reapplied to
	    // the same EditText for the current valueType.
	    if (listAdapter != null)
	    {
	  	 listAdapter.notifyDataSetChanged();
	  	 setKeyboardType(listAdapter.textViewValue);
	    }
	    
	    // Does nothing before the menu exists; onCreateOptionsMenu repeats the check once it does.
	    updateEditButton();
	}
	
	protected void onStop()
	{
	 GizmootMgr.getMgr(this).activityNotification(this, GizmootMgr.VALUE_SCREEN_ID, false);
		  
	 super.onStop();
	}
	
	private void setKeyboardType(EditText textView)
	{
	 GizmootMgr mgr = GizmootMgr.getMgr(this);
	 
	 if (textView != null)
	 {
	    // Types 73 and 75 get the same URI keyboard, 28 gets digits only, and any other type gets
	    // plain text.
	    if (mgr.valueType == GizmootMgr.E_GVT_SLIDESHOW_INTERVAL)
	    {
	       textView.setInputType(InputType.TYPE_CLASS_NUMBER);
	    }
	    else if (mgr.valueType == GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL)
	    {
	  	   textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	    }
        else if (mgr.valueType == GizmootMgr.E_GVT_EXTRA_FEED_URL)
        {
           textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }
	    else
	    {
	       textView.setInputType(InputType.TYPE_CLASS_TEXT);
	    }
	 }
	}
	
	private void saveTextViewValue()
	{
	 GizmootMgr mgr = GizmootMgr.getMgr(this);
	 boolean ok = false;
	 // Leading and trailing spaces are removed, so a value made only of spaces counts as empty and
	 // nothing is saved.
	 String value = listAdapter.textViewValue.getText().toString().trim();
	 
	 if (value.length() > 0)
	 {
	    if (mgr.valueType == GizmootMgr.E_GVT_SLIDESHOW_INTERVAL)
	    {
	 	   ok = mgr.setSlideshowInterval(value);
	    }
	    else if (mgr.valueType == GizmootMgr.E_GVT_DEV_ALIAS)
	    {
	  	   // Type 45 also uses the manager's selection index and type, which handleClick resets
	  	   // only after this call returns.
	  	   ok = mgr.setDevAlias(mgr.valueSelectionIndex, mgr.valueSelectionType, value);
	    }
      else if (mgr.valueType == GizmootMgr.E_GVT_FAV_FOLDER)
      {
         // Only type 78 shows a message, and only when adding succeeds.
         ok = mgr.addToFavorites(value);
         if (ok == true)
         {
             mgr.displayAlertMsg(R.string.added_to_favorites);
         }
      }
	    else if (mgr.valueType == GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL)
	    {
	  	   ok = mgr.setExtraMediaListURL(value);
	    }
        else if (mgr.valueType == GizmootMgr.E_GVT_EXTRA_FEED_URL)
        {
           ok = mgr.setExtraFeedURL(value);
        }
	    else
	    {
	  	   // Any type without its own branch is saved as a search value keyed by valueType.
	  	   ok = mgr.setSearchValue(mgr.valueType, value);
	    }
	    
	    // The result only decides which line is logged; handleClick closes the screen either way.
	    if (ok == true)
	    {      
	       mgr.logDiag(GizmootMgr.E_GDT_INFO, "Value '%s' saved", value);
	    }
	    else
	    {
	       mgr.logDiag(GizmootMgr.E_GDT_INFO, "Value '%s' not saved", value);
	    }
	 }
	 else
	 {
	    mgr.logDiag(GizmootMgr.E_GDT_INFO, "Empty value entered so nothing will be done", null);
	    clearValueType();
	 }
	}
	
	// The manager's type and selection go back to 0, so the browse screen runs no search on
	// return
	private void clearValueType()
	{
	 GizmootMgr mgr = GizmootMgr.getMgr(this);
	 
	 mgr.valueType = 0;
	 mgr.valueSelectionType = 0;
	 mgr.valueSelectionIndex = 0;
	}
	
	private void setTextViewLabel()
	{
	 GizmootMgr mgr = GizmootMgr.getMgr(this);
	   
    // A type with no branch here leaves the new label empty.
    if (mgr.valueType == GizmootMgr.E_GVT_SLIDESHOW_INTERVAL)
    {
 	   textViewLabel.setText(getResources().getString(R.string.enter_slideshow_interval));
    }
    else if (mgr.valueType == GizmootMgr.E_GVT_DEV_ALIAS)
    {
  	   textViewLabel.setText(getResources().getString(R.string.enter_alternative_name_for_device));
    }
    else if (mgr.valueType == GizmootMgr.E_GVT_FAV_FOLDER)
    {
    	textViewLabel.setText(getResources().getString(R.string.add_to_favorites));
    }
    else if (mgr.valueType == GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL)
    {
  	   textViewLabel.setText(getResources().getString(R.string.enter_extra_internet_list_url));
    }
   else if (mgr.valueType == GizmootMgr.E_GVT_EXTRA_FEED_URL)
   {
      textViewLabel.setText(getResources().getString(R.string.enter_extra_feed_url));
   }
    else if (mgr.valueType == GizmootMgr.E_GVT_SEARCH_VALUE)
    {
  	   textViewLabel.setText(getResources().getString(R.string.enter_search_text));
    }
    else if (mgr.valueType == GizmootMgr.E_GVT_SEARCH_MUSIC_ARTIST_VALUE)
    {
  	   textViewLabel.setText(getResources().getString(R.string.enter_artist_search_text));
    }
    else if (mgr.valueType == GizmootMgr.E_GVT_SEARCH_MUSIC_ALBUM_VALUE)
    {
  	   textViewLabel.setText(getResources().getString(R.string.enter_album_search_text));
    }
    else if (mgr.valueType == GizmootMgr.E_GVT_SEARCH_PHOTO_ALBUM_VALUE)
    {
  	   textViewLabel.setText(getResources().getString(R.string.enter_album_search_text));
    }
    else if (mgr.valueType == GizmootMgr.E_GVT_SEARCH_MUSIC_SONG_VALUE)
    {
  	   textViewLabel.setText(getResources().getString(R.string.enter_song_search_text));
    }
    else if (mgr.valueType == GizmootMgr.E_GVT_SEARCH_MOVIE_VALUE)
    {
 	   textViewLabel.setText(getResources().getString(R.string.enter_movie_search_text));
    }
	}
	
	private void setTextViewValue(EditText textView)
	{
	 GizmootMgr mgr = GizmootMgr.getMgr(this);
	 
	 if (textView != null)
	 {
	    // Prefills the box with the stored value for the type; for 78 it reads getFavFolder,
	    // although saving that type calls addToFavorites.
	    if (mgr.valueType == GizmootMgr.E_GVT_SLIDESHOW_INTERVAL)
	    {
	  	   textView.setText(mgr.getSlideshowInterval());
	    }
	    else if (mgr.valueType == GizmootMgr.E_GVT_DEV_ALIAS)
	    {
	  	   textView.setText(mgr.getDevAlias(mgr.valueSelectionIndex, mgr.valueSelectionType));
	    }
      else if (mgr.valueType == GizmootMgr.E_GVT_FAV_FOLDER)
      {
           textView.setText(mgr.getFavFolder());
      }
	    else if (mgr.valueType == GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL)
	    {
	  	   textView.setText(mgr.getExtraMediaListURL());
	    }
        else if (mgr.valueType == GizmootMgr.E_GVT_EXTRA_FEED_URL)
        {
           textView.setText(mgr.getExtraFeedURL());
        }
	    else
	    {
	  	   textView.setText(mgr.getSearchValue(mgr.valueType));
	    }
	 }
	}
	
	private void setEditButtonVisibility(boolean visible)
	{
        if (optionMenu != null)
        {
            MenuItem item = optionMenu.getItem(EDIT_BUTTON_INDEX);
            if (item != null)
            {
                item.setVisible(visible);
            }
        }
	}
	
	public void updateEditButton()
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this); 
		// The edit item is always hidden for type 45 and hidden for any type with no stored
		// values; it is shown otherwise.
		setEditButtonVisibility(((mgr.valueType != GizmootMgr.E_GVT_DEV_ALIAS) && 
				                 (mgr.getNumberOfValues(mgr.valueType, 0, 0) > 0)));
	}
	
	protected void handleClick(View v)
	{
	 GizmootMgr mgr = GizmootMgr.getMgr(this);
	 int valueType = 0;
	 
	 // Only the OK button reaches this path; any other view passed in does nothing.
	 if (v.equals(okButton))
      {
	      // Copied before the switch below can reset mgr.valueType to 0, so the type-45 check
	      // still sees the type that was saved.
	      valueType = mgr.valueType;
	      mgr.logDiag(GizmootMgr.E_GDT_INFO, "OK button hit", null);
	      saveTextViewValue();
          // For these types the manager's type and selection are reset to 0 after saving, while
          // search types keep their valueType.
          switch (mgr.valueType)
          {
              case GizmootMgr.E_GVT_SLIDESHOW_INTERVAL:
              case GizmootMgr.E_GVT_DEV_ALIAS:
              case GizmootMgr.E_GVT_FAV_FOLDER:
              case GizmootMgr.E_GVT_EXTRA_FEED_URL:
              case GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL:
            	  clearValueType();
            	  break;
              default: break;
          }
          
          // If we have changed the alias for a device then go back to settings screen
          if (valueType == GizmootMgr.E_GVT_DEV_ALIAS)
          {
      	      Intent intent = new Intent(this, SettingsScreen.class);
      	      // CLEAR_TOP reuses an existing SettingsScreen in the task and closes the activities
      	      // above it instead of stacking a new one.
      	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      	      startActivity(intent);
      	      finish();
          }
          else
          {
             finish();
          }
      }
	}
	
	protected void createScreen()
	{
	 // setTextViewLabel, setTextViewValue and setKeyboardType all read mgr.valueType, so the
	 // manager must have its type set before this screen is created.
	 LinearLayout layout = new LinearLayout(this);
	 	 
	 layout.setOrientation(LinearLayout.VERTICAL);
	 
	 // Add the label for the text view
	 textViewLabel = new TextView(this);
	 textViewLabel.setTypeface(null, Typeface.BOLD);
	 textViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.value_text_size));
	 setTextViewLabel();
	 LinearLayout.LayoutParams lpTextviewLabel = new LinearLayout.LayoutParams(
			                                                      LayoutParams.WRAP_CONTENT,
			                                                      LayoutParams.WRAP_CONTENT);
	 lpTextviewLabel.setMargins(getResources().getDimensionPixelSize(R.dimen.value_x_margin), 
			                 getResources().getDimensionPixelSize(R.dimen.value_y_margin), 
			                 0, 
			                 0);
    layout.addView(textViewLabel, lpTextviewLabel);
     
    // Add a horizontal layout to the screen for the edit box and the ok button
    LinearLayout editButtonLayout = new LinearLayout(this);
	 
    editButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams lpEditButton = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
			                                                                   LayoutParams.WRAP_CONTENT);	 
	 layout.addView(editButtonLayout, lpEditButton);
    
	 // Add the text view that contains the value to use
    EditText textViewValue = new EditText(this);
    textViewValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.value_text_size));
    setTextViewValue(textViewValue);
    setKeyboardType(textViewValue);
    
    LinearLayout.LayoutParams lpTextViewValue = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
    																  LayoutParams.WRAP_CONTENT, 
    																  1);
    lpTextViewValue.setMargins( getResources().getDimensionPixelSize(R.dimen.value_x_margin), 
							                 0, 
							                 0, 
							                 getResources().getDimensionPixelSize(R.dimen.value_y_margin));
    editButtonLayout.addView(textViewValue, lpTextViewValue);
    
    // Add the ok button
    okButton = new Button(this);
	 LinearLayout.LayoutParams lpOKButton = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
			                                                                   LayoutParams.WRAP_CONTENT);
    okButton.setLayoutParams(lpOKButton);
    okButton.setText(R.string.ok);	 
    // The listener passes the button itself, so the equals check against okButton in handleClick
    // matches.
    okButton.setOnClickListener(new OnClickListener() 
    {
        public void onClick(View v)
        {
	            handleClick(v);
        }
    });
    editButtonLayout.addView(okButton);
	 
    // Add a label for the list view
    listViewLabel = new TextView(this);
    listViewLabel.setTypeface(null, Typeface.BOLD);
    listViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.value_text_size));
    listViewLabel.setText(getResources().getString(R.string.or_choose_a_value));
    LinearLayout.LayoutParams lpListLabel = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
			                                                                   LayoutParams.WRAP_CONTENT);
    lpListLabel.setMargins( getResources().getDimensionPixelSize(R.dimen.value_x_margin), 
			               getResources().getDimensionPixelSize(R.dimen.value_y_margin), 
			               0, 
			               getResources().getDimensionPixelSize(R.dimen.value_y_margin));
    layout.addView(listViewLabel, lpListLabel);
    
	 // Add the list view
	 ListView listView = new ListView(this);
	 listView.setVerticalScrollBarEnabled(false);   
	 listView.setScrollbarFadingEnabled(false);
	 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
			                                                                   LayoutParams.WRAP_CONTENT);
	 lp.setMargins( getResources().getDimensionPixelSize(R.dimen.value_x_margin), 
	                getResources().getDimensionPixelSize(R.dimen.value_y_margin), 
	                getResources().getDimensionPixelSize(R.dimen.value_x_margin), 
	                0);
	 layout.addView(listView, lp);
	 
	 // The adapter keeps this EditText so list taps can fill it and onStart can reset its keyboard
	 // type.
	 listAdapter = new ValueListAdapter(this, textViewValue);
	 listView.setAdapter(listAdapter);
	 
	 setContentView(layout);
   }	
}
