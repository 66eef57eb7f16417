/*
 * Builds an expandable settings list entirely in code, with group headers and child rows whose
 * positions are worked out once, at construction, from feature flags on the manager.
 * setGroupAndChildPositions numbers only the enabled groups and rows and leaves the rest at -1, so
 * they never match a position the list asks for. getGroupView and getChildView build each row the
 * first time it is requested, keep it in a field, and refresh it from the manager's current
 * settings on every later request. Switch flips and row taps come back through handleClick, which
 * finds the row by comparing the view with those fields, stores the new setting on the manager,
 * records the group in lastExpandedGroup and may start another screen. showChildAsEnabled bolds or
 * unbolds a dependent row's label to match the switch that controls it.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Position fields start at -1 and child counts at 0 until setGroupAndChildPositions fills them in.
 * A field left at -1 marks an item that is absent under the current flags, and because list
 * positions start at 0 it can never equal one. Every lookup below is a chain of comparisons
 * against these fields rather than a switch statement, because their values are only known at run
 * time.
 */
class SettingsListAdapter extends BaseExpandableListAdapter {

    // positions of groups and children
    protected int CONTROL_GROUP = -1;
    protected int LOOP_CHILD = -1;
    protected int SHUFFLE_CHILD = -1;
    protected int PLAY_QUEUE_CHILD = -1;
    protected int SLIDESHOW_CHILD = -1;
    protected int SLIDESHOW_INT_CHILD = -1;
    protected int CONTROL_VOLUME_CHILD = -1;
    /**
     * Number of rows getChildrenCount reports for the control group; setGroupAndChildPositions
     * always gives the group all six of its children, so this ends up as 6.
     */
    protected int CONTROL_GROUP_NUM_CHILD = 0;

    /**
     * Gets a position only when media sharing or player sharing is enabled; otherwise it and all
     * of its child positions stay at -1.
     */
    protected int SHARE_GROUP = -1;
    protected int SHARE_PHOTOS_CHILD = -1;
    protected int SHARE_MUSIC_CHILD = -1;
    protected int SHARE_FAV_CHILD = -1;
    protected int SHARE_PLAYER_CHILD = -1;
    /**
     * 3 with only media sharing (photos, music, favourites), 1 with only player sharing, and 4
     * with both, the player row coming last.
     */
    protected int SHARE_GROUP_NUM_CHILD = 0;

    protected int APPEARANCE_GROUP = -1;
    protected int SHOW_ARTWORK_CHILD = -1;
    /**
     * Assigned only when ads are enabled; that moves SOUND_EFFECTS_CHILD from 1 to 2 and the
     * group's child count from 2 to 3.
     */
    protected int SHOW_ADS_CHILD = -1;
    protected int SOUND_EFFECTS_CHILD = -1;
    protected int APPEARANCE_GROUP_NUM_CHILD = 0;

    /**
     * Always present, with the remember, always-select and alias switches followed by the row that
     * opens alias editing, so it holds 4 children.
     */
    protected int DEV_GROUP = -1;
    protected int REMEMBER_DEV_CHILD = -1;
    protected int ALWAYS_SELECT_DEV_CHILD = -1;
    protected int DEV_ALIASES_CHILD = -1;
    protected int DEV_ALIASES_SCREEN_CHILD = -1;
    protected int DEV_GROUP_NUM_CHILD = 0;

    /**
     * Present when language or genre filtering is enabled. Each enabled filter adds a switch
     * followed by its settings row, so the group holds 2 or 4 children, and the language pair
     * comes first when both are on.
     */
    protected int FILTERS_GROUP = -1;
    protected int LANG_FILTER_CHILD = -1;
    protected int LANG_SETTINGS_CHILD = -1;
    protected int GENRE_FILTER_CHILD = -1;
    protected int GENRE_SETTINGS_CHILD = -1;
    protected int FILTERS_GROUP_NUM_CHILD = 0;

    /**
     * Each pair (switch plus URL row) needs both of its manager flags, so the group holds 2 or 4
     * children when present.
     */
    protected int EXTRA_GROUP = -1;
    protected int EXTRA_INT_LIST_CHILD = -1;
    protected int EXTRA_INT_LIST_URL_CHILD = -1;
    protected int EXTRA_FEED_CHILD = -1;
    protected int EXTRA_FEED_URL_CHILD = -1;
    protected int EXTRA_GROUP_NUM_CHILD = 0;

    /**
     * Read-only network information rows, all two-line rows without a caret, so none of them
     * reacts to taps.
     */
    protected int IPCONFIG_GROUP = -1;
    protected int DEV_NAME_CHILD = -1;
    protected int SSID_CHILD = -1;
    protected int IP_ADDR_CHILD = -1;
    protected int NETMASK_CHILD = -1;
    protected int MAC_ADDR_CHILD = -1;
    protected int PUB_IP_ADDR_CHILD = -1;
    protected int NETWORK_TYPE_CHILD = -1;
    protected int INT_CON_CHILD = -1;
    protected int DNS_CHILD = -1;
    protected int DNS_PRIMARY_CHILD = -1;
    protected int DNS_SECONDARY_CHILD = -1;
    protected int GATEWAY_CHILD = -1;
    /**
     * 12 when the ipconfig group is enabled, otherwise 0.
     */
    protected int IPCONFIG_GROUP_NUM_CHILD = 0;

    /**
     * Two rows that each open a screen; neither depends on a switch.
     */
    protected int DIAG_GROUP = -1;
    protected int DIAG_SETTINGS_CHILD = -1;
    protected int DIAG_MSG_CHILD = -1;
    protected int DIAG_GROUP_NUM_CHILD = 0;

    /**
     * A single row that starts an email to the feedback address.
     */
    protected int FEEDBACK_GROUP = -1;
    protected int SEND_FEEDBACK_CHILD = -1;
    protected int FEEDBACK_GROUP_NUM_CHILD = 0;

    /**
     * Count of groups that received a position: control, appearance and device are always
     * numbered, and six more depend on flags, so this lies between 3 and 9.
     */
    protected int NR_OF_GROUPS = 0;

    /**
     * Static, so one value is shared by every adapter instance and outlives a single activity.
     * handleClick stores here the group of the row just acted on.
     */
    protected static int lastExpandedGroup = -1;

    /**
     * Lazily built row views, null until getGroupView or getChildView first needs them. For
     * switches the field is the Switch itself and the row handed to the list is its grandparent.
     * For text rows the field is either a one-line label, whose parent is the row, or the value
     * line of a two-line row, whose grandparent is the row.
     */
    private TextView controlTV = null;
    private Switch loopSW = null;
    private Switch shuffleSW = null;
    private Switch playQueueSW = null;
    private Switch slideshowSW = null;
    /**
     * Value line of a two-line row; its parent holds the title at index 0 and the list row is its
     * grandparent.
     */
    private TextView slideshowIntTV = null;
    private Switch controlVolumeSW = null;

