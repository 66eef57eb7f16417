/*
 * Feeds the browse list with one row per browse item held by the shared GizmootMgr, building each
 * row's views in code and routing row and delete-button clicks back to the manager. getCount and
 * getView read names, details, thumbnails and enabled or loading state from the manager on every
 * call, so notifyDataSetChanged is all that is needed to redraw after the manager's list changes.
 * Each row owns a block of IDS_PER_ROW consecutive view IDs starting at getItemId(position), and
 * handleClick divides a clicked view's ID by that block size to recover the row. Edit mode
 * switches clicks from going down into an item to deleting it.
 */
package com.jalleza.gizmootlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class BrowseListAdapter extends BaseAdapter
{
    /**
     * Size of the ID block each row owns: the row layout, thumbnail, delete button, title, detail
     * and caret take offsets 0 to 5, so any of their IDs divided by 6 gives the row; for row 3 the
     * block is 18 to 23.
     */
    protected static final int IDS_PER_ROW = 6;
    /**
     * Host screen that is told to refresh its back and edit buttons after a click goes down into
     * an item.
     */
    protected BrowseActionBarDelegate actionBarDelegate = null;
    /**
     * When true, every row is shown enabled, the delete button is visible and row clicks no longer
     * go down into items.
     */
    private boolean editing = false;
    private GizmootScreen screen = null;
    /**
     * Time of the last click seen, whether or not it was acted on; used to drop a second click
     * arriving within 250 ms.
     */
    private long lastClickTime = 0;

    protected BrowseListAdapter(GizmootScreen parent, BrowseActionBarDelegate delegate)
    {
        screen = parent;
        actionBarDelegate = delegate;
    }

    /**
     * Changes the edit mode and redraws all rows so delete-button visibility and enabled state
     * follow it at once.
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

    /**
     * Before the manager is initialised a single row is reported so that getView can show the
     * loading text in it.
     */
    @Override
    public int getCount()
    {
        GizmootMgr mgr = GizmootMgr.getMgr(screen);
        return mgr.initialised ? mgr.getNumberOfBrowseItems() : 1;
    }

    /**
     * Acts on a click from either a row layout or its delete button; both carry IDs inside the
     * same row block, so row 3's row layout (ID 18) and delete button (ID 20) both give rowNumber
     * 3. The shared screen.uiHandlingEvent flag is raised while the click is handled, so a click
     * arriving while another UI event is in progress is dropped.
     */
    private void handleClick(View v)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(screen);
        int rowNumber = v.getId() / BrowseListAdapter.IDS_PER_ROW;
        //
        // Ignore a second click if it comes within 250 msec of the first:
        //
        if ((System.currentTimeMillis() - lastClickTime) > GizmootMgr.DOUBLE_CLICK_INTERVAL_MS)
            if (screen != null && screen.uiActive && !screen.uiHandlingEvent)
            {
                screen.uiHandlingEvent = true;
                //
                // Ignore clicks on disabled or loading items:
                //
                if (!(!editing && !mgr.browseItemEnabled(rowNumber)) && !mgr.browseItemIsLoading(rowNumber))
                {
                    // Reached only when the list is in edit mode or the item is enabled, and the
                    // item is not loading. The index is recorded first so that
                    // BrowseScreen.onStart can scroll back to it on the next start.
                    mgr.browseSelectionIndex = rowNumber;
                    //
                    // Handle delete requests to delete items from the list:
                    //
                    if (editing)
                    {
                        // In edit mode only the delete button deletes; a tap on the row body just
                        // records browseSelectionIndex and does nothing else.
                        if (v instanceof ImageButton)
                        {
                            mgr.browseDeleteItem(rowNumber);
                            // Redraws the list from the manager's updated item list.
                            notifyDataSetChanged();
                        }
                    }
                    // Proceed as usual for non-delete requests:
                    else
                    {
                        // A false result means the manager did not move into the item, which is
                        // signalled with the error sound instead of a button update.
                        if (mgr.browseGoDownToItem(rowNumber))
                        {
                            actionBarDelegate.updateBackButton();
                            actionBarDelegate.updateEditButton();
                        }
                        else
                            mgr.playError();
                    }
                }
                screen.uiHandlingEvent = false;
            }
        // Stamped even for dropped clicks, so a run of taps less than 250 ms apart keeps being
        // ignored until there is a pause.
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * Builds or refreshes the view for one row. The IDs are derived from the position, so a
     * recycled convertView only yields its children when it was built for this same position. For
     * any other position findViewById returns null, titleTextView stays null, and a complete new
     * row is built in place of the passed view. Content and enabled state are then set from the
     * manager on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(screen);
        ImageView imageView = null;
        ImageButton deleteButton = null;
        TextView titleTextView = null;
        TextView detailTextView = null;
        TextView caretTextView = null;
        //
        // Work out the view ID's as everything in a view needs one:
        //
        int ri = (int)getItemId(position);
        int ii = ri + 1;
        int bi = ii + 1;
        int ti = bi + 1;
        int di = ti + 1;
        int ci = di + 1;
        //
        // If convertView exists from a previous row, then we can retrieve the views it
        // contains:
        //
        if (convertView != null)
        {
            imageView = (ImageView)(convertView.findViewById(ii));
            deleteButton = (ImageButton)(convertView.findViewById(bi));
            titleTextView = (TextView)(convertView.findViewById(ti));
            detailTextView = (TextView)(convertView.findViewById(di));
            caretTextView = (TextView)(convertView.findViewById(ci));
        }
        //
        // Create all of the widgets that go inside the main layout if they
        // could not be retrieved:
        //
        if (titleTextView == null)
        {
            //
            // Create the main row layout:
            //
            LinearLayout rowLayout = new LinearLayout(screen);
            // The row layout gets the block's base ID, which is the ID handleClick sees when the
            // row body is tapped.
            rowLayout.setId(ri);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            //
            // Create the Thumbnail Image:
            //
            imageView = new ImageView(screen);
            imageView.setId(ii);
            // The thumbnail and the delete button both take the list_height dimension as their
            // height.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                  screen.getResources().getDimensionPixelSize(R.dimen.list_height));
            rowLayout.addView(imageView, imageParams);

            //
            // Create the Delete Button:
            //
            deleteButton = new ImageButton(screen);
            deleteButton.setId(bi);
            deleteButton.setImageResource(R.mipmap.ic_action_delete);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                   screen.getResources().getDimensionPixelSize(R.dimen.list_height));
            // The delete button has its own listener, so handleClick receives the ImageButton
            // itself; that is how a delete is told apart from a row tap.
            deleteButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleClick(v); }});
            rowLayout.addView(deleteButton, buttonParams);

            //
            // Create the Title and Detail text parent layout:
            //
            LinearLayout textLinearLayout = new LinearLayout(screen);
            textLinearLayout.setOrientation(LinearLayout.VERTICAL);
            // A weight of 1 lets the text column take the width left over, which pushes the caret
            // column to the end of the row.
            textLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                       LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            rowLayout.addView(textLinearLayout);

            //
            // Create the Title TextView:
            //
            titleTextView = new TextView(screen);
            titleTextView.setId(ti);
            titleTextView.setTypeface(null, Typeface.BOLD);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension(R.dimen.list_text_size));
            LinearLayout.LayoutParams tvp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                              LinearLayout.LayoutParams.WRAP_CONTENT);
            tvp.setMargins(screen.getResources().getDimensionPixelSize(R.dimen.list_x2_margin),
                           screen.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin),
                                                                       0,
                           screen.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin));
            textLinearLayout.addView(titleTextView, tvp);

            //
            // Create the Detail TextView
            //
            detailTextView = new TextView(screen);
            detailTextView.setId(di);
            detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension(R.dimen.list_text_size));
            // The detail line reuses tvp, so it gets the same margins as the title.
            textLinearLayout.addView(detailTextView, tvp);

            //
            // Create the Relative layout holding the ">" caret:
            //
            RelativeLayout relativeLayout = new RelativeLayout(screen);
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                               LinearLayout.LayoutParams.WRAP_CONTENT));
            relativeLayout.setHorizontalGravity(Gravity.END);
            relativeLayout.setVerticalGravity(Gravity.TOP);
            rowLayout.addView(relativeLayout);

            //
            // Create the '>' TextView inside the Relative Layout:
            //
            caretTextView = new TextView(screen);
            caretTextView.setId(ci);
            caretTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getResources().getDimension(R.dimen.list_caret_text_size));
            caretTextView.setTextColor(Color.LTGRAY);
            // The caret text is set only once, here; later calls change only its visibility and
            // enabled state.
            caretTextView.setText(">");
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                               RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.setMargins(screen.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin),
                          screen.getResources().getDimensionPixelSize(R.dimen.list_caret_y_margin),
                          screen.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin),
                          0);
            relativeLayout.addView(caretTextView, rp);

            //
            // Set the click listener for the whole row:
            //
            rowLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleClick(v); }});
            // The new row replaces whatever recycled view was passed in.
            convertView = rowLayout;
        }
        //
        // Enable check.  All items are enabled while editing:
        //
        boolean enabled = editing ? true : mgr.browseItemEnabled(position);
        //
        // Load the thumbnail image:
        //
        if (imageView != null)
        {
            // A row with no thumbnail hides the image view with GONE, so it takes no space. The
            // enabled state is applied only when an image is shown.
            Bitmap thumbnail = mgr.getThumbnailImageAtIndex(position);
            if (thumbnail != null)
            {
                imageView.setImageBitmap(thumbnail);
                imageView.setVisibility(View.VISIBLE);
                imageView.setEnabled(enabled);
            }
            else
                imageView.setVisibility(View.GONE);
        }
        //
        // Show the Delete Button only while editing:
        //
        if (deleteButton != null)
            deleteButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        //
        // Get the title text:
        //
        if (titleTextView != null)
        {
            // The title comes from getItem, which translates the name when the manager requires
            // it. getItem returns null when the manager has no name, so toString throws and the
            // catch leaves the title null, which is then shown as empty text. Before
            // initialisation the loading text is shown and the row is forced enabled.
            String title = null;
            if (mgr.initialised)
                try
                {
                    title = getItem(position).toString();
                } catch (NullPointerException e) { title = null; }
            else
            {
                title = screen.getResources().getString(R.string.loading);
                enabled = true;
            }
            //
            // Set the Title and control:
            //
            if (title == null)
                title = "";
            titleTextView.setText(title);
            titleTextView.setEnabled(enabled);
        }
        //
        // Get the detail text, and potentially translate it:
        if (detailTextView != null)
        {
            // A null detail becomes empty text. A detail that needs translation falls back to the
            // untranslated text when translateString returns null.
            String detail = mgr.getBrowseItemDetail(position);
            if (detail != null && mgr.browseItemDetailMustBeTranslated(position))
            {
                String t = mgr.translateString(detail);
                detail = t != null ? t : detail;
                detailTextView.setText(detail);
            }
            else
            {
                detail = detail != null ? detail : "";
                detailTextView.setText(detail);
            }
            detailTextView.setEnabled(enabled);
        }
        //
        // Set the ">" item control.  This is visible only if the item is not loading
        // and the manager is initialised:
        if (caretTextView != null)
        {
            // The caret is hidden for loading items and for the single loading row shown before
            // initialisation.
            if (mgr.browseItemIsLoading(position) || !mgr.initialised)
                caretTextView.setVisibility(View.GONE);
            else
                caretTextView.setVisibility(View.VISIBLE);
            caretTextView.setEnabled(enabled);
        }
        //
        // Return the Row layout:
        return convertView;
    }

    /**
     * Also serves as the base view ID of the row's ID block; position 4 gives 24.
     */
    @Override
    public long getItemId(int position)
    {
        return position * IDS_PER_ROW;
    }

    /**
     * Returns the item's display name: translated when the manager flags it and translateString
     * gives a result, otherwise the raw name, which may be null.
     */
    @Override
    public Object getItem(int position)
    {
        GizmootMgr mgr = GizmootMgr.getMgr(screen);
        Object object = null;
        String name = mgr.getBrowseItemName(position);
        if (name != null && mgr.browseItemNameMustBeTranslated(position))
        {
            String translated = mgr.translateString(name);
            object = translated != null ? translated : name;
        }
        else
            object = name;
        return object;
    }
}
