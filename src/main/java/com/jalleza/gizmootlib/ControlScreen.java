/*
 * Builds and runs the playback control screen for the currently selected player: cover art or
 * video, a web page area, position and volume sliders, a text area, a transport toolbar and an
 * optional ad banner, all laid out by hand in createScreen. The GizmootMgr singleton drives it by
 * registering this activity as its control and ad delegate in onStart, then calling
 * setPositionDuration, setVolume, setOps, setArtwork, setText, setWebPage and the video methods to
 * update the views, while button and slider actions go back through controlDoOperation. The
 * mgr.controlShowingAd flag and the landscapeVideoOnly field are shared modes that make most of
 * those callbacks hide their views instead of updating them. Local video is tied to the
 * SurfaceView's lifecycle and to onStart/onStop through resumeVideoPlayback and
 * suspendVideoPlayback.
 */
package com.jalleza.gizmootlib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ControlScreen extends GizmootScreen implements SurfaceHolder.Callback, GizmootControlDelegate, GizmootAdDelegate 
{
	/**
	 * Root vertical layout holding every view; the web page is removed from and re-added to it by
	 * createWebPage.
	 */
	private LinearLayout		ll = null;

	// Control view components ...
	private ProgressBar			activityIndicator = null;
	/**
	 * Shows the current position as HH:MM:SS; filled in by setPositionDuration.
	 */
	private TextView			positionLabel = null;
	private TextView			durationLabel = null;
	/**
	 * Range 0 to 100, a percentage of the track duration; releasing the thumb sends that
	 * percentage with operation 32.
	 */
	private SeekBar				positionSlider;
	private SeekBar				volumeSlider = null;
	/**
	 * Cover art; tapping it opens the manager's ad URL, if there is one, as a full-screen ad page.
	 */
	private ImageView			imageArea = null;
	private SurfaceView			videoArea = null;
	/**
	 * Cached video surface, set from surfaceCreated or the first getVideoSurface call and cleared
	 * in surfaceDestroyed.
	 */
	private Surface				videoSurface = null;
	private SurfaceHolder		surfaceHolder = null;
	/**
	 * Zero means not yet measured; setVideoSize latches the video view's size here the first time
	 * it is non-zero and uses it as the box every video is fitted into.
	 */
	private int					videoMaxWidth = 0;
	private int					videoMaxHeight = 0;
	private ControlScreenWebView webPage = null;
	private ScrollView			textAreaScrollView = null;
	private TextView			textArea = null;
	private ImageButton			previousButton = null;
	private ImageButton			stopButton = null;
	private ImageButton			playPauseButton = null;
	/**
	 * Last playing state from setOps; decides whether the play/pause button sends pause (2) or
	 * play (1).
	 */
	private Boolean				isPlaying = false;
	private ImageButton			nextButton = null;
	/**
	 * Only created when favorites are enabled, so it stays null otherwise and every use checks for
	 * that.
	 */
	private ImageButton			favButton = null;
	private ImageButton			muteButton = null;
	private LinearLayout		toolbar = null;
	/**
	 * Only created when ads are enabled, so every use is guarded by mgr.adsEnabled() and relies on
	 * that answer not changing while the screen exists.
	 */
	private ImageView			adBannerImageArea = null;

	/**
	 * Null means no control system is selected; updateScreen then hides the media controls and
	 * shows the app name text.
	 */
	private String				systemName = null;
	private boolean				systemIsLocal = false;
	/**
	 * URL of the artwork last shown, so setArtwork can skip reloading when the same URL arrives
	 * again; cleared in onStart.
	 */
	private String				artworkURL = null;
	/**
	 * URL of the web page last loaded, so showWebPage only calls loadUrl for a new URL; cleared in
	 * onStart.
	 */
	private String				htmlURL = null;
    /**
     * Set to 3 when the user releases either slider; each setPositionDuration or setVolume call
     * decrements it, and while it is non-zero those calls leave the slider thumbs alone so a
     * status update arriving before the change takes effect does not snap the thumb back.
     */
    private int					sliderIgnoreUpdateCount = 0;
    /**
     * True while a short, rotated video view owns the screen; setPositionDuration, setText,
     * setVolume and setOps then hide their views rather than showing them.
     */
    private boolean				landscapeVideoOnly = false;           
    

	/**
	 * Builds the views before anything else touches them, then adds a hidden indeterminate spinner
	 * as the action bar's custom view for setBusyState to toggle.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "ControlScreen.onCreate()", null);

		// Do create stuff ...
		createScreen();
		// Read after createScreen; onStart reads it again because the selected system can change
		// while the screen is stopped.
		systemIsLocal = mgr.currentlySelectedControlSystemIsLocal();
		
		// Add "busy activity" indicator in action bar ...
		activityIndicator = new ProgressBar(this);
		activityIndicator.setVisibility(View.GONE);
		activityIndicator.setIndeterminate(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(activityIndicator);
	}

	
	@Override
	protected void onDestroy() 
	{
		GizmootMgr.getMgr(this).logDiag(GizmootMgr.E_GDT_INFO, "ControlScreen.onDestroy()", null);
		super.onDestroy();
	}
	
	
	/**
	 * Registers this screen as the manager's control and ad delegate, starts status polling,
	 * refreshes the title and views, reconnects any local video and keeps the screen awake; onStop
	 * undoes each of these.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "ControlScreen.onStart()", null);

		mgr.controlDelegate = this;
		mgr.adDelegate = this;
		
		// Make the association between the local context (activity) and the Gizmoot manager
		// class, so that alerts can be displayed, etc.
		mgr.activityNotification(this, GizmootMgr.CONTROL_SCREEN_ID, true);
		
		// Find out what the current control player is called
		mgr.pollDeviceStatus(true);
		// The same 2 is passed as the device selection type in onOptionsItemSelected and in
		// activityNotification; a name flagged by the manager is run through its translation
		// first.
		String systemName = mgr.getDeviceName(GizmootMgr.E_GVST_CONTROLLABLE, -1);
		if (mgr.deviceNameMustBeTranslated(2, -1))
			systemName = mgr.translateString(systemName);
		// Passes the old systemIsLocal value; the next statement then replaces it with the
		// manager's current answer.
		setSystemName(systemName, systemIsLocal);

		// Make sure we're still using the local player, if it
		// was selected earlier
		systemIsLocal = mgr.currentlySelectedControlSystemIsLocal();
		
		// Reset web page switch and any active cover art HTML
		mgr.controlShowingAd = false;
		// Clearing both cached URLs makes the next setArtwork and showWebPage calls load their
		// content again rather than being skipped as unchanged.
		artworkURL = null;
		htmlURL = null;
		
		// Update slider, labels, etc
		updateScreen();

		// Let local player know where to put video, if there's a current local video
		resumeVideoPlayback();
		
    	// Tell the manager the size of the Ad banner
		if (mgr.adsEnabled())
			mgr.setAdBannerSize(adBannerImageArea.getWidth(), adBannerImageArea.getHeight());

		// Ensure screen stays on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	
	/**
	 * Reverses onStart: stops polling, detaches from the manager's alerts, suspends local video
	 * and lets the screen sleep before handing back to the superclass.
	 */
	@Override
	protected void onStop() 
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		mgr.logDiag(GizmootMgr.E_GDT_INFO, "ControlScreen.onStop()", null);

		// Tell manager to stop asking for control status updates etc
		mgr.pollDeviceStatus(false);
		mgr.setValue(GizmootMgr.E_GVT_SAVE_VALUES, null, 0, 0, 0);
		
		// Tell manager we aren't visible any more, so things like alerts can be
		// turned off
		mgr.activityNotification(this, GizmootMgr.CONTROL_SCREEN_ID, false);
		
		// Suspend any local video playback
		suspendVideoPlayback();
		
		// Allow screen to go to sleep now
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onStop();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_control_screen, menu);
		return super.onCreateOptionsMenu(menu);
	}
	

	/**
	 * Returns true for the four app items; any other item, including the action bar's up arrow, is
	 * passed to the superclass and its result returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean doMenuAction = true;
		GizmootMgr mgr = GizmootMgr.getMgr(this);

        int id = item.getItemId();
        if (id == R.id.select_device)
        {
        	// Allow "select device" only if there are devices to select from
        	mgr.logDiag(GizmootMgr.E_GDT_INFO, "Select Device button hit", null);
        	int selType = GizmootMgr.E_GVST_CONTROLLABLE;
        	// With no devices to choose from an alert is shown instead of opening the selection
        	// screen; the selection type is stored on the manager for SelectDeviceScreen to read.
        	if (mgr.getNumberOfDevices(selType) > 0)
        	{
    			mgr.devSelectionType = selType;
				startActivity(new Intent(this, SelectDeviceScreen.class));
        	}
        	else
	        	mgr.displayAlertMsg(R.string.only_one_player_available);
        }
    	else if (id == R.id.browse)
        {
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Browse button hit", null);
			startActivity(new Intent(this, BrowseScreen.class));
			// Browse and Settings replace this screen rather than stacking on top of it.
			finish();
        }
        else if (id == R.id.settings)
        {
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Settings button hit", null);
			startActivity(new Intent(this, SettingsScreen.class));
			finish();
        }
        else if (id == R.id.exit)
        {
			exitApp("Exit");
        }
        else 
        {
            // Not one of our menu items - may be the home button in the action bar
        	if (id == android.R.id.home) 
        	{
        		mgr.logDiag(GizmootMgr.E_GDT_INFO, "Exited web page", null);
        		mgr.controlShowingAd = false;
    			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    			resumeVideoPlayback();
            }
        	doMenuAction = super.onOptionsItemSelected(item);
        }
        
        return doMenuAction;
	}

	
	/**
	 * Handles home and back itself and returns true for them; every other key goes to the
	 * superclass.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = true;
		
        switch (keyCode)
        {
        	case KeyEvent.KEYCODE_HOME:
       			exitApp("Home");
       			break;
       			
        	case KeyEvent.KEYCODE_BACK:
   				GizmootMgr.getMgr(this).logDiag(GizmootMgr.E_GDT_INFO, "Back button hit", null);
        		finish();
	     		break;
	     		
        	default:
				consumed = super.onKeyDown(keyCode, event);
        		break;
        }
        
        return consumed;
	}

	
	/**
	 * Closes this screen, then tells the manager to stop its work and release in-app billing.
	 */
	private void exitApp(String buttonName)
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);

		mgr.logDiag(GizmootMgr.E_GDT_INFO, "" + buttonName + " button hit", null);
		finish();
		mgr.stopAdmin(true);
		mgr.releaseInAppBilling();
	}

	
	/**
	 * When no system is selected, hides all media controls and shows either the ad web page alone
	 * or the app name text with the toolbar; with a system it only sets the title, since the
	 * status callbacks manage the rest. In both cases it refreshes the ad banner's visibility and
	 * image.
	 */
	protected void updateScreen()
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);

		if (systemName == null)
		{
			setTitle(R.string.control);
	        positionSlider.setVisibility(View.GONE);
	        positionLabel.setVisibility(View.GONE);
	        durationLabel.setVisibility(View.GONE);
	        volumeSlider.setVisibility(View.GONE);
	        imageArea.setVisibility(View.GONE);
	        videoArea.setVisibility(View.GONE);
	        if (mgr.controlShowingAd)
	        {
		        webPage.setVisibility(View.VISIBLE);
		        textAreaScrollView.setVisibility(View.GONE);
		        toolbar.setVisibility(View.GONE);
	        }
	        else
	        {
		        webPage.setVisibility(View.GONE);
	        	setBlankText();
		        textAreaScrollView.setVisibility(View.VISIBLE);
		        toolbar.setVisibility(View.VISIBLE);
	        }
		}
		else
			setTitle(systemName);
		
		if (mgr.adsEnabled())
		{
			if (mgr.getShowAdsOn())
			{
				adBannerImageArea.setVisibility(View.VISIBLE);
				// The banner keeps its previous image if the manager has none yet.
				if (mgr.adBannerImage != null)
					adBannerImageArea.setImageBitmap(mgr.adBannerImage);
			}
			else
				adBannerImageArea.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Only acts for a local player that is currently playing video; the player reattaches its
	 * output and the video view is made visible.
	 */
	protected void resumeVideoPlayback()
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);

		// Let local player know where to put video, if there's a current local video
		if (systemIsLocal && GizmootMgr.localMediaPlayer != null && GizmootMgr.localMediaPlayer.playingVideo())
		{
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Resuming video playback ...", null);
			GizmootMgr.localMediaPlayer.resumeVideoPlayback();
			if (videoArea.getVisibility() != View.VISIBLE)
				videoArea.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Same conditions as resumeVideoPlayback; cleanup(false) releases the local player's video
	 * while this screen is hidden.
	 */
	protected void suspendVideoPlayback()
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);

		// Suspend any local video playback
		if (systemIsLocal && GizmootMgr.localMediaPlayer != null && GizmootMgr.localMediaPlayer.playingVideo())
		{
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Suspending video playback ...", null);
			GizmootMgr.localMediaPlayer.cleanup(false);
		}
	}

	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	
	/**
	 * Hands the new surface to the local player only when it is waiting for one; otherwise the
	 * surface is left unused and videoSurface is not set here.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);

        // If it's a local player and the media player is waiting for the surface, tell
    	// media player the surface is available
        if (systemIsLocal && GizmootMgr.localMediaPlayer != null && GizmootMgr.localMediaPlayer.waitingForVideoSurface())
        {
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Control screen surface has been created ...", null);
    		showVideo(true);
        	videoSurface = holder.getSurface();
        	surfaceHolder = holder;
        	GizmootMgr.localMediaPlayer.setVideoSurface(videoSurface, holder);
        }
	}


	/**
	 * Unlike surfaceCreated this does not check systemIsLocal, so any local player still playing
	 * video is cleaned up once its surface is gone.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);

		// Release the local player's video, since its surface is gone
		if (GizmootMgr.localMediaPlayer != null && GizmootMgr.localMediaPlayer.playingVideo())
		{
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Control screen surface has been destroyed ...", null);
			GizmootMgr.localMediaPlayer.cleanup(false);
        	videoSurface = null;
        	surfaceHolder = null;
		}
	}

	
	/**
	 * Fills the text area with the app name, for example "App v1.2" followed by a new line and the
	 * company name; if the package info cannot be found only the app name is shown.
	 */
	protected void setBlankText()
	{
		String s = new String(this.getString(R.string.app_name));
		try
		{
			String version = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			s += " v" + version + "\n" + GizmootMgr.getMgr(this).appCompanyName();
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		textArea.setText(s);
	}

	
	/**
	 * Maps the clicked view to an action: transport buttons send controlDoOperation codes 8
	 * (previous), 4 (stop), 2 or 1 (pause or play, by isPlaying), 16 (next) and 128 (mute), the
	 * same bits setOps reads from its mask.
	 */
	protected void handleClick(View v)
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);

		if (v.equals(previousButton))
		{
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Previous button hit", null);
			mgr.controlDoOperation(GizmootMgr.GOB_PREV, 0);
		}
		else if (v.equals(stopButton))
		{
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Stop button hit", null);
			mgr.controlDoOperation(GizmootMgr.GOB_STOP, 0);
		}
		else if (v.equals(playPauseButton))
		{
			if (isPlaying)
			{
				mgr.logDiag(GizmootMgr.E_GDT_INFO, "Pause button hit", null);
				mgr.controlDoOperation(GizmootMgr.GOB_PAUSE, 0);
			}
			else
			{
				mgr.logDiag(GizmootMgr.E_GDT_INFO, "Play button hit", null);
				mgr.controlDoOperation(GizmootMgr.GOB_PLAY, 0);
			}
		}
		else if (v.equals(nextButton))
		{
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Next button hit", null);
			mgr.controlDoOperation(GizmootMgr.GOB_NEXT, 0);
		}
		else if (favButton != null && v.equals(favButton))
		{
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Add to Favorites button hit", null);
			mgr.valueType = GizmootMgr.E_GVT_FAV_FOLDER;
			mgr.valueSelectionType = 0;
			mgr.valueSelectionIndex = 0;
			Intent intent = new Intent(this, ValueScreen.class);
			startActivity(intent);
		}
		else if (v.equals(muteButton))
		{
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Mute button hit", null);
			mgr.controlDoOperation(GizmootMgr.GOB_MUTE, 0);
		}
		else if (v.equals(imageArea))
		{
			// Show cover art page, if one exists
            String adURL = mgr.getAdURL();
            // Nothing happens on a cover art tap when the manager has no ad URL.
            if (adURL != null)
            {
    			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Cover art tapped, playing associated Ad HTML '%s' ...", adURL);
            	showWebPage(adURL, true);
            }
		}
		else if (mgr.adsEnabled() && v.equals(adBannerImageArea) && mgr.adUrl != null)
        {
			// Show full-screen Ad HTML page, if one exists
			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Ad banner tapped, playing full Ad HTML '%s' ...", mgr.adUrl);
			showWebPage(mgr.adUrl, true);
        }
	}

	
	/**
	 * Creates a wrap-content image button, routes its clicks to handleClick and appends it to
	 * parent, so buttons appear in call order.
	 */
	protected ImageButton createToolbarButton(LinearLayout parent, int resID)
	{
		ImageButton button = new ImageButton(this);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		button.setImageResource(resID);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleClick(v);
			}
	     });
		parent.addView(button);
		return button;
	}
	
	
	/**
	 * Builds a fresh web view with JavaScript, caching, zoom and multiple windows on and its own
	 * user agent; a previous web view is removed and the new one put back at child index 5, while
	 * a first one is appended to the root.
	 */
	protected void createWebPage()
	{
		boolean existed = false;

		if (webPage != null)
		{
	        ll.removeView(webPage);
	        existed = true;
		}
		webPage = new ControlScreenWebView(this);

		// As well as reloading the cover art each time it's needed,
        // we should also cache it so page can be reused without reloading
        // from internet
		WebSettings ws = webPage.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setAppCacheEnabled(true);
		ws.setBuiltInZoomControls(true);
		ws.setSaveFormData(true);
		ws.setLoadWithOverviewMode(true);
		ws.setSupportMultipleWindows(true);
		ws.setAllowFileAccess(true);
		ws.setUserAgentString("Gizmoot/Android");
		
		webPage.setWebChromeClient(new WebChromeClient());
		webPage.setWebViewClient(new ControlScreenWebClient());
        // A weight of 1 lets the web view share leftover height with the image and video views.
        LinearLayout.LayoutParams wplp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        wplp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), 0);
        if (existed)
        	ll.addView(webPage, 5, wplp);
        else
        	ll.addView(webPage, wplp);
        
        // Replaces the client set above; returning false lets the web view load every link itself.
        webPage.setWebViewClient(new WebViewClient() 
        {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) 
        	{
        		return false;
        	}

            // A load error is logged and the manager plays its error signal.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl)
            {
				GizmootMgr.getMgr(null).logDiag(GizmootMgr.E_GDT_ERROR, "Problem loading web page '%s'", failingUrl == null ? "" : failingUrl);
				GizmootMgr.getMgr(null).playError();
            }
        });
	}
	
	
	/**
	 * Adds the views to the root in display order: image, video, web page, position slider,
	 * position and duration labels, volume slider, text area, scrolling toolbar and, if ads are
	 * on, the banner; setContentView comes last so the screen is shown fully built.
	 */
	protected void createScreen()
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		
		// Create screen
		ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.BLACK);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// Create cover art image view
        imageArea = new ImageView(this);
        ll.addView(imageArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams ialp = (LinearLayout.LayoutParams)imageArea.getLayoutParams();
        ialp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin));
        imageArea.setLayoutParams(ialp);
        imageArea.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				handleClick(v);
			}
	    });

        // Create video view for any video playback
        videoArea = new SurfaceView(this);
        ll.addView(videoArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams valp = (LinearLayout.LayoutParams)videoArea.getLayoutParams();
        valp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), 0);
	    valp.gravity = Gravity.CENTER_HORIZONTAL;
        videoArea.setLayoutParams(valp);
        // Makes this activity receive surfaceCreated and surfaceDestroyed for the video view.
        videoArea.getHolder().addCallback(this);
		
		// Create web view for cover art HTML
        createWebPage();
        
        // Create media position slider
        positionSlider = new SeekBar(this);
	    positionSlider.setThumb(getResources().getDrawable(R.drawable.ic_pos_slider));
		positionSlider.setProgress(1);
		positionSlider.setMax(100);
		LinearLayout.LayoutParams pslp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(positionSlider, pslp);
		positionSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
	        public void onStartTrackingTouch(SeekBar sb)
	        {
	        }

	        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
	        {
	        }

			// Only the release of the thumb sends a seek, as a 0 to 100 percentage with operation
			// 32, so dragging sends one request rather than one per step.
			public void onStopTrackingTouch(SeekBar sb)
			{
				sliderIgnoreUpdateCount = 3;
				GizmootMgr mgr = GizmootMgr.getMgr(null);
				mgr.controlDoOperation(GizmootMgr.GOB_SET_POSITION, positionSlider.getProgress());
			}
	    });	
		LinearLayout ll2 = new LinearLayout(this);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.addView(ll2);
		// Add track position label
		positionLabel = new TextView(this);
        positionLabel.setTextColor(Color.WHITE);
        positionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.control_text_size));
        LinearLayout.LayoutParams pllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pllp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin));
        ll2.addView(positionLabel, pllp);
		// Add relative layout as a spacer ...
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rl.setHorizontalGravity(Gravity.END);
        rl.setVerticalGravity(Gravity.CENTER);
        ll2.addView(rl);
		// Add track duration label
        durationLabel = new TextView(this);
        durationLabel.setTextColor(Color.WHITE);
        durationLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.control_text_size));
        RelativeLayout.LayoutParams dllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dllp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin));
        rl.addView(durationLabel, dllp);
        
		// Create volume slider
        volumeSlider = new SeekBar(this);
	    volumeSlider.setThumb(getResources().getDrawable(R.drawable.ic_vol_slider));
	    volumeSlider.setProgress(1);
	    volumeSlider.setMax(100);
		LinearLayout.LayoutParams vslp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(volumeSlider, vslp);
		volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
	        public void onStartTrackingTouch(SeekBar sb)
	        {
	        }

	        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
	        {
	        }

			// Sends the released volume percentage with operation 64 and starts the same update
			// hold as the position slider.
			public void onStopTrackingTouch(SeekBar sb)
			{
				sliderIgnoreUpdateCount = 3;
				GizmootMgr mgr = GizmootMgr.getMgr(null);
				mgr.controlDoOperation(GizmootMgr.GOB_SET_VOLUME, volumeSlider.getProgress());
			}
	    });	
		
		// Create textview for misc text ...
		textAreaScrollView = new ScrollView(this);
		LinearLayout.LayoutParams vsvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.control_text_height));
		vsvlp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin));
		ll.addView(textAreaScrollView, vsvlp);
		textArea = new TextView(this);
        textArea.setTextColor(Color.WHITE);
        textArea.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.control_text_size));
        textArea.setGravity(Gravity.CENTER_HORIZONTAL);
        textAreaScrollView.addView(textArea);
        
        // Create horizontal scroll view, to let toolbar scroll horizontally
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        LinearLayout.LayoutParams hsvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hsvlp.gravity = Gravity.CENTER_HORIZONTAL;
        ll.addView(hsv, hsvlp);
        
        // Create toolbar with buttons in it ...
		toolbar = new LinearLayout(this);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
        hsv.addView(toolbar);
        previousButton = createToolbarButton(toolbar, R.mipmap.ic_action_rewind);
        stopButton = createToolbarButton(toolbar, R.mipmap.ic_action_stop);
        playPauseButton = createToolbarButton(toolbar, R.mipmap.ic_action_play);
        nextButton = createToolbarButton(toolbar, R.mipmap.ic_action_fast_forward);
        // The favorites button is only added when that list is enabled, which is why favButton can
        // be null.
        if (mgr.favoritesMediaListEnabled())
       		favButton = createToolbarButton(toolbar, R.mipmap.ic_action_favorite);
        muteButton = createToolbarButton(toolbar, R.mipmap.ic_action_volume_muted);
	    if (mgr.adsEnabled())
	    {
			adBannerImageArea = new ImageView(this);
			LinearLayout.LayoutParams ablp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.ad_banner_height));
			ablp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin), getResources().getDimensionPixelSize(R.dimen.control_x_margin), 0);
			ll.addView(adBannerImageArea, ablp);
			adBannerImageArea.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleClick(v);
				}
		    });	
	    }
		
		// All done with creation ... tell the screen to draw itself
		setContentView(ll);
	}
	
	
	/**
	 * Ignores a null name, so the title and locality flag keep their previous values until
	 * noSystemSelected is called.
	 */
	@Override
	public void setSystemName(String name, boolean rendererIsLocalPlayer) 
	{
		if (name != null)
		{
			systemName = name;
			systemIsLocal = rendererIsLocalPlayer;
			setTitle(systemName);
		}
	}

	
	/**
	 * Clearing the name makes updateScreen switch to the no-system layout.
	 */
	@Override
	public void noSystemSelected() 
	{
		systemName = null;
		updateScreen();
	}
	
	
	/**
	 * Hides the position views while an ad is up, in landscape-only video, or when both values are
	 * negative; otherwise, unless the post-drag hold is active, shows each value that is
	 * non-negative as HH:MM:SS, e.g. 3725 seconds becomes 01:02:05.
	 */
	@Override
	public synchronized void setPositionDuration(int positionSeconds, int durationSeconds, boolean allowPositionChanges) 
	{
		if (!GizmootMgr.getMgr(this).controlShowingAd)
		{
	        if ((positionSeconds < 0 && durationSeconds < 0) || landscapeVideoOnly)
	        {
		        positionSlider.setVisibility(View.GONE);
		        positionLabel.setVisibility(View.GONE);
		        durationLabel.setVisibility(View.GONE);
	        }
	        else if (sliderIgnoreUpdateCount == 0)
	        {	        	
		        if (positionSeconds >= 0)
		        {
		        	String s = String.format("%02d:%02d:%02d", positionSeconds / 3600, (positionSeconds / 60) % 60, positionSeconds % 60);
		        	positionLabel.setText(s);
		        	positionLabel.setVisibility(View.VISIBLE);
		        }
		        else
		        	positionLabel.setVisibility(View.GONE);
		        if (durationSeconds >= 0)
		        {
		        	String s = String.format("%02d:%02d:%02d", durationSeconds / 3600, (durationSeconds / 60) % 60, durationSeconds % 60);
		        	durationLabel.setText(s);
		        	durationLabel.setVisibility(View.VISIBLE);
		        }
		        else
		        	durationLabel.setVisibility(View.GONE);
		        // A zero duration would divide by zero, so the slider is hidden then; e.g.
		        // position 90 and duration 360 give progress 25.
		        if (positionSeconds >= 0 && durationSeconds > 0)
		        {
		        	positionSlider.setProgress((positionSeconds * 100) / durationSeconds);
		        	positionSlider.setVisibility(View.VISIBLE);
		        	positionSlider.setEnabled(allowPositionChanges);
		        }
		        else
			        positionSlider.setVisibility(View.GONE);
	        }
		}
        else
        {
	        positionSlider.setVisibility(View.GONE);
	        positionLabel.setVisibility(View.GONE);
	        durationLabel.setVisibility(View.GONE);
        }
        
        // Counts down the hold started by a slider release, even when the views were hidden.
        if (sliderIgnoreUpdateCount > 0)
        	sliderIgnoreUpdateCount--;
	}

	
	/**
	 * Null text falls back to the app name text; the text area stays hidden while an ad or
	 * landscape-only video is shown.
	 */
	@Override
	public synchronized void setText(String text, boolean visible) 
	{
        GizmootMgr mgr = GizmootMgr.getMgr(this);
		if (!mgr.controlShowingAd && !landscapeVideoOnly)
		{
	        if (text != null)
	        	textArea.setText(text);
	        else
	        	setBlankText();
	        textAreaScrollView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		else
	        textAreaScrollView.setVisibility(View.GONE);
	}

	
	/**
	 * The thumb is only moved when the slider is visible and no post-drag hold is active; this
	 * call also counts the hold down.
	 */
	@Override
	public synchronized void setVolume(int percentVolume, boolean visible) 
	{
		if (!GizmootMgr.getMgr(this).controlShowingAd && !landscapeVideoOnly)
		{
	        if (visible && sliderIgnoreUpdateCount == 0) 
	        	volumeSlider.setProgress(percentVolume);
	        volumeSlider.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
        else
	        volumeSlider.setVisibility(View.GONE);
        
        if (sliderIgnoreUpdateCount > 0)
        	sliderIgnoreUpdateCount--;
	}
	

	/**
	 * Item type 8 hides the toolbar; otherwise opMask bits 1, 2, 4, 8, 0x10 and 0x80 enable play,
	 * pause, stop, previous, next and mute. For example mask 0x1F while playing shows an enabled
	 * pause image with stop, previous and next enabled and mute disabled.
	 */
	@Override
	public synchronized void setOps(int opMask, int itemType, boolean playing) 
	{
		if (!GizmootMgr.getMgr(this).controlShowingAd && !landscapeVideoOnly)
		{
			if (itemType == GizmootMgr.E_GIT_WEB_PAGE)
				toolbar.setVisibility(View.GONE);
			else
			{
				isPlaying = Boolean.valueOf(playing);
				
				// Set enabled state of play/pause button
				if ((opMask & GizmootMgr.GOB_PLAY) != 0)
				{
					// Can go either from play -> pause (= enabled, showing pause image), 
					// or pause -> play (= enabled, showing play image)
					if ((opMask & GizmootMgr.GOB_PAUSE) != 0)
					{
						playPauseButton.setImageResource(isPlaying ? R.mipmap.ic_action_pause : R.mipmap.ic_action_play);
						playPauseButton.setEnabled(true);
					}
					else
					{
						// Only play is allowed, so the button shows play and is enabled only when
						// nothing is playing.
						playPauseButton.setImageResource(R.mipmap.ic_action_play);
						playPauseButton.setEnabled(!isPlaying);
					}
				}
				else
				{
					// Can't go anywhere, so leave set at play and disable button
					playPauseButton.setImageResource(R.mipmap.ic_action_play);
					playPauseButton.setEnabled(false);
				}
				
				stopButton.setEnabled((opMask & GizmootMgr.GOB_STOP) != 0);
				previousButton.setEnabled((opMask & GizmootMgr.GOB_PREV) != 0);
				nextButton.setEnabled((opMask & GizmootMgr.GOB_NEXT) != 0);
				muteButton.setEnabled((opMask & GizmootMgr.GOB_MUTE) != 0);
				toolbar.setVisibility(View.VISIBLE);
			}
		}
		else
	        toolbar.setVisibility(View.GONE);
	}

	
	/**
	 * Skips loading when the URL matches artworkURL. Local URLs are shown through a photo URI from
	 * the local media system and are recorded whether or not that worked; remote URLs are fetched
	 * as a bitmap sized to the image view and recorded only on success, so a failed fetch is
	 * retried next call. Without an image a generic picture for the item type is used.
	 */
	@Override
	public synchronized void setArtwork(String url, int itemType, boolean visible) 
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);

		if (!mgr.controlShowingAd)
		{
			Bitmap img = null;
			boolean done = false;
			if (visible)
			{
				if (url != null)
				{
					// compareTo returning 0 means the same URL, so the current image is kept.
					if (artworkURL == null || artworkURL.compareTo(url) != 0)
					{
						// Can't use a content provider URI or file URL as a media player source, but it's OK
						// to use them to set an image in an ImageView ...
				        if (mgr.mediaURLIsLocal(url))
				        {
				        	String id = mgr.getMediaID(url);
				        	if (id != null)
				        	{
					        	Uri uri = GizmootMgr.localMediaSystem.getPhotoURI(id, itemType);
								if (uri != null)
								{
				        			mgr.logDiag(GizmootMgr.E_GDT_INFO, "Setting artwork image to '%s'", uri.toString());
									try
									{
										imageArea.setImageURI(uri);
										done = true;
									}
									catch (Exception e)
									{
					        			mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem setting artwork image to '%s'", uri.toString());
									}
								}
				        	}
				        	artworkURL = url;
				        }
				        else
	        				img = mgr.getImageForURL(url, imageArea.getWidth(), imageArea.getHeight());
					}
					else
						done = true;
				}
				
		        // Reached for a new URL that gave no image, or when visible with a null URL.
		        if (!done)
		        {
			        if (img == null)
			        {
				        // Can't find specific cover art, so use generic image for media type
				        switch (itemType)
				        {
				        	case GizmootMgr.E_GIT_MUSIC:

				        		imageArea.setImageResource(R.drawable.ic_music_media);
				        		break;
				        		
				        	case GizmootMgr.E_GIT_MOVIE:

				        		imageArea.setImageResource(R.drawable.ic_movie_media);
				        		break;
				        		
				        	case GizmootMgr.E_GIT_PHOTO:

				        		imageArea.setImageResource(R.drawable.ic_photo_media);
				        		break;
				        		
				        	case GizmootMgr.E_GIT_RADIO:
				        	
				        		imageArea.setImageResource(R.drawable.ic_radio_media);
				        		break;
				        		
				        	case GizmootMgr.E_GIT_TV:
					        	
				        		imageArea.setImageResource(R.drawable.ic_tv_media);
				        		break;
				        		
				        	case GizmootMgr.E_GIT_PODCAST:
					        	
				        		imageArea.setImageResource(R.drawable.ic_podcast_media);
				        		break;
				        		
				        	case GizmootMgr.E_GIT_VODCAST:
					        	
				        		imageArea.setImageResource(R.drawable.ic_podcast_media);
				        		break;
				        		
				        	case GizmootMgr.E_GIT_WEB_PAGE:
					        	
				        		imageArea.setImageResource(R.drawable.ic_www_media);
				        		break;
				        		
				        	default:
				        		
				        		imageArea.setImageResource(R.drawable.ic_blank_media);
				        		break;
				        }
			        }
			        else
			        {
						imageArea.setImageBitmap(img);
						artworkURL = url;
			        }
		        }
				imageArea.setVisibility(View.VISIBLE);
			}
			else if (itemType == GizmootMgr.E_GIT_NONE)
			{
		        imageArea.setImageResource(R.drawable.ic_blank_media);
		        imageArea.setVisibility(View.VISIBLE);
			}
			else
		        imageArea.setVisibility(View.GONE);
			
	        // Hide video and HTML page
	        if (visible)
	        {
	    		landscapeVideoOnly = false;
	        	videoArea.setVisibility(View.GONE);
	            webPage.setVisibility(View.GONE);
	        }
		}
		else
		{
			// Ad page is active
			if (itemType == GizmootMgr.E_GIT_NONE)
			{
		        imageArea.setImageResource(R.drawable.ic_blank_media);
			}
			else
		        imageArea.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Hides every other view and shows the web page, setting controlShowingAd from isAd; loadUrl
	 * is only called for a URL different from htmlURL, and htmlURL is stored before loading, so a
	 * failed load is not retried for the same URL.
	 */
	private synchronized void showWebPage(final String url, boolean isAd)
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		
		landscapeVideoOnly = false;
		mgr.controlShowingAd = isAd;
        positionSlider.setVisibility(View.GONE);
        positionLabel.setVisibility(View.GONE);
        durationLabel.setVisibility(View.GONE);
        volumeSlider.setVisibility(View.GONE);
        imageArea.setVisibility(View.GONE);
        videoArea.setVisibility(View.GONE);
        textAreaScrollView.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        webPage.setVisibility(View.VISIBLE);
        
		if (url != null && (htmlURL == null || htmlURL.compareTo(url) != 0))
		{
			if (isAd)
				mgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing Ad web page '%s' ...", url);
			else
				mgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing web page '%s' ...", url);
			htmlURL = url;
			try
			{
			    webPage.loadUrl(url);
			}
			catch (Exception e)
			{
				if (isAd)
					mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem playing Ad web page '%s'", url);
				else
					mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem playing web page '%s'", url);
	    		e.printStackTrace();
			}
		}

		// Allow back button to exit full screen cover art
		getSupportActionBar().setDisplayHomeAsUpEnabled(isAd);
	}
	
	
	/**
	 * Does nothing while an ad page is up, so a player page cannot replace an ad; otherwise shows
	 * the page as a non-ad or hides it.
	 */
	@Override
	public void setWebPage(final String url, boolean visible)
	{
		if (!GizmootMgr.getMgr(this).controlShowingAd)
		{
			if (visible)
				showWebPage(url, false);
			else
		        webPage.setVisibility(View.GONE);
		}
	}


	@Override
	public void enableAddToFavorites(boolean enable) 
	{
		if (favButton != null)
			favButton.setEnabled(enable);
	}


	/**
	 * Shows or hides the spinner that onCreate placed in the action bar.
	 */
	@Override
	public void setBusyState(boolean busy) 
	{
		activityIndicator.setVisibility(busy ? View.VISIBLE : View.GONE);
	}


	/**
	 * Enters landscape-only mode when the video view is under 400 pixels tall and the display is
	 * rotated 90 or 270 degrees, hiding every view except the video; otherwise the flag stays
	 * false.
	 */
	public synchronized void checkForLandscapeVideoOnly()
	{
		landscapeVideoOnly = false;
		if (videoArea.getHeight() < 400)
		{
			int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
			{
				landscapeVideoOnly = true;
			    positionSlider.setVisibility(View.GONE);
			    positionLabel.setVisibility(View.GONE);
			    durationLabel.setVisibility(View.GONE);
			    volumeSlider.setVisibility(View.GONE);
			    imageArea.setVisibility(View.GONE);
			    textAreaScrollView.setVisibility(View.GONE);
			    toolbar.setVisibility(View.GONE);
			    webPage.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Clears landscape-only mode first, then, when showing video, hides image and web views and
	 * checks again whether the video should take the whole screen.
	 */
	@Override
	public void showVideo(boolean visible) 
	{
		landscapeVideoOnly = false;
		videoArea.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible)
		{
	        imageArea.setVisibility(View.GONE);
	    	webPage.setVisibility(View.GONE);
	    	checkForLandscapeVideoOnly();
		}
	}

	
	/**
	 * Fits the video into the latched maximum box: scale to full height, then clamp width. For a
	 * 1920x1080 video in a 600x500 box, width 888 exceeds 600, so height becomes 337 and width
	 * 600, and vertical margins of 81 centre it.
	 */
	@Override
	public void setVideoSize(int videoWidth, int videoHeight) 
	{
		// Each maximum is latched only once it is non-zero, so a call before layout tries again
		// next time.
		if (videoMaxWidth == 0)
			videoMaxWidth = videoArea.getWidth();
		if (videoMaxHeight == 0)
			videoMaxHeight = videoArea.getHeight();
	    
	    if (videoWidth > 0 && videoHeight > 0)
	    {
	    	int vh = videoMaxHeight;
	    	int vw = videoMaxHeight * videoWidth / videoHeight;
	    	if (vw > videoMaxWidth)
	    	{
	    		vh = videoMaxWidth * vh / vw;
	    		vw = videoMaxWidth;
	    	}

		    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)videoArea.getLayoutParams();
	    	// Margins are only changed when the video is shorter than the box; otherwise the
	    	// existing margins are kept.
	    	if (vh < videoMaxHeight)
	    	{
		    	int vm = (videoMaxHeight - vh) / 2;
		        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.control_x_margin), getResources().getDimensionPixelSize(R.dimen.control_y_margin) + vm, getResources().getDimensionPixelSize(R.dimen.control_x_margin), vm);
	    	}
	    	lp.height = vh;
	    	lp.width = vw;
	    	
	    	videoArea.setLayoutParams(lp);
	    }
	    else
			GizmootMgr.getMgr(this).logDiag(GizmootMgr.E_GDT_WARNING, "Unknown media player video width/height, cannot set video aspect ratio ...", null);
	}
	

	/**
	 * When no surface is cached, stores the holder's surface first; returns the cached surface,
	 * which is null only while the holder has none.
	 */
	@Override
	public Surface getVideoSurface()
	{
		if (videoSurface == null)
			videoSurface = videoArea.getHolder().getSurface();
		
	    return videoSurface;
	}

	
	/**
	 * Always returns the video view's holder, whether or not a surface exists yet.
	 */
	@Override
	public SurfaceHolder getVideoSurfaceHolder()
	{
		return videoArea.getHolder();
	}

	
	/**
	 * A null image, ads being off or the show-ads setting being off leaves the banner unchanged.
	 */
	@Override
	public void setAdBannerImage(Bitmap image) 
	{
		GizmootMgr mgr = GizmootMgr.getMgr(this);
		if (image != null && mgr.adsEnabled() && mgr.getShowAdsOn())
			adBannerImageArea.setImageBitmap(image);
	}
}