    private TextView shareTV = null;
    private Switch sharePhotosSW = null;
    private Switch shareMusicSW = null;
    private Switch shareFavSW = null;
    private Switch sharePlayerSW = null;

    private TextView appearanceTV = null;
    private Switch showArtworkSW = null;
    private Switch showAdsSW = null;
    private Switch soundEffectsSW = null;

    private TextView deviceTV = null;
    private Switch rememberDevSW = null;
    private Switch alwaysSelectDevSW = null;
    private Switch devAliasesSW = null;
    /**
     * One-line label, so the clickable row is its direct parent.
     */
    private TextView devAliasesTV = null;

    private TextView filtersTV = null;
    private Switch langFilterSW = null;
    private TextView langSettingsTV = null;
    private Switch genreFilterSW = null;
    private TextView genreSettingsTV = null;

    private TextView extraTV = null;
    private Switch extraIntListSW = null;
    private TextView extraIntListTV = null;
    private Switch extraFeedSW = null;
    private TextView extraFeedTV = null;

    private TextView devNameTV = null;
    private TextView ssidTV = null;
    private TextView ipAddrTV = null;
    private TextView netmaskTV = null;
    private TextView macAddrTV = null;
    private TextView pubIPAddrTV = null;
    private TextView networkTypeTV = null;
    private TextView intConTV = null;
    private TextView dnsTV = null;
    private TextView dnsPrimaryTV = null;
    private TextView dnsSecondaryTV = null;
    private TextView gatewayTV = null;
    /**
     * Header label of the ipconfig group, built by createGroupTextView, unlike the other fields in
     * this block which are child rows.
     */
    private TextView ipConfigTV = null;

    private TextView diagTV = null;
    private TextView diagSettingsTV = null;
    private TextView diagMsgTV = null;

    private TextView feedbackTV = null;
    private TextView sendFeedbackTV = null;

    /**
     * Used to build every view, read resources and start the screens that rows open, and passed to
     * GizmootMgr.getMgr on each call.
     */
    private Activity activity = null;

    /**
     * Positions are computed only here, because setGroupAndChildPositions is private and not
     * called again. Flags that change later do not reshape the list; a new adapter is needed for
     * that.
     */
    protected SettingsListAdapter(Activity parent) {
        super();
        activity = parent;
        setGroupAndChildPositions();
    }

    /**
     * Receives either a Switch, from the checked-change listener, or a whole row, from the click
     * listener. It compares v against the cached fields in order and acts on the first match, so v
     * matches nothing and nothing happens when it is an unknown view. Switch branches pass the new
     * checked state to the manager. Row branches start a screen only while the controlling setting
     * is on. The setChecked calls in getChildView also land here whenever they change a switch,
     * and then they store the value the manager already holds.
     */
    protected void handleClick(View v) {
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        // View does not override equals, so this is an identity check. A field that is still null
        // never matches, because equals(null) is false.
        if (v.equals(loopSW)) {
            Switch sw = (Switch)v;
            mgr.setLoopOn(sw.isChecked());
            lastExpandedGroup = CONTROL_GROUP;
        } else if (v.equals(shuffleSW)) {
            Switch sw = (Switch)v;
            mgr.setShuffleOn(sw.isChecked());
            lastExpandedGroup = CONTROL_GROUP;
        } else if (v.equals(playQueueSW)) {
            Switch sw = (Switch)v;
            mgr.setPlayQueueOn(sw.isChecked());
            lastExpandedGroup = CONTROL_GROUP;
        } else if (v.equals(slideshowSW)) {
            Switch sw = (Switch)v;
            mgr.setSlideshowOn(sw.isChecked());
            lastExpandedGroup = CONTROL_GROUP;
            // Restyles the interval row at once so its label weight follows the new slideshow
            // state.
            showChildAsEnabled(CONTROL_GROUP, SLIDESHOW_INT_CHILD);
        } else if ((slideshowIntTV != null) && v.equals(slideshowIntTV.getParent().getParent())) {
            // While the slideshow is off the row still takes taps but does nothing. Its
            // normal-weight label is the only sign of that.
            if (mgr.getSlideshowOn() == true) {
                // The value to edit is described on manager fields rather than in the Intent, so
                // these must be set before ValueScreen is started.
                mgr.valueType = GizmootMgr.E_GVT_SLIDESHOW_INTERVAL;
                mgr.valueSelectionType = 0;
                mgr.valueSelectionIndex = 0;
                lastExpandedGroup = CONTROL_GROUP;
                activity.startActivity(new Intent(activity, ValueScreen.class));
            }
        } else if (v.equals(controlVolumeSW)) {
            Switch sw = (Switch)v;
            mgr.setControlVolumeOn(sw.isChecked());
            lastExpandedGroup = CONTROL_GROUP;
        } else if (mgr.mediaSharingEnabled() && v.equals(sharePhotosSW)) {
            Switch sw = (Switch)v;
            mgr.setSharePhotosOn(sw.isChecked());
            lastExpandedGroup = SHARE_GROUP;
        } else if (mgr.mediaSharingEnabled() && v.equals(shareMusicSW)) {
            Switch sw = (Switch)v;
            mgr.setShareMusicOn(sw.isChecked());
            lastExpandedGroup = SHARE_GROUP;
        } else if (mgr.mediaSharingEnabled() && v.equals(shareFavSW)) {
            Switch sw = (Switch)v;
            mgr.setShareFavoritesOn(sw.isChecked());
            lastExpandedGroup = SHARE_GROUP;
        } else if (mgr.playerSharingEnabled() && v.equals(sharePlayerSW)) {
            Switch sw = (Switch)v;
            mgr.setSharePlayerOn(sw.isChecked());
            lastExpandedGroup = SHARE_GROUP;
        } else if (v.equals(showArtworkSW)) {
            Switch sw = (Switch)v;
            mgr.setShowArtworkOn(sw.isChecked());
            lastExpandedGroup = APPEARANCE_GROUP;
        } else if (mgr.adsEnabled() && v.equals(showAdsSW)) {
            Switch sw = (Switch)v;
            boolean bON = sw.isChecked();
            // turning ads off requires a purchase for that
            if (bON == false) {
                bON = true;
                if (mgr.getInAppBilling(activity) != null) {
                    if (mgr.getInAppBilling(activity).havePurchasedHideAds() == true) {
                        bON = false;
                    } else {
                        mgr.getInAppBilling(activity).purchaseHideAds();
                    }
                }
            }
            mgr.setShowAdsOn(bON);
            // Moves the switch back to on when hiding was refused. That change fires the listener
            // again, and handleClick then sees isChecked true and simply stores true once more.
            sw.setChecked(bON);
            lastExpandedGroup = APPEARANCE_GROUP;
        } else if (v.equals(soundEffectsSW)) {
            Switch sw = (Switch)v;
            mgr.setSoundEffectsOn(sw.isChecked());
            lastExpandedGroup = APPEARANCE_GROUP;
        } else if (v.equals(rememberDevSW)) {
            Switch sw = (Switch)v;
            mgr.setRememberDevicesOn(sw.isChecked());
            lastExpandedGroup = DEV_GROUP;
        } else if (v.equals(alwaysSelectDevSW)) {
            Switch sw = (Switch)v;
            mgr.setAlwaysSelectDeviceOn(sw.isChecked());
            lastExpandedGroup = DEV_GROUP;
        } else if (v.equals(devAliasesSW)) {
            Switch sw = (Switch)v;
            mgr.setDevAliasOn(sw.isChecked());
            lastExpandedGroup = DEV_GROUP;
            // Updates the alias-editing row's weight to match the switch just flipped.
            showChildAsEnabled(DEV_GROUP, DEV_ALIASES_SCREEN_CHILD);
        } else if ((devAliasesTV != null) && v.equals(devAliasesTV.getParent())) {
            // The selection type tells SelectDeviceScreen, through the manager, that it is opened
            // for alias editing. The tap is ignored while aliases are off.
            if (mgr.getDevAliasOn() == true) {
                mgr.devSelectionType = GizmootMgr.E_GVST_ALIAS;
                lastExpandedGroup = DEV_GROUP;
                activity.startActivity(new Intent(activity, SelectDeviceScreen.class));
            }
        } else if (v.equals(langFilterSW)) {
            Switch sw = (Switch)v;
            mgr.setLangFilterOn(sw.isChecked());
            lastExpandedGroup = FILTERS_GROUP;
            // The language settings row only opens its screen while this filter is on, so its
            // weight is updated here as a cue.
            showChildAsEnabled(FILTERS_GROUP, LANG_SETTINGS_CHILD);
        } else if ((langSettingsTV != null) && v.equals(langSettingsTV.getParent())) {
            if (mgr.getLangFilterOn() == true) {
                lastExpandedGroup = FILTERS_GROUP;
                activity.startActivity(new Intent(activity, LangSettingsScreen.class));
            }
        } else if (v.equals(genreFilterSW)) {
            Switch sw = (Switch)v;
            mgr.setGenreFilterOn(sw.isChecked());
            lastExpandedGroup = FILTERS_GROUP;
            // Same coupling as the language filter: the genre settings row follows this switch.
            showChildAsEnabled(FILTERS_GROUP, GENRE_SETTINGS_CHILD);
        } else if ((genreSettingsTV != null) && v.equals(genreSettingsTV.getParent())) {
            if (mgr.getGenreFilterOn() == true) {
                lastExpandedGroup = FILTERS_GROUP;
                activity.startActivity(new Intent(activity, GenreSettingsScreen.class));
            }
        } else if (v.equals(extraIntListSW)) {
            Switch sw = (Switch)v;
            mgr.setExtraMediaListOn(sw.isChecked());
            lastExpandedGroup = EXTRA_GROUP;
            showChildAsEnabled(EXTRA_GROUP, EXTRA_INT_LIST_URL_CHILD);
        } else if ((extraIntListTV != null) && v.equals(extraIntListTV.getParent().getParent())) {
            if (mgr.getExtraMediaListOn() == true) {
                lastExpandedGroup = EXTRA_GROUP;
                // Selects the media-list URL as the value ValueScreen edits. The selection type
                // and index are reset to 0 for it, as they are for the slideshow interval.
                mgr.valueType = GizmootMgr.E_GVT_EXTRA_MEDIA_LIST_URL;
                mgr.valueSelectionType = 0;
                mgr.valueSelectionIndex = 0;
                activity.startActivity(new Intent(activity, ValueScreen.class));
            }
        } else if (v.equals(extraFeedSW)) {
            Switch sw = (Switch)v;
            mgr.setExtraFeedOn(sw.isChecked());
            lastExpandedGroup = EXTRA_GROUP;
            showChildAsEnabled(EXTRA_GROUP, EXTRA_FEED_URL_CHILD);
        } else if ((extraFeedTV != null) && v.equals(extraFeedTV.getParent().getParent())) {
            if (mgr.getExtraFeedOn() == true) {
                lastExpandedGroup = EXTRA_GROUP;
                // Same pattern as the media-list URL, with the feed URL as the value to edit.
                mgr.valueType = GizmootMgr.E_GVT_EXTRA_FEED_URL;
                mgr.valueSelectionType = 0;
                mgr.valueSelectionIndex = 0;
                activity.startActivity(new Intent(activity, ValueScreen.class));
            }
        } else if ((diagSettingsTV != null) && v.equals(diagSettingsTV.getParent())) {
            lastExpandedGroup = DIAG_GROUP;
            activity.startActivity(new Intent(activity, DiagSettingsScreen.class));
        } else if ((diagMsgTV != null) && v.equals(diagMsgTV.getParent())) {
            lastExpandedGroup = DIAG_GROUP;
            activity.startActivity(new Intent(activity, DiagMsgScreen.class));
        } else if ((sendFeedbackTV != null) && v.equals(sendFeedbackTV.getParent())) {
            // The manager records a diagnostic entry before the send intent is started.
            mgr.logDiag(GizmootMgr.E_GDT_INFO, "Sending feedback email ...", null);
            // Recipient, subject and body are put on an ACTION_SEND intent, the subject and body
            // taken from string resources. The text/plain type lets any app that accepts
            // plain-text sends handle it.
            Intent ei = new Intent(Intent.ACTION_SEND);
            ei.putExtra(Intent.EXTRA_EMAIL, new String[]{ mgr.feedbackEmail() });
            ei.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.gizmoot_feedback));
            ei.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.what_did_you_like_about_gizmoot));
            ei.setType("text/plain");
            activity.startActivity(ei);
        }
    }

    // builds a labelled switch row; the row is the switch's grandparent
    protected Switch createSwitch(int resId) {
        // Vertical layout: a bold label on top and, beneath it, a RelativeLayout that holds the
        // switch. The outer layout gets AbsListView.LayoutParams because it is the view returned
        // to the list.
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView t = new TextView(activity);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size));
        t.setText(activity.getResources().getString(resId));
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvlp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_child_x_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin), 0, 0);
        ll.addView(t, tvlp);
        RelativeLayout rl = new RelativeLayout(activity);
        rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // End gravity pushes the switch to the trailing edge under the label.
        rl.setHorizontalGravity(Gravity.END);
        ll.addView(rl);
        Switch sw = new Switch(activity);
        RelativeLayout.LayoutParams swlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        swlp.setMargins(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_x_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.list_child_sw_y_margin));
        rl.addView(sw, swlp);
        // Fires for user flips and for programmatic setChecked calls that change the state alike,
        // and sends both to handleClick.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                handleClick(v);
            }
        });
        // return the actual Switch so that we can update (set) its value if we want to
        return sw;
    }

    /**
     * Header row: a horizontal LinearLayout holding one bold label with list-level margins. The
     * label is returned so the caller can keep it in a field and hand its parent to the list. The
     * text is set once and never refreshed.
     */
    protected TextView createGroupTextView(int resId) {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView t = new TextView(activity);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size));
        t.setText(activity.getResources().getString(resId));
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvlp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_x_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.list_y_margin), 0,
                activity.getResources().getDimensionPixelSize(R.dimen.list_y_margin));
        ll.addView(t, tvlp);
        return t;
    }

    /**
     * Builds one of two shapes. With has2Lines it stacks a bold title over an empty value line and
     * returns the value line, so the row is the grandparent and the title is child 0 of the
     * returned view's parent. Without it, a single bold label is returned and the row is its
     * parent. Only with hasCaret does the row get a ">" marker and a click listener, so rows built
     * without a caret ignore taps.
     */
    protected TextView createChildTextView(int resId, boolean has2Lines, boolean hasCaret) {
        TextView r;
        LinearLayout ll1 = new LinearLayout(activity);
        ll1.setOrientation(LinearLayout.HORIZONTAL);
        ll1.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (has2Lines) {
            LinearLayout ll2 = new LinearLayout(activity);
            ll2.setOrientation(LinearLayout.VERTICAL);
            // Weight 1 lets the text column take the spare width, which pushes the caret to the
            // end of the row.
            ll2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ll1.addView(ll2);
            TextView t1 = new TextView(activity);
            t1.setTypeface(null, Typeface.BOLD);
            t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size));
            t1.setText(activity.getResources().getString(resId));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_child_x_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.list_child_y_margin));
            ll2.addView(t1, tlp);
            // second line is empty by default
            TextView t2 = new TextView(activity);
            // The value line is not bold, which sets it apart from the title, and it reuses the
            // title's layout params so both lines get the same margins.
            t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size));
            ll2.addView(t2, tlp);
            r = t2;
        } else {
            TextView t = new TextView(activity);
            t.setTypeface(null, Typeface.BOLD);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_text_size));
            t.setText(activity.getResources().getString(resId));
            // Single-line rows use the y2 margins and weight 1 on the label itself, since there is
            // no inner column.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tlp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_child_x_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.list_child_y2_margin), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.list_child_y2_margin));
            ll1.addView(t, tlp);
            r = t;
        }
        // The caret column is top-aligned, so on two-line rows the marker lines up with the title.
        if (hasCaret) {
            RelativeLayout rl = new RelativeLayout(activity);
            rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rl.setHorizontalGravity(Gravity.END);
            rl.setVerticalGravity(Gravity.TOP);
            ll1.addView(rl);
            TextView caret = new TextView(activity);
            caret.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_caret_text_size));
            caret.setTextColor(Color.LTGRAY);
            caret.setText(">");
            RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.list_caret_y_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.list_caret_x_margin), 0);
            rl.addView(caret, clp);
            // The listener is on the outer row, so handleClick receives the row and not the label.
            // That is why it compares against getParent() or getParent().getParent() depending on
            // the row shape.
            ll1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(v);
                }
            });
        }
        return r;
    }

    /**
     * Ids are not stable: getGroupId and getChildId return 0 for every item.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Fixed at construction by setGroupAndChildPositions.
     */
    @Override
    public int getGroupCount() {
        return NR_OF_GROUPS;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * No data object backs a group; header text comes straight from string resources in
     * getGroupView.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    /**
     * convertView is ignored. Each header is built once, cached, and the same view is returned on
     * every call. A position that matches no group yields null.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = null;
        if (groupPosition == CONTROL_GROUP) {
            if (controlTV == null) {
                controlTV = createGroupTextView(R.string.control);
            }
            v = (View)controlTV.getParent();
        } else if (groupPosition == SHARE_GROUP) {
            if (shareTV == null) {
                shareTV = createGroupTextView(R.string.share);
            }
            v = (View)shareTV.getParent();
        } else if (groupPosition == APPEARANCE_GROUP) {
            if (appearanceTV == null) {
                appearanceTV = createGroupTextView(R.string.appearance);
            }
            v = (View)appearanceTV.getParent();
        } else if (groupPosition == DEV_GROUP) {
            if (deviceTV == null) {
                deviceTV = createGroupTextView(R.string.device);
            }
            v = (View)deviceTV.getParent();
        } else if (groupPosition == FILTERS_GROUP) {
            if (filtersTV == null) {
                filtersTV = createGroupTextView(R.string.filters);
            }
            v = (View)filtersTV.getParent();
        } else if (groupPosition == EXTRA_GROUP) {
            if (extraTV == null) {
                extraTV = createGroupTextView(R.string.extra);
            }
            v = (View)extraTV.getParent();
        } else if (groupPosition == IPCONFIG_GROUP) {
            if (ipConfigTV == null) {
                ipConfigTV = createGroupTextView(R.string.ip_configuration);
            }
            v = (View)ipConfigTV.getParent();
        } else if (groupPosition == DIAG_GROUP) {
            if (diagTV == null) {
                diagTV = createGroupTextView(R.string.diagnostics);
            }
            v = (View)diagTV.getParent();
        } else if (groupPosition == FEEDBACK_GROUP) {
            if (feedbackTV == null) {
                feedbackTV = createGroupTextView(R.string.feedback);
            }
            v = (View)feedbackTV.getParent();
        }
        return v;
    }

    /**
     * Child counts come from the fields set at construction, looked up by matching the group
     * position.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // 1 for any position that matches no group
        int r = 1;
        if (groupPosition == CONTROL_GROUP) {
            r = CONTROL_GROUP_NUM_CHILD;
        } else if (groupPosition == SHARE_GROUP) {
            r = SHARE_GROUP_NUM_CHILD;
        } else if (groupPosition == APPEARANCE_GROUP) {
            r = APPEARANCE_GROUP_NUM_CHILD;
        } else if (groupPosition == DEV_GROUP) {
            r = DEV_GROUP_NUM_CHILD;
        } else if (groupPosition == FILTERS_GROUP) {
            r = FILTERS_GROUP_NUM_CHILD;
        } else if (groupPosition == EXTRA_GROUP) {
            r = EXTRA_GROUP_NUM_CHILD;
        } else if (groupPosition == IPCONFIG_GROUP) {
            r = IPCONFIG_GROUP_NUM_CHILD;
        } else if (groupPosition == DIAG_GROUP) {
            r = DIAG_GROUP_NUM_CHILD;
        } else if (groupPosition == FEEDBACK_GROUP) {
            r = FEEDBACK_GROUP_NUM_CHILD;
        }
        return r;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Returns the display string for rows that show a value and null for every other row. Network
     * values are read from the static GizmootMgr.networkMgr at call time with fallbacks. For
     * example, with no connection the SSID row gives the "none" string and every address row gives
     * "unknown".
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        String r = null;
        if (groupPosition == CONTROL_GROUP) {
            if (childPosition == SLIDESHOW_INT_CHILD) {
                r = mgr.getSlideshowInterval();
            }
        } else if (groupPosition == EXTRA_GROUP) {
            if (childPosition == EXTRA_INT_LIST_URL_CHILD) {
                r = mgr.getExtraMediaListURL();
            } else if (childPosition == EXTRA_FEED_URL_CHILD) {
                r = mgr.getExtraFeedURL();
            }
        } else if (groupPosition == IPCONFIG_GROUP) {
            if (childPosition == DEV_NAME_CHILD) {
                r = Build.MODEL;
            } else if (childPosition == SSID_CHILD) {
                // The SSID is read only while connected. A null SSID, or no connection at all,
                // falls back to "none", whereas the address rows below fall back to "unknown".
                if (GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE) {
                    r = GizmootMgr.networkMgr.SSID;
                }
                if (r == null) {
                    r = activity.getResources().getString(R.string.none);
                }
            } else if (childPosition == IP_ADDR_CHILD) {
                if (GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE) {
                    r = GizmootMgr.networkMgr.IPAddress;
                }
                if (r == null) {
                    r = activity.getResources().getString(R.string.unknown);
                }
            } else if (childPosition == NETMASK_CHILD) {
                if (GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE) {
                    r = GizmootMgr.networkMgr.Netmask;
                }
                if (r == null) {
                    r = activity.getResources().getString(R.string.unknown);
                }
            } else if (childPosition == MAC_ADDR_CHILD) {
                if (GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE) {
                    r = GizmootMgr.networkMgr.MACAddress;
                }
                if (r == null) {
                    r = activity.getResources().getString(R.string.unknown);
                }
            } else if (childPosition == PUB_IP_ADDR_CHILD) {
                if (GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE) {
                    r = GizmootMgr.networkMgr.PublicIPAddress;
                }
                if (r == null) {
                    r = activity.getResources().getString(R.string.unknown);
                }
            } else if (childPosition == NETWORK_TYPE_CHILD) {
                // Only the wifi and wan connection types have their own labels; any other value,
                // including no connection, shows "none".
                if (GizmootMgr.networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WIFI) {
                    r = activity.getResources().getString(R.string.wifi);
                } else if (GizmootMgr.networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WAN) {
                    r = activity.getResources().getString(R.string.wan);
                } else {
                    r = activity.getResources().getString(R.string.none);
                }
            } else if (childPosition == INT_CON_CHILD) {
                // The internet and DNS rows reflect boolean flags on networkMgr and do not check
                // the connection type.
                if (GizmootMgr.networkMgr.internet) {
                    r = activity.getResources().getString(R.string.ok);
                } else {
                    r = activity.getResources().getString(R.string.none);
                }
            } else if (childPosition == DNS_CHILD) {
                if (GizmootMgr.networkMgr.DNS) {
                    r = activity.getResources().getString(R.string.ok);
                } else {
                    r = activity.getResources().getString(R.string.none);
                }
            } else if (childPosition == DNS_PRIMARY_CHILD) {
                if (GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE) {
                    r = GizmootMgr.networkMgr.DNSPrimaryAddress;
                }
                if (r == null) {
                    r = activity.getResources().getString(R.string.unknown);
                }
            } else if (childPosition == DNS_SECONDARY_CHILD) {
                if (GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE) {
                    r = GizmootMgr.networkMgr.DNSSecondaryAddress;
                }
                if (r == null) {
                    r = activity.getResources().getString(R.string.unknown);
                }
            } else if (childPosition == GATEWAY_CHILD) {
                if (GizmootMgr.networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE) {
                    r = GizmootMgr.networkMgr.GatewayAddress;
                }
                if (r == null) {
                    r = activity.getResources().getString(R.string.unknown);
                }
            }
        }
        return r;
    }

    /**
     * convertView is ignored and each row is built once and cached. Every call resyncs the row
     * with the manager: switches are set from the stored setting, value rows refetch their text
     * through getChild, and dependent rows are restyled. The row container is returned, or null
     * when the position matches nothing.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        View v = null;
        if (groupPosition == CONTROL_GROUP) {
            if (childPosition == LOOP_CHILD) {
                if (loopSW == null) {
                    loopSW = createSwitch(R.string.loop);
                }
                // If this changes the switch, the checked-change listener runs handleClick, which
                // writes the same value back and sets lastExpandedGroup.
                loopSW.setChecked(mgr.getLoopOn());
                v = (View)loopSW.getParent().getParent();
            } else if (childPosition == SHUFFLE_CHILD) {
                if (shuffleSW == null) {
                    shuffleSW = createSwitch(R.string.shuffle);
                }
                shuffleSW.setChecked(mgr.getShuffleOn());
                v = (View)shuffleSW.getParent().getParent();
            } else if (childPosition == PLAY_QUEUE_CHILD) {
                if (playQueueSW == null) {
                    playQueueSW = createSwitch(R.string.playqueue);
                }
                playQueueSW.setChecked(mgr.getPlayQueueOn());
                v = (View)playQueueSW.getParent().getParent();
            } else if (childPosition == SLIDESHOW_CHILD) {
                if (slideshowSW == null) {
                    slideshowSW = createSwitch(R.string.slideshow);
                }
                slideshowSW.setChecked(mgr.getSlideshowOn());
                v = (View)slideshowSW.getParent().getParent();
            } else if (childPosition == SLIDESHOW_INT_CHILD) {
                if (slideshowIntTV == null) {
                    slideshowIntTV = createChildTextView(R.string.slideshow_interval, true, true);
                }
                // A null value leaves the previous text in place, which is empty the first time
                // the row is shown.
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    slideshowIntTV.setText(s.toString());
                }
                // Restyling on every bind keeps the weight right even when the slideshow setting
                // changed elsewhere.
                showChildAsEnabled(groupPosition, childPosition);
                v = (View)slideshowIntTV.getParent().getParent();
            } else if (childPosition == CONTROL_VOLUME_CHILD) {
                if (controlVolumeSW == null) {
                    controlVolumeSW = createSwitch(R.string.control_volume);
                }
                controlVolumeSW.setChecked(mgr.getControlVolumeOn());
                v = (View)controlVolumeSW.getParent().getParent();
            }
        } else if (groupPosition == SHARE_GROUP) {
            // The flag checks repeat what the positions already encode, since a disabled child
            // keeps position -1 and cannot match.
            if (mgr.mediaSharingEnabled() && (childPosition == SHARE_PHOTOS_CHILD)) {
                if (sharePhotosSW == null) {
                    sharePhotosSW = createSwitch(R.string.share_photos);
                }
                sharePhotosSW.setChecked(mgr.getSharePhotosOn());
                v = (View)sharePhotosSW.getParent().getParent();
            } else if (mgr.mediaSharingEnabled() && (childPosition == SHARE_MUSIC_CHILD)) {
                if (shareMusicSW == null) {
                    shareMusicSW = createSwitch(R.string.share_music);
                }
                shareMusicSW.setChecked(mgr.getShareMusicOn());
                v = (View)shareMusicSW.getParent().getParent();
            } else if (mgr.mediaSharingEnabled() && (childPosition == SHARE_FAV_CHILD)) {
                if (shareFavSW == null) {
                    shareFavSW = createSwitch(R.string.share_favorites);
                }
                shareFavSW.setChecked(mgr.getShareFavoritesOn());
                v = (View)shareFavSW.getParent().getParent();
            } else if (mgr.playerSharingEnabled() && (childPosition == SHARE_PLAYER_CHILD)) {
                if (sharePlayerSW == null) {
                    sharePlayerSW = createSwitch(R.string.share_player);
                }
                sharePlayerSW.setChecked(mgr.getSharePlayerOn());
                v = (View)sharePlayerSW.getParent().getParent();
            }
        } else if (groupPosition == APPEARANCE_GROUP) {
            if (childPosition == SHOW_ARTWORK_CHILD) {
                if (showArtworkSW == null) {
                    showArtworkSW = createSwitch(R.string.show_artwork);
                }
                showArtworkSW.setChecked(mgr.getShowArtworkOn());
                v = (View)showArtworkSW.getParent().getParent();
            } else if (mgr.adsEnabled() && (childPosition == SHOW_ADS_CHILD)) {
                if (showAdsSW == null) {
                    showAdsSW = createSwitch(R.string.show_ads);
                }
                showAdsSW.setChecked(mgr.getShowAdsOn());
                v = (View)showAdsSW.getParent().getParent();
            } else if (childPosition == SOUND_EFFECTS_CHILD) {
                if (soundEffectsSW == null) {
                    soundEffectsSW = createSwitch(R.string.sound_effects);
                }
                soundEffectsSW.setChecked(mgr.getSoundEffectsOn());
                v = (View)soundEffectsSW.getParent().getParent();
            }
        } else if (groupPosition == DEV_GROUP) {
            if (childPosition == REMEMBER_DEV_CHILD) {
                if (rememberDevSW == null) {
                    rememberDevSW = createSwitch(R.string.remember_devices);
                }
                rememberDevSW.setChecked(mgr.getRememberDevicesOn());
                v = (View)rememberDevSW.getParent().getParent();
            } else if (childPosition == ALWAYS_SELECT_DEV_CHILD) {
                if (alwaysSelectDevSW == null) {
                    alwaysSelectDevSW = createSwitch(R.string.always_select_dev);
                }
                alwaysSelectDevSW.setChecked(mgr.getAlwaysSelectDeviceOn());
                v = (View)alwaysSelectDevSW.getParent().getParent();
            } else if (childPosition == DEV_ALIASES_CHILD) {
                if (devAliasesSW == null) {
                    devAliasesSW = createSwitch(R.string.dev_aliases);
                }
                devAliasesSW.setChecked(mgr.getDevAliasOn());
                v = (View)devAliasesSW.getParent().getParent();
            } else if (childPosition == DEV_ALIASES_SCREEN_CHILD) {
                if (devAliasesTV == null) {
                    devAliasesTV = createChildTextView(R.string.dev_aliases, false, true);
                }
                // The alias-editing row has no value line; only its label weight changes with the
                // alias switch.
                showChildAsEnabled(groupPosition, childPosition);
                v = (View)devAliasesTV.getParent();
            }
        } else if (groupPosition == FILTERS_GROUP) {
            if (childPosition == LANG_FILTER_CHILD) {
                if (langFilterSW == null) {
                    langFilterSW = createSwitch(R.string.language_filter);
                }
                langFilterSW.setChecked(mgr.getLangFilterOn());
                v = (View)langFilterSW.getParent().getParent();
            } else if (childPosition == LANG_SETTINGS_CHILD) {
                if (langSettingsTV == null) {
                    langSettingsTV = createChildTextView(R.string.language_settings, false, true);
                }
                showChildAsEnabled(groupPosition, childPosition);
                v = (View)langSettingsTV.getParent();
            } else if (childPosition == GENRE_FILTER_CHILD) {
                if (genreFilterSW == null) {
                    genreFilterSW = createSwitch(R.string.genre_filter);
                }
                genreFilterSW.setChecked(mgr.getGenreFilterOn());
                v = (View)genreFilterSW.getParent().getParent();
            } else if (childPosition == GENRE_SETTINGS_CHILD) {
                if (genreSettingsTV == null) {
                    genreSettingsTV = createChildTextView(R.string.genre_settings, false, true);
                }
                showChildAsEnabled(groupPosition, childPosition);
                v = (View)genreSettingsTV.getParent();
            }
        } else if (groupPosition == EXTRA_GROUP) {
            if (childPosition == EXTRA_INT_LIST_CHILD) {
                if (extraIntListSW == null) {
                    extraIntListSW = createSwitch(R.string.extra_internet_list);
                }
                extraIntListSW.setChecked(mgr.getExtraMediaListOn());
                v = (View)extraIntListSW.getParent().getParent();
            } else if (childPosition == EXTRA_INT_LIST_URL_CHILD) {
                if (extraIntListTV == null) {
                    extraIntListTV = createChildTextView(R.string.extra_internet_list_url, true, true);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    extraIntListTV.setText(s.toString());
                }
                showChildAsEnabled(groupPosition, childPosition);
                v = (View)extraIntListTV.getParent().getParent();
            } else if (childPosition == EXTRA_FEED_CHILD) {
                if (extraFeedSW == null) {
                    extraFeedSW = createSwitch(R.string.extra_feed);
                }
                extraFeedSW.setChecked(mgr.getExtraFeedOn());
                v = (View)extraFeedSW.getParent().getParent();
            } else if (childPosition == EXTRA_FEED_URL_CHILD) {
                if (extraFeedTV == null) {
                    extraFeedTV = createChildTextView(R.string.extra_feed_url, true, true);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    extraFeedTV.setText(s.toString());
                }
                showChildAsEnabled(groupPosition, childPosition);
                v = (View)extraFeedTV.getParent().getParent();
            }
        } else if (groupPosition == IPCONFIG_GROUP) {
            // These rows have no caret and no click listener. Rebuilding their text on each bind
            // makes them show the network state as it is when the group is drawn.
            if (childPosition == DEV_NAME_CHILD) {
                if (devNameTV == null) {
                    devNameTV = createChildTextView(R.string.name, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    devNameTV.setText(s.toString());
                }
                v = (View)devNameTV.getParent().getParent();
            } else if (childPosition == SSID_CHILD) {
                if (ssidTV == null) {
                    ssidTV = createChildTextView(R.string.ssid, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    ssidTV.setText(s.toString());
                }
                v = (View)ssidTV.getParent().getParent();
            } else if (childPosition == IP_ADDR_CHILD) {
                if (ipAddrTV == null) {
                    ipAddrTV = createChildTextView(R.string.ip_address, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    ipAddrTV.setText(s.toString());
                }
                v = (View)ipAddrTV.getParent().getParent();
            } else if (childPosition == NETMASK_CHILD) {
                if (netmaskTV == null) {
                    netmaskTV = createChildTextView(R.string.netmask, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    netmaskTV.setText(s.toString());
                }
                v = (View)netmaskTV.getParent().getParent();
            } else if (childPosition == MAC_ADDR_CHILD) {
                if (macAddrTV == null) {
                    macAddrTV = createChildTextView(R.string.mac_address, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    macAddrTV.setText(s.toString());
                }
                v = (View)macAddrTV.getParent().getParent();
            } else if (childPosition == PUB_IP_ADDR_CHILD) {
                if (pubIPAddrTV == null) {
                    pubIPAddrTV = createChildTextView(R.string.public_ip_address, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    pubIPAddrTV.setText(s.toString());
                }
                v = (View)pubIPAddrTV.getParent().getParent();
            } else if (childPosition == NETWORK_TYPE_CHILD) {
                if (networkTypeTV == null) {
                    networkTypeTV = createChildTextView(R.string.network_type, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    networkTypeTV.setText(s.toString());
                }
                v = (View)networkTypeTV.getParent().getParent();
            } else if (childPosition == INT_CON_CHILD) {
                if (intConTV == null) {
                    intConTV = createChildTextView(R.string.internet_connection, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    intConTV.setText(s.toString());
                }
                v = (View)intConTV.getParent().getParent();
            } else if (childPosition == DNS_CHILD) {
                if (dnsTV == null) {
                    dnsTV = createChildTextView(R.string.dns, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    dnsTV.setText(s.toString());
                }
                v = (View)dnsTV.getParent().getParent();
            } else if (childPosition == DNS_PRIMARY_CHILD) {
                if (dnsPrimaryTV == null) {
                    dnsPrimaryTV = createChildTextView(R.string.dns_primary, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    dnsPrimaryTV.setText(s.toString());
                }
                v = (View)dnsPrimaryTV.getParent().getParent();
            } else if (childPosition == DNS_SECONDARY_CHILD) {
                if (dnsSecondaryTV == null) {
                    dnsSecondaryTV = createChildTextView(R.string.dns_secondary, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    dnsSecondaryTV.setText(s.toString());
                }
                v = (View)dnsSecondaryTV.getParent().getParent();
            } else if (childPosition == GATEWAY_CHILD) {
                if (gatewayTV == null) {
                    gatewayTV = createChildTextView(R.string.gateway, true, false);
                }
                Object s = getChild(groupPosition, childPosition);
                if (s != null) {
                    gatewayTV.setText(s.toString());
                }
                v = (View)gatewayTV.getParent().getParent();
            }
        } else if (groupPosition == DIAG_GROUP) {
            // Diagnostics rows are not passed through showChildAsEnabled, so their labels stay
            // bold.
            if (childPosition == DIAG_SETTINGS_CHILD) {
                if (diagSettingsTV == null) {
                    diagSettingsTV = createChildTextView(R.string.diagnostics_settings, false, true);
                }
                v = (View)diagSettingsTV.getParent();
            } else if (childPosition == DIAG_MSG_CHILD) {
                if (diagMsgTV == null) {
                    diagMsgTV = createChildTextView(R.string.diagnostics_messages, false, true);
                }
                v = (View)diagMsgTV.getParent();
            }
        } else if (groupPosition == FEEDBACK_GROUP) {
            if (childPosition == SEND_FEEDBACK_CHILD) {
                if (sendFeedbackTV == null) {
                    sendFeedbackTV = createChildTextView(R.string.send_feedback, false, true);
                }
                v = (View)sendFeedbackTV.getParent();
            }
        }
        return v;
    }

    /**
     * True only for the caret rows, the ones that open screens or send feedback, even while a
     * dependent row is shown in normal weight and handleClick would ignore it. Switch rows and
     * ipconfig rows report false.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        GizmootMgr.getMgr(activity);
        boolean r = false;
        if (groupPosition == CONTROL_GROUP) {
            if (childPosition == SLIDESHOW_INT_CHILD) {
                r = true;
            }
        } else if (groupPosition == DEV_GROUP) {
            if (childPosition == DEV_ALIASES_SCREEN_CHILD) {
                r = true;
            }
        } else if (groupPosition == FILTERS_GROUP) {
            if (childPosition == LANG_SETTINGS_CHILD) {
                r = true;
            } else if (childPosition == GENRE_SETTINGS_CHILD) {
                r = true;
            }
        } else if (groupPosition == EXTRA_GROUP) {
            if (childPosition == EXTRA_INT_LIST_URL_CHILD) {
                r = true;
            } else if (childPosition == EXTRA_FEED_URL_CHILD) {
                r = true;
            }
        } else if (groupPosition == DIAG_GROUP) {
            if (childPosition == DIAG_SETTINGS_CHILD) {
                r = true;
            } else if (childPosition == DIAG_MSG_CHILD) {
                r = true;
            }
        } else if (groupPosition == FEEDBACK_GROUP) {
            if (childPosition == SEND_FEEDBACK_CHILD) {
                r = true;
            }
        }
        return r;
    }

    /**
     * Picks the label to restyle: for two-line rows the title at index 0 of the value line's
     * parent, for one-line rows the label itself. The label is bold when the controlling setting
     * is on and normal when it is off. Nothing happens if the row has not been built yet or the
     * position is not a dependent row. Example: with the slideshow off, the slideshow interval
     * title turns normal weight.
     */
    private void showChildAsEnabled(int groupPosition, int childPosition) {
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        View v = null;
        boolean enabled = false;
        if (groupPosition == CONTROL_GROUP) {
            if ((childPosition == SLIDESHOW_INT_CHILD) && (slideshowIntTV != null)) {
                v = ((ViewGroup)slideshowIntTV.getParent()).getChildAt(0);
                enabled = mgr.getSlideshowOn();
            }
        } else if (groupPosition == DEV_GROUP) {
            if ((childPosition == DEV_ALIASES_SCREEN_CHILD) && (devAliasesTV != null)) {
                v = devAliasesTV;
                enabled = mgr.getDevAliasOn();
            }
        } else if (groupPosition == FILTERS_GROUP) {
            if (childPosition == LANG_SETTINGS_CHILD) {
                if (langSettingsTV != null) {
                    v = langSettingsTV;
                    enabled = mgr.getLangFilterOn();
                }
            } else if ((childPosition == GENRE_SETTINGS_CHILD) && (genreSettingsTV != null)) {
                v = genreSettingsTV;
                enabled = mgr.getGenreFilterOn();
            }
        } else if (groupPosition == EXTRA_GROUP) {
            if (childPosition == EXTRA_INT_LIST_URL_CHILD) {
                if (extraIntListTV != null) {
                    v = ((ViewGroup)extraIntListTV.getParent()).getChildAt(0);
                    enabled = mgr.getExtraMediaListOn();
                }
            } else if ((childPosition == EXTRA_FEED_URL_CHILD) && (extraFeedTV != null)) {
                v = ((ViewGroup)extraFeedTV.getParent()).getChildAt(0);
                enabled = mgr.getExtraFeedOn();
            }
        }
        // instanceof is false for null, so it already covers the null check.
        if ((v != null) && (v instanceof TextView)) {
            ((TextView)v).setTypeface(null, enabled ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Numbers groups in a fixed order and counts children within each group, skipping disabled
     * ones. Example: sharing off, ads on, language filtering only, no extras, ipconfig off,
     * diagnostics and feedback on. That gives control 0, appearance 1 (artwork 0, ads 1, sound 2),
     * device 2, filters 3 (language 0, language settings 1), diagnostics 4 and feedback 5, so
     * NR_OF_GROUPS is 6.
     */
    private void setGroupAndChildPositions() {
        GizmootMgr mgr = GizmootMgr.getMgr(activity);
        int n = 0;
        // c restarts at 0 for each group. Post-increment gives each child the current count and
        // leaves c equal to the number of children assigned.
        int c;
        CONTROL_GROUP = n;
        c = 0;
        LOOP_CHILD = c++;
        SHUFFLE_CHILD = c++;
        PLAY_QUEUE_CHILD = c++;
        SLIDESHOW_CHILD = c++;
        SLIDESHOW_INT_CHILD = c++;
        CONTROL_VOLUME_CHILD = c++;
        CONTROL_GROUP_NUM_CHILD = c;
        n++;
        // The group exists if either sharing flag is on, and each flag then contributes its own
        // rows.
        if (mgr.mediaSharingEnabled() || mgr.playerSharingEnabled()) {
            SHARE_GROUP = n;
            c = 0;
            if (mgr.mediaSharingEnabled()) {
                SHARE_PHOTOS_CHILD = c++;
                SHARE_MUSIC_CHILD = c++;
                SHARE_FAV_CHILD = c++;
            }
            if (mgr.playerSharingEnabled()) {
                SHARE_PLAYER_CHILD = c++;
            }
            SHARE_GROUP_NUM_CHILD = c;
            n++;
        }
        APPEARANCE_GROUP = n;
        c = 0;
        SHOW_ARTWORK_CHILD = c++;
        if (mgr.adsEnabled()) {
            SHOW_ADS_CHILD = c++;
        }
        SOUND_EFFECTS_CHILD = c++;
        APPEARANCE_GROUP_NUM_CHILD = c;
        n++;
        DEV_GROUP = n;
        c = 0;
        REMEMBER_DEV_CHILD = c++;
        ALWAYS_SELECT_DEV_CHILD = c++;
        DEV_ALIASES_CHILD = c++;
        DEV_ALIASES_SCREEN_CHILD = c++;
        DEV_GROUP_NUM_CHILD = c;
        n++;
        if (mgr.langFilteringEnabled() || mgr.genreFilteringEnabled()) {
            FILTERS_GROUP = n;
            c = 0;
            if (mgr.langFilteringEnabled()) {
                LANG_FILTER_CHILD = c++;
                LANG_SETTINGS_CHILD = c++;
            }
            if (mgr.genreFilteringEnabled()) {
                GENRE_FILTER_CHILD = c++;
                GENRE_SETTINGS_CHILD = c++;
            }
            FILTERS_GROUP_NUM_CHILD = c;
            n++;
        }
        // Each extra pair needs both its base feature and its extra flag; the group exists if at
        // least one pair qualifies.
        if (((mgr.internetMediaListEnabled() && mgr.extraInternetMediaListEnabled())) ||
                ((mgr.feedEnabled() && mgr.extraFeedEnabled()))) {
            EXTRA_GROUP = n;
            c = 0;
            if (mgr.internetMediaListEnabled() && mgr.extraInternetMediaListEnabled()) {
                EXTRA_INT_LIST_CHILD = c++;
                EXTRA_INT_LIST_URL_CHILD = c++;
            }
            if (mgr.feedEnabled() && mgr.extraFeedEnabled()) {
                EXTRA_FEED_CHILD = c++;
                EXTRA_FEED_URL_CHILD = c++;
            }
            EXTRA_GROUP_NUM_CHILD = c;
            n++;
        }
        if (mgr.ipconfigEnabled()) {
            IPCONFIG_GROUP = n;
            c = 0;
            DEV_NAME_CHILD = c++;
            SSID_CHILD = c++;
            IP_ADDR_CHILD = c++;
            NETMASK_CHILD = c++;
            MAC_ADDR_CHILD = c++;
            PUB_IP_ADDR_CHILD = c++;
            NETWORK_TYPE_CHILD = c++;
            INT_CON_CHILD = c++;
            DNS_CHILD = c++;
            DNS_PRIMARY_CHILD = c++;
            DNS_SECONDARY_CHILD = c++;
            GATEWAY_CHILD = c++;
            IPCONFIG_GROUP_NUM_CHILD = c;
            n++;
        }
        if (mgr.diagEnabled()) {
            DIAG_GROUP = n;
            c = 0;
            DIAG_SETTINGS_CHILD = c++;
            DIAG_MSG_CHILD = c++;
            DIAG_GROUP_NUM_CHILD = c;
            n++;
        }
        if (mgr.feedbackEnabled()) {
            FEEDBACK_GROUP = n;
            c = 0;
            SEND_FEEDBACK_CHILD = c++;
            FEEDBACK_GROUP_NUM_CHILD = c;
            n++;
        }
        // n has been incremented once for each group that received a position, so it is the group
        // count.
        NR_OF_GROUPS = n;
    }

}
