package com.jalleza.gizmootlib;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Manager class for controlling all tasks that the Gizmoot Library must do, backed by a native library.
 *
 */
public class GizmootMgr implements NetworkDelegate
{

    // Gizmoot Library Return Codes
    protected static final int E_RC_OK                = 0;
    public static final int E_RC_ERROR                = 1; // Unspecified error
    public static final int E_RC_BUSY                 = 2;
    public static final int E_RC_NOT_SUPPORTED        = 3;
    public static final int E_RC_NOT_ALLOWED          = 4;
    public static final int E_RC_NOT_INSTALLED        = 5;
    public static final int E_RC_TIMEOUT              = 6;
    public static final int E_RC_CANNOT_CREATE_DB     = 7;

    // Gizmoot Library Notification Types
    protected static final int E_GNT_LOG_MSG                     = 1;
    protected static final int E_GNT_DIAG_MSG                    = 2;
    protected static final int E_GNT_NETWORK_CONN                = 3;
    protected static final int E_GNT_BROWSE_LIST_CHANGED         = 4;
    protected static final int E_GNT_BROWSE_TITLE_CHANGED        = 5;
    protected static final int E_GNT_SELECT_DEVICE               = 6;
    protected static final int E_GNT_DEVICE_LIST_CHANGED         = 7;
    protected static final int E_GNT_CONTROL_DEVICE_CHANGED      = 8;
    protected static final int E_GNT_NO_CONTROL_DEVICE           = 9;
    protected static final int E_GNT_DEVICE_CANNOT_PLAY_ITEM     = 10;
    protected static final int E_GNT_SHOW_CONTROL                = 11;
    protected static final int E_GNT_SET_POS_DUR                 = 12;
    protected static final int E_GNT_SET_TEXT                    = 13;
    protected static final int E_GNT_SET_VOLUME                  = 14;
    protected static final int E_GNT_SET_OPS                     = 15;
    protected static final int E_GNT_SET_ARTWORK                 = 16;
    protected static final int E_GNT_SET_WEB_PAGE                = 17;
    protected static final int E_GNT_ADD_TO_FAVORITES            = 18;
    protected static final int E_GNT_DEVICE_SEARCH               = 19;
    protected static final int E_GNT_BROWSE_QUERY                = 20;
    protected static final int E_GNT_DEVICE_OPERATION            = 21;
    protected static final int E_GNT_SHOW_SEARCH                 = 22;
    protected static final int E_GNT_MEDIA_FILE_DOWNLOADED       = 23;
    protected static final int E_GNT_AD_AVAILABLE                = 24;
    /**
     * Codes are fixed by the native library. The gaps between 24, 29 and 36 are codes this class
     * does not handle, and those notifications are deleted unread.
     */
    protected static final int E_GNT_READ_URL                    = 29;

    protected static final int E_GNT_ADD_ITEM_TO_PLAY_QUEUE      = 36;
    protected static final int E_GNT_APP_VERSION_TOO_OLD         = 37;

    // Media Device Types
    protected static final int E_GMDT_NONE                = 0;
    protected static final int E_GMDT_LOCAL_MEDIA         = 1;
    protected static final int E_GMDT_LOCAL_PLAYER        = 2;
    protected static final int E_GMDT_CHROMECAST          = 3;

    // Browse Item Types
    protected static final int E_GIT_NONE                 = 0;
    protected static final int E_GIT_PHOTO                = 1;
    protected static final int E_GIT_MUSIC                = 2;
    protected static final int E_GIT_MOVIE                = 3;
    protected static final int E_GIT_RADIO                = 4;
    protected static final int E_GIT_TV                   = 5;
    protected static final int E_GIT_PODCAST              = 6;
    protected static final int E_GIT_VODCAST              = 7;
    protected static final int E_GIT_WEB_PAGE             = 8;
    protected static final int E_GIT_ALL_ARTISTS          = 9;
    protected static final int E_GIT_ALL_MUSIC_ALBUMS     = 10;
    protected static final int E_GIT_ALL_PHOTO_ALBUMS     = 11;
    protected static final int E_GIT_ALL_SONGS            = 12;
    protected static final int E_GIT_ALL_MUSIC_GENRES     = 13;
    protected static final int E_GIT_ALL_PLAYLISTS        = 14;
    protected static final int E_GIT_SEARCH_MUSIC_ARTIST  = 15;
    protected static final int E_GIT_SEARCH_MUSIC_ALBUM   = 16;
    protected static final int E_GIT_SEARCH_MUSIC_SONG    = 17;

    // Media Types
    protected static final int E_GMT_NONE                 = 0;
    protected static final int E_GMT_PHOTO                = 1;
    protected static final int E_GMT_MUSIC_COVER_ART      = 2;
    protected static final int E_GMT_AD_BANNER            = 3;
    protected static final int E_GMT_MUSIC                = 4;
    protected static final int E_GMT_RADIO_STATION        = 5;
    protected static final int E_GMT_PODCAST              = 6;
    protected static final int E_GMT_MOVIE                = 7;
    protected static final int E_GMT_TV_STATION           = 8;
    protected static final int E_GMT_VODCAST              = 9;
    protected static final int E_GMT_WEB_PAGE             = 10;

    // Notification Item Attribute Types
    protected static final int E_GIAT_ITEM_TYPE           = 1;
    protected static final int E_GIAT_MIME_TYPE           = 2;
    protected static final int E_GIAT_ID                  = 3;
    protected static final int E_GIAT_NAME                = 4;
    protected static final int E_GIAT_DESCRIPTION         = 5;
    protected static final int E_GIAT_ARTIST              = 6;
    protected static final int E_GIAT_ARTWORK_MIME_TYPE   = 7;
    protected static final int E_GIAT_DURATION            = 8;

    // Notification Diagnostics Types
    public static final int E_GDT_ERROR                 = 1;
    public static final int E_GDT_WARNING               = 2;
    public static final int E_GDT_INFO                  = 3;

    // Get/Set Value Types
    protected static final int E_GVT_NONE                           = 0;
    protected static final int E_GVT_APP_VERSION                    = 7;
    protected static final int E_GVT_APP_MANUFACTURER               = 8;
    protected static final int E_GVT_LOCAL_DEVICE_NAME              = 9;
    protected static final int E_GVT_LOCAL_DEVICE_LANG              = 10;
    protected static final int E_GVT_SEARCH_NAME                    = 11;
    protected static final int E_GVT_LOADING_NAME                   = 12;
    protected static final int E_GVT_EXTRA_INTERNET_LIST_NAME       = 13;
    protected static final int E_GVT_EXTRA_FEED_NAME                = 14;
    protected static final int E_GVT_MUSIC_NAME                     = 15;
    protected static final int E_GVT_PHOTOS_NAME                    = 16;
    protected static final int E_GVT_PODCASTS_NAME                  = 17;
    protected static final int E_GVT_RADIO_NAME                     = 18;
    protected static final int E_GVT_TV_NAME                        = 19;
    protected static final int E_GVT_VIDEOS_NAME                    = 20;
    protected static final int E_GVT_WEB_PAGES_NAME                 = 21;
    protected static final int E_GVT_ARTIST_NAME                    = 22;
    protected static final int E_GVT_ALBUM_NAME                     = 23;
    protected static final int E_GVT_LOOP_ON                        = 24;
    protected static final int E_GVT_SHUFFLE_ON                     = 25;
    protected static final int E_GVT_PLAY_QUEUE_ON                  = 26;
    protected static final int E_GVT_SLIDESHOW_ON                   = 27;
    protected static final int E_GVT_SLIDESHOW_INTERVAL             = 28;
    protected static final int E_GVT_CONTROL_VOLUME_ON              = 29;
    protected static final int E_GVT_SHARE_PHOTOS_ON                = 30;
    protected static final int E_GVT_SHARE_MUSIC_ON                 = 31;
    protected static final int E_GVT_SHARE_MOVIES_ON                = 32;
    protected static final int E_GVT_SHARE_FAVORITES_ON             = 33;
    protected static final int E_GVT_SHARE_PLAYER_ON                = 34;
    protected static final int E_GVT_SHOW_ARTWORK_ON                = 35;
    protected static final int E_GVT_SHOW_ADS_ON                    = 36;
    protected static final int E_GVT_SOUND_EFFECTS_ON               = 37;
    protected static final int E_GVT_LANG_FILTER_ON                 = 38;
    protected static final int E_GVT_LANG_ON                        = 39;
    protected static final int E_GVT_LANG_NAME                      = 40;
    protected static final int E_GVT_GENRE_FILTER_ON                = 41;
    protected static final int E_GVT_GENRE_ON                       = 42;
    protected static final int E_GVT_GENRE_NAME                     = 43;
    protected static final int E_GVT_DEV_ALIASES_ON                 = 44;
    protected static final int E_GVT_DEV_ALIAS                      = 45;
    protected static final int E_GVT_REMEMBER_DEVICES_ON            = 46;
    protected static final int E_GVT_ALWAYS_SELECT_DEVICE           = 47;
    protected static final int E_GVT_DEVICE_NAME                    = 48;
    protected static final int E_GVT_DEVICE_NAME_TRANSLATE          = 49;
    protected static final int E_GVT_DEVICE_DETAIL                  = 50;
    protected static final int E_GVT_DEVICE_CAN_HAVE_ALIAS          = 51;
    protected static final int E_GVT_DEVICE_CAN_PLAY_ITEM           = 52;
    protected static final int E_GVT_CUR_DEVICE_IS_LOCAL            = 53;
    protected static final int E_GVT_BROWSE_TREE_LEVEL              = 54;
    protected static final int E_GVT_BROWSE_CONTAINER_EDITABLE      = 55;
    protected static final int E_GVT_BROWSE_NR_OF_ITEMS             = 56;
    protected static final int E_GVT_BROWSE_ITEM_NAME               = 57;
    protected static final int E_GVT_BROWSE_ITEM_DETAIL             = 58;
    protected static final int E_GVT_BROWSE_ITEM_ID                 = 59;
    protected static final int E_GVT_BROWSE_ITEM_URL                = 60;
    protected static final int E_GVT_BROWSE_ITEM_NAME_TRANSLATE     = 61;
    protected static final int E_GVT_BROWSE_ITEM_DETAIL_TRANSLATE   = 62;
    protected static final int E_GVT_BROWSE_ITEM_ENABLED            = 63;
    protected static final int E_GVT_BROWSE_ITEM_LOADING            = 64;
    protected static final int E_GVT_BROWSE_ITEM_HAS_THUMBNAIL      = 65;
    protected static final int E_GVT_AMS_LOCK                       = 66;
    protected static final int E_GVT_AMP_STATE                      = 67;
    protected static final int E_GVT_AMP_POSITION                   = 68;
    protected static final int E_GVT_AMP_VOLUME_LEVEL               = 69;
    protected static final int E_GVT_AMP_MUTE                       = 70;
    protected static final int E_GVT_QUERY_ITEM_ATTR                = 71;
    protected static final int E_GVT_EXTRA_MEDIA_LIST_ON            = 72;
    protected static final int E_GVT_EXTRA_MEDIA_LIST_URL           = 73;
    protected static final int E_GVT_EXTRA_FEED_ON                  = 74;
    protected static final int E_GVT_EXTRA_FEED_URL                 = 75;
    protected static final int E_GVT_DIAG_CATEGORY                  = 76;
    protected static final int E_GVT_DIAG_TYPE                      = 77;
    protected static final int E_GVT_FAV_FOLDER                     = 78;
    protected static final int E_GVT_SEARCH_VALUE                   = 79;
    protected static final int E_GVT_SEARCH_PHOTO_ALBUM_VALUE       = 80;
    protected static final int E_GVT_SEARCH_MUSIC_SONG_VALUE        = 81;
    protected static final int E_GVT_SEARCH_MUSIC_ARTIST_VALUE      = 82;
    protected static final int E_GVT_SEARCH_MUSIC_ALBUM_VALUE       = 83;
    protected static final int E_GVT_SEARCH_MOVIE_VALUE             = 84;
    protected static final int E_GVT_IMAGE_CACHE_SIZE               = 85;
    protected static final int E_GVT_MEDIA_FILE                     = 87;
    protected static final int E_GVT_MEDIA_FILE_ID                  = 88;
    protected static final int E_GVT_AD_DEMOGRAPHIC                 = 89;
    protected static final int E_GVT_AD_BANNER_SIZE                 = 90;
    protected static final int E_GVT_AD_SIZE                        = 91;
    protected static final int E_GVT_AD_URL                         = 92;
    protected static final int E_GVT_FILE                           = 93;
    protected static final int E_GVT_SAVE_VALUES                    = 94;
    /**
     * These values are shared with the native library and must match it. Their order in this list
     * does not matter, and gaps such as 86 are part of that numbering.
     */
    protected static final int E_GVT_URL_IS_LOCAL                   = 86;

    // Get/Set Selection Types
    protected static final int E_GVST_ANY                 = 0;
    protected static final int E_GVST_URL_PLAYER          = 1;
    protected static final int E_GVST_CONTROLLABLE        = 2;
    protected static final int E_GVST_ALIAS               = 3;
    protected static final int E_GVST_ITEM_INDEX          = 4;

    // Value Operations
    protected static final int E_GVOT_NONE                = 0;
    protected static final int E_GVOT_ADD                 = 1;
    protected static final int E_GVOT_DELETE              = 2;
    protected static final int E_GVOT_UP                  = 3;
    protected static final int E_GVOT_SELECT              = 4;
    protected static final int E_GVOT_SEARCH              = 5;
    protected static final int E_GVOT_QUERY               = 6;

    protected static final int E_GVOT_PLAY                = 7;
    protected static final int E_GVOT_PAUSE               = 8;
    protected static final int E_GVOT_STOP                = 9;
    protected static final int E_GVOT_PREV                = 10;
    protected static final int E_GVOT_NEXT                = 11;
    protected static final int E_GVOT_SET_POSITION        = 12;
    protected static final int E_GVOT_SET_VOLUME_LEVEL    = 13;
    protected static final int E_GVOT_MUTE                = 14;
    protected static final int E_GVOT_POLL_STATUS         = 15;
    protected static final int E_GVOT_FETCH               = 16;
    protected static final int E_GVOT_PLAY_WEB_PAGE_URL   = 17;

    // Operation bitmask values
    protected static final int GOB_NONE                   = 0x0000;
    /**
     * Each operation is a single bit, so a mask can carry several. controlDoOperation sends only
     * the lowest set bit.
     */
    protected static final int GOB_PLAY                   = 0x0001;
    protected static final int GOB_PAUSE                  = 0x0002;
    protected static final int GOB_STOP                   = 0x0004;
    protected static final int GOB_PREV                   = 0x0008;
    protected static final int GOB_NEXT                   = 0x0010;
    protected static final int GOB_SET_POSITION           = 0x0020;
    protected static final int GOB_SET_VOLUME             = 0x0040;
    protected static final int GOB_MUTE                   = 0x0080;

    // Double Click Minimum Interval Time
    protected static final long DOUBLE_CLICK_INTERVAL_MS = 250;

    // Constants
    // Screen IDs
    protected static final int BROWSE_SCREEN_ID          = 1;
    protected static final int CONTROL_SCREEN_ID         = 2;
    protected static final int SETTINGS_SCREEN_ID        = 3;
    protected static final int LANG_SETTINGS_SCREEN_ID   = 4;
    protected static final int GENRE_SETTINGS_SCREEN_ID  = 5;
    protected static final int DIAG_SETTINGS_SCREEN_ID   = 6;
    protected static final int DIAG_MSG_SCREEN_ID        = 7;
    protected static final int SELECT_DEV_SCREEN_ID      = 8;
    protected static final int VALUE_SCREEN_ID           = 9;

    /**
     * This single period drives both the admin thread cycle and the UI timer.
     */
    private static final int AT_PERIOD_MS                = 1000;
    /**
     * This is the upper bound on kept diagnostic characters. Older whole lines are dropped beyond
     * it.
     */
    protected static final int DIAG_TEXT_MAX_NR_OF_BYTES = 200000;

    // Network Connection Types
    protected static final int E_NCT_NONE = 0;
    protected static final int E_NCT_WIFI = 1;
    protected static final int E_NCT_WAN  = 2;


    // Gizmoot Manager administration sub-thread states
    public enum eAdminState
    {
        /**
         * States move from RUNNING through MUST_STOP and STOPPING to STOPPED. A pending start can
         * return MUST_STOP or STOPPING to RUNNING.
         */
        E_AS_STOPPED,
        E_AS_RUNNING,
        E_AS_MUST_STOP,
        E_AS_STOPPING
    }

    // Gizmoot Manager singleton
    protected static GizmootMgr mgr = null;

    // Network Manager (means of discovering network stuff like IP number)
    protected static NetworkMgr networkMgr = null;

    // Image cache (for caching photos when browsing or playing)
    protected static ImageCache imageCache = null;

    // Local Media Player for playing audio on device (and managing it when not sharing)
    protected static GizmootPlayerDelegate localMediaPlayer = null;

    // Local Media System for managing local browsing on device (and managing it when not sharing)
    protected static GizmootMediaSystemDelegate localMediaSystem = null;

    // Our Activity
    protected Activity activity = null;

    // Our State
    protected boolean initialised                       = false;
    protected boolean suspended                         = false;
    /**
     * This is set from the network callback thread and consumed on the UI thread.
     */
    private boolean pendingNetworkNotification          = false;
    private boolean networkStateKnown                   = false;
    private boolean networkStateSent                    = false;
    private Handler UIAdminTimer                        = null;
    /**
     * This is written by both the admin thread and the UI thread, and read on both.
     */
    private eAdminState adminState                      = eAdminState.E_AS_STOPPED;

    // Delegates
    public GizmootSystemListDelegate systemListDelegate = null;
    protected GizmootBrowseDelegate browseDelegate      = null;
    public GizmootControlDelegate controlDelegate       = null;
    protected GizmootSettingsDelegate settingsDelegate  = null;
    protected GizmootDiagDelegate diagDelegate          = null;
    protected GizmootAdDelegate adDelegate              = null;

    // In-App Billing Stuff
    private GizmootInAppBillingDelegate inAppBillingDelegate = null;

    // Pending activity stuff
    private boolean pendingBrowseListNotification       = false;
    private boolean pendingStartAdmin                   = false;
    private boolean mustDoExit                          = false;
    private boolean browseListRefresh                   = false;
    /**
     * These hold the last browse change missed while no browse screen was attached.
     */
    private int browseListIndex                         = 0;

    // Browse stuff
    protected String browseListTitle = null;

    // Sound generation stuff
    ToneGenerator toneGen = null;
    private boolean playSounds = false;

    // Activity count
    private int activityCounter = 0;

    // Browse Selection Index
    protected int browseSelectionIndex = 0;


    // Generic Values
    protected int valueType             = 0;
    protected int valueSelectionType    = 0;
    protected int valueSelectionIndex   = 0;

    // Currently selected control device
    protected int devSelectionType     = 0;

    // Whether Control Screen is currently showing Ad
    protected boolean controlShowingAd = false;

    // Diagnostic Text Buffer
    protected StringBuffer diagText = null;

    // File Stuff
    private Properties properties = null;
    /**
     * properties stays null until first loaded, and every feature check then returns false.
     */
    private String resDir         = null;
    private String tmpDir         = null;

    // Ad Stuff

    protected Bitmap adBannerImage = null;
    protected String adBannerUrl   = null;
    protected String adUrl         = null;

    // Charset
    protected Charset utf8Charset = Charset.forName("UTF-8");

    // Saved IP<->HostName map
    private Map<String, String> hostname2IPAddr = null;

    //
    // Methods
    //

    // Constructor
    private GizmootMgr(Activity act)
    {
        activity = act;

        // Determine Resources directory
        if (activity != null)
        {
            // Resource and temporary directories live under the app cache directory. Their paths
            // are passed to the native create call later.
            resDir = activity.getCacheDir().getAbsolutePath()+File.separator+"res";
            // createDir takes UTF-8 bytes because it is also called from native code with byte
            // arrays.
            createDir(stringToUTF8(resDir));

            // Determine Temporary directory
            tmpDir = activity.getCacheDir().getAbsolutePath()+File.separator+"tmp";
            createDir(stringToUTF8(tmpDir));
        }

        // Initialise diagnostic text buffer
        diagText = new StringBuffer();

        // Start Admin
        startAdmin();
    }


    // Implement Network Delegate
    @Override
    public void onConnectionNotification()
    {
        // This is only flagged here. UIProcessing forwards the state to the native side on the UI
        // thread.
        pendingNetworkNotification = true;
        // Once set, this allows the admin loop to initialise. It stays set until the admin thread
        // destroys the native subsystems.
        networkStateKnown          = true;
    } // EO onConnectionNotification


    // Get In App Billing
    protected GizmootInAppBillingDelegate getInAppBilling(Activity act)
    {
        // Billing is created only when ads are enabled, so without ads this always returns null.
        if ((inAppBillingDelegate == null) && adsEnabled())
        {
            inAppBillingDelegate = new InAppBillingMgr(act);
        }

        return inAppBillingDelegate;
    } // EO getInAppBilling

    // Release in app Billing
    protected void releaseInAppBilling()
    {
        // Releasing clears the reference, so the next getInAppBilling call creates a fresh
        // manager.
        if (inAppBillingDelegate != null)
        {
            inAppBillingDelegate.release();
            inAppBillingDelegate = null;
        }
    } // EO releaseInAppBilling


    // Are we on UI thread ?
    public boolean onUIThread()
    {
        // This compares threads rather than loopers, so it is true only on the process main
        // thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    // Sleep
    protected boolean sleepMillisec(long m)
    {
        boolean r = true;

        // Sleeps of 10 ms or less, including zero and negative values, return at once. The result
        // is false only when the sleep was interrupted.
        if (m > 10)
        {
            try
            {
                Thread.sleep(m);
            }
            catch(InterruptedException ie)
            {
                r = false;
            }
        }

        return r;
    } // EO sleepMillisec


    // Copy an asset file to cache directory
    private void copyAssetFile(String fileName, boolean force) throws IOException
    {
        InputStream is = null;
        FileOutputStream os = null;

        File file = new File(resDir, fileName);

        try
        {
            // Nothing is copied without an activity, because the asset manager comes from it.
            if ((activity != null) && (file != null))
            {
                // If file already exists only force action if requested
                if (force || !file.exists())
                {
                    // Open Asset
                    AssetManager am = activity.getAssets();

                    if (am != null)
                    {
                        is = am.open(fileName, AssetManager.ACCESS_BUFFER);

                        if (is != null)
                        {
                            // The file is opened with append false, so an overwritten copy is
                            // replaced rather than extended.
                            os = new FileOutputStream(file, false);

                            if (os != null)
                            {
                                // Now stream the file
                                byte[] b = new byte[1024];
                                int n    = is.read(b);

                                // The copy uses 1024-byte chunks until read returns -1 at end of
                                // asset.
                                while (n != -1)
                                {
                                    os.write(b, 0, n);
                                    n = is.read(b);
                                }
                            }
                            else
                            {
                                logDiag(E_GDT_ERROR, "Cannot open file output stream for '%s'", fileName);
                            }
                        }
                        else
                        {
                            logDiag(E_GDT_ERROR, "Cannot open '%s'", fileName);
                        }
                    }
                    else
                    {
                        logDiag(E_GDT_ERROR, "Cannot get activity asset manager to copy '%s'", fileName);
                    }
                }
            }
        }
        finally
        {
            // Both streams are closed even when the copy throws, and the IOException still
            // propagates to the caller.
            if (is != null) is.close();
            if (os != null) os.close();
        }
    } // EO copyAssetFile

    // Copy asset files to a resource location near client activity
    private void copyAssetFiles()
    {
        // Determine version of current running code from PackageManager
        String av  = null;
        boolean fc = false;
        String pav;

        if (activity != null)
        {
            try
            {
                // The installed version name is compared with the one stored by the previous copy.
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                av = pi.versionName;
            }
            catch(PackageManager.NameNotFoundException nnfe)
            {
                // Version unknown so force copy
                fc = true;
            }
        }
        else
        {
            fc = true; // Just because no activity so no package to compare with
        }

        // Now check disk version of code
        File f = new File(resDir, "app_version.txt");

        // Compare running version with the version stored in the cached file
        if ((av != null) && f.exists())
        {
            try
            {
                // Read entire file
                FileInputStream is  = new FileInputStream(f);
                // The whole file is read in one call. The version file is expected to be small.
                int n               = (int)f.length();
                byte[] b            = new byte[n];

                if (is.read(b, 0, n) != -1)
                {
                    pav = new String(b, "UTF-8");

                    // Force the copy if the version on disk differs
                    if (av.compareTo(pav) != 0)
                    {
                        fc = true;
                    }
                    else
                    {
                        fc = false;
                    }
                }
                else
                {
                    // Read failed so play safe
                    fc = true;
                }
                is.close();
            }
            catch (IOException ioe)
            {
                fc = true;
            }
        }

        // Copy them
        if (fc)
        {
            logDiag(E_GDT_INFO, "Copying cached asset files because new version of App might have been installed", null);
        }

        try
        {
            // Only the description files for enabled sharing features are copied, so properties
            // must already be loaded.
            if (mediaSharingEnabled())
            {
                copyAssetFile("ms_device_description.xml", fc);
                copyAssetFile("ms_connection_manager.xml", fc);
                copyAssetFile("ms_content_directory.xml", fc);
            }

            if (playerSharingEnabled())
            {
                copyAssetFile("mr_device_description.xml", fc);
                copyAssetFile("mr_avtransport.xml", fc);
                copyAssetFile("mr_connection_manager.xml", fc);
                copyAssetFile("mr_rendering_control.xml", fc);
            }

            // Save App Version
            if (fc || !f.exists())
            {
                FileOutputStream os = new FileOutputStream(f);
                os.write(av.getBytes("UTF-8"));
                os.close();
            }
        } // EO try
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    } // EO copyAssetFiles

    // Get boolean value out of properties
    protected boolean getPropertyBooleanValue(String key)
    {
        boolean r = false;

        if (properties != null)
        {
            String s = properties.getProperty(key);

            // Only the exact upper-case value "YES" counts as true. A missing key, a missing
            // properties object or any other value is false.
            if ((s != null) && (s.compareTo("YES") == 0))
            {
                r = true;
            }
        }

        return r;
    }

    // App Company Name
    protected String appCompanyName()
    {
        // Default
        String r = "Sample-Vendor";

        if (properties != null)
        {
            try
            {
                r = properties.getProperty("gizmootlib.app_company_name", r);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return r;
    }

    // Diagnostics enabled ?
    protected boolean diagEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.diagnostics");
    }

    // Diagnostics Email
    protected String diagEmail()
    {
        // Default
        String r = "support@vendor.example";

        if (properties != null)
        {
            try
            {
                r = properties.getProperty("gizmootlib.diagnostics.email", r);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return r;
    }

    // Feedback enabled ?
    protected boolean feedbackEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.feedback");
    }

    // Feedback Email
    protected String feedbackEmail()
    {
        // Default
        String r = "support@vendor.example";

        if (properties != null)
        {
            try
            {
                r = properties.getProperty("gizmootlib.feedback.email", r);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return r;
    }

    // IP Configuration
    protected boolean ipconfigEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.ip_config");
    }

    // Ads Enabled
    protected boolean adsEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.ads");
    }

    // Media Sharing enabled
    protected boolean mediaSharingEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.media_sharing");
    }

    // Player sharing enabled
    protected boolean playerSharingEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.player_sharing");
    }

    // Language Filtering Enabled
    protected boolean langFilteringEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.language.filter");
    }

    // Genre Filtering Enabled
    protected boolean genreFilteringEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.genre.filter");
    }

    // Internet Media List Enabled
    protected boolean internetMediaListEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.internet_media_list");
    }

    // Extra Internet Media List Enabled
    protected boolean extraInternetMediaListEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.extra_internet_media_list");
    }

    // Feed Enabled
    protected boolean feedEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.feed");
    }

    // Extra Feed Enabled
    protected boolean extraFeedEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.extra_feed");
    }

    // Recent Media List Enabled
    protected boolean recentMediaListEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.recent_media_list");
    }

    // Favorites Media List Enabled
    protected boolean favoritesMediaListEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.favorites_media_list");
    }

    // Play Queue Media List Enabled
    protected boolean playQueueEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.play_queue_media_list");
    }

    // Play Photo Enabled
    protected boolean playPhotoEnabled()
    {
        return getPropertyBooleanValue("gizmootlib.play_photo");
    }

    // Read properties and create C++ subsystems
    private int readPropertiesAndCreate()
    {
        int rc = E_RC_ERROR;

        if (activity != null)
        {
            try
            {
                // Properties are loaded from assets once and kept for the life of the manager,
                // including across native re-creates.
                if (properties == null)
                {
                    properties = new Properties();
                    InputStream ps = activity.getAssets().open("gizmoot.properties");
                    properties.load(ps);
                    ps.close();
                }

                if (properties != null)
                {
                    // Get expected properties out
                    String versionFile                           = properties.getProperty("gizmootlib.version_file");
                    String playerType                            = properties.getProperty("gizmootlib.player_type");
                    String adsXMLURL                             = properties.getProperty("gizmootlib.ads.xml_url");
                    boolean supportUPnPAVMR                      = getPropertyBooleanValue("gizmootlib.upnpav_mr");
                    boolean supportDIDLLite                      = getPropertyBooleanValue("gizmootlib.didl_lite");
                    boolean supportLocalMusic                    = getPropertyBooleanValue("gizmootlib.local_music");
                    boolean supportLocalPhotos                   = getPropertyBooleanValue("gizmootlib.local_photos");
                    String localMediaLibraryName                 = properties.getProperty("gizmootlib.local_media_library.name");
                    String localMediaLibraryDesc                 = properties.getProperty("gizmootlib.local_media_library.desc");
                    boolean supportLocalMediaPlayer              = getPropertyBooleanValue("gizmootlib.local_media_player");
                    String localMediaPlayerName                  = properties.getProperty("gizmootlib.local_media_player.name");
                    boolean supportUDDB                          = getPropertyBooleanValue("gizmootlib.uddb");
                    String UDDBURL                               = properties.getProperty("gizmootlib.uddb.url");
                    boolean supportDIAL                          = getPropertyBooleanValue("gizmootlib.dial");
                    String DIALDBURL                             = properties.getProperty("gizmootlib.dial.db_url");
                    String internetMediaListName                 = properties.getProperty("gizmootlib.internet_media_list.name");
                    String internetMediaListDesc                 = properties.getProperty("gizmootlib.internet_media_list.desc");
                    String internetMediaListURL                  = properties.getProperty("gizmootlib.internet_media_list.url");
                    String extraInternetMediaListURL             = properties.getProperty("gizmootlib.extra_internet_media_list.url");
                    String feedName                              = properties.getProperty("gizmootlib.feed.name");
                    String feedDesc                              = properties.getProperty("gizmootlib.feed.desc");
                    String feedURL                               = properties.getProperty("gizmootlib.feed.url");
                    String extraFeedURL                          = properties.getProperty("gizmootlib.extra_feed.url");
                    String recentMediaListName                   = properties.getProperty("gizmootlib.recent_media_list.name");
                    String recentMediaListDesc                   = properties.getProperty("gizmootlib.recent_media_list.desc");
                    String favoritesMediaListName                = properties.getProperty("gizmootlib.favorites_media_list.name");
                    String favoritesMediaListDesc                = properties.getProperty("gizmootlib.favorites_media_list.desc");
                    String playQueueMediaListName                = properties.getProperty("gizmootlib.play_queue_media_list.name");
                    String playQueueMediaListDesc                = properties.getProperty("gizmootlib.play_queue_media_list.desc");
                    boolean supportPlayRadio                     = getPropertyBooleanValue("gizmootlib.play_radio");
                    boolean supportPlayTV                        = getPropertyBooleanValue("gizmootlib.play_tv");
                    boolean supportPlayVideo                     = getPropertyBooleanValue("gizmootlib.play_video");
                    boolean supportPlayWebPage                   = getPropertyBooleanValue("gizmootlib.play_web_page");

                    // Set up resources
                    copyAssetFiles();

                    // Get App Name
                    String appName   = activity.getResources().getString(R.string.app_name);

                    // Get Local Device Language
                    String localDeviceLanguage = Locale.getDefault().toString().toLowerCase();

                    // Get App Dir Path
                    String appDirPath = activity.getCacheDir().getAbsolutePath();

                    // Create C++ Subsystems using JNI
                    rc = create
                        (
                            stringToUTF8(appName),                                          // String                App Name
                            stringToUTF8(versionFile),                                      // String                Version File
                            stringToUTF8(localDeviceLanguage),                              // String                Local Device Language
                            stringToUTF8(appDirPath),                                       // String * (bytes)      App Dir Path
                            stringToUTF8(resDir),                                           // String * (bytes)      Resources Dir
                            stringToUTF8(tmpDir),                                           // String * (bytes)      Tmp Dir
                            stringToUTF8(appCompanyName()),                                 // String * (bytes)      App Company Name
                            stringToUTF8(playerType),                                       // String * (bytes)      On device Player Type
                            (supportUDDB            ? 1 : 0) & 0x01,                        // Integer (boolean)
                            stringToUTF8(UDDBURL),                                          // String * (bytes)
                            (supportDIAL            ? 1 : 0) & 0x01,                        // Integer (boolean)
                            stringToUTF8(DIALDBURL),                                        // String * (bytes)
                            (diagEnabled()          ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (adsEnabled()           ? 1 : 0) & 0x01,                        // Integer (boolean)
                            stringToUTF8(adsXMLURL),                                        // String * (bytes)
                            (internetMediaListEnabled() ? 1 : 0) & 0x01,                    // Integer (boolean)
                            stringToUTF8(internetMediaListName),                            // String * (bytes)
                            stringToUTF8(internetMediaListDesc),                            // String * (bytes)
                            stringToUTF8(internetMediaListURL),                             // String * (bytes)
                            (extraInternetMediaListEnabled() ? 1 : 0) & 0x01,               // Integer (boolean)
                            stringToUTF8(extraInternetMediaListURL),                        // String * (bytes)
                            (feedEnabled()          ? 1 : 0) & 0x01,                        // Integer (boolean)
                            stringToUTF8(feedName),                                         // String * (bytes)
                            stringToUTF8(feedDesc),                                         // String * (bytes)
                            stringToUTF8(feedURL),                                          // String * (bytes)
                            (extraFeedEnabled()     ? 1 : 0) & 0x01,                        // Integer (boolean)
                            stringToUTF8(extraFeedURL),                                     // String * (bytes)
                            stringToUTF8(localMediaLibraryName),                            // String * (bytes)
                            stringToUTF8(localMediaLibraryDesc),                            // String * (bytes)
                            (supportLocalMediaPlayer                ? 1 : 0) & 0x01,        // Integer (boolean)
                            stringToUTF8(localMediaPlayerName),                             // String * (bytes)
                            (recentMediaListEnabled()               ? 1 : 0) & 0x01,        // Integer (boolean)
                            stringToUTF8(recentMediaListName),                              // String * (bytes)
                            stringToUTF8(recentMediaListDesc),                              // String * (bytes)
                            (favoritesMediaListEnabled()            ? 1 : 0) & 0x01,        // Integer (boolean)
                            stringToUTF8(favoritesMediaListName),                           // String * (bytes)
                            stringToUTF8(favoritesMediaListDesc),                           // String * (bytes)
                            (playQueueEnabled()                     ? 1 : 0) & 0x01,        // Integer (boolean)
                            stringToUTF8(playQueueMediaListName),                           // String * (bytes)
                            stringToUTF8(playQueueMediaListDesc),                           // String * (bytes)
                            (playPhotoEnabled()                     ? 1 : 0) & 0x01,        // Integer (boolean)
                            (supportPlayRadio       ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (supportPlayTV          ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (supportPlayVideo       ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (supportPlayWebPage     ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (supportLocalMusic      ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (supportLocalPhotos     ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (mediaSharingEnabled()  ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (playerSharingEnabled() ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (supportUPnPAVMR        ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (supportDIDLLite        ? 1 : 0) & 0x01,                        // Integer (boolean)
                            (langFilteringEnabled()  ? 1 : 0) & 0x01,                       // Integer (boolean)
                            (genreFilteringEnabled() ? 1 : 0) & 0x01                       // Integer (boolean)
                        );

                    // Verify return code from creating C++ subsystems
                    if (rc != E_RC_OK)
                    {
                        throw new RuntimeException("Problem creating Gizmoot Manager RC="+Integer.toString(rc));
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return rc;
    } // EO readPropertiesAndCreate

    // Display Alert Msg
    protected void displayAlertMsg(int resID)
    {
        // Toasts are skipped silently when no activity is attached.
        if (activity != null)
        {
            Toast.makeText(activity, resID, Toast.LENGTH_SHORT).show();
        }
    } // EO displayAlertMsg

    private synchronized void startAdmin()
    {
        // If not running then start it up
        if (adminState == eAdminState.E_AS_STOPPED)
        {
            logDiag(E_GDT_INFO, "Starting application manager ...", null);

            // Mark as running
            adminState = eAdminState.E_AS_RUNNING;

            // Start it up
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    long st;

                    // Give things some time to calm down before getting IP address for example
                    sleepMillisec(AT_PERIOD_MS);

                    // Now have a loop - just do it periodically
                    while (adminState != eAdminState.E_AS_STOPPED)
                    {
                        // Note time
                        st = System.currentTimeMillis();

                        // If asked to stop then suspend but note we must be re-started
                        if (adminState == eAdminState.E_AS_MUST_STOP)
                        {
                            // But first check if we were asked to restart as we would want to do that
                            if (pendingStartAdmin)
                            {
                                adminState = eAdminState.E_AS_RUNNING;
                                pendingStartAdmin = false;
                            }
                            else
                            {
                                // Suspend
                                suspend();
                                // suspended is set so that a later return to RUNNING calls
                                // resume() instead of doProcessing().
                                suspended = true;

                                // Mark as stopping
                                adminState = eAdminState.E_AS_STOPPING;
                            }
                        }
                        else if (adminState == eAdminState.E_AS_STOPPING)
                        {
                            // But first check if we were asked to restart as we would want to do that
                            if (pendingStartAdmin)
                            {
                                adminState = eAdminState.E_AS_RUNNING;
                                pendingStartAdmin = false;
                            }
                            else
                            {
                                //
                                // Do any final clean up of local player
                                //
                                if (localMediaPlayer != null)
                                {
                                    localMediaPlayer.cleanup(false);
                                }

                                // No network state sent
                                networkStateSent  = false;
                                networkStateKnown = false;

                                // Not while a UI pass uses the subsystems, nor while a screen
                                // start asks for a restart
                                synchronized (GizmootMgr.this)
                                {
                                    // Destroy Gizmoot Subsystems completely
                                    destroy();

                                    // Un-init
                                    initialised = false;

                                    // Mark as stopped
                                    adminState = eAdminState.E_AS_STOPPED;
                                }
                            }
                        }
                        else if (adminState == eAdminState.E_AS_RUNNING)
                        {
                            // Make sure we clear state
                            pendingStartAdmin = false;

                            // Only do work if initialised
                            if (initialised)
                            {
                                if (suspended)
                                {
                                    // Resume after a previous suspend
                                    resume();
                                    suspended = false;

                                    // Make the network state be sent again
                                    pendingNetworkNotification = true;
                                }
                                else
                                {
                                    doProcessing();
                                }
                            }
                            else if (networkStateKnown)
                            {
                                if (activity != null)
                                {
                                    // No point initialising if bundled resources are not available
                                    if (stringResourcesAvailable())
                                    {
                                        // Read properties and create subsystems
                                        int rc = readPropertiesAndCreate();

                                        if (rc == E_RC_OK)
                                        {
                                            // Mark as initialised
                                            initialised = true;

                                            // Must set up strings from string resources in app
                                            setStrings();

                                            // Get initial Sound Effects
                                            playSounds = getSoundEffectsOn();
                                        }
                                        else
                                        {
                                            // Cleanup
                                            destroy();
                                        }
                                    }
                                }
                            }
                        } // EO else if running


                        // Sleep until next cycle if we haven't stopped
                        if (adminState != eAdminState.E_AS_STOPPED)
                        {
                            // This keeps a fixed one-second cycle start to start. If the work took
                            // longer than AT_PERIOD_MS, the remainder is zero or negative, and
                            // sleepMillisec skips sleeping.
                            sleepMillisec(AT_PERIOD_MS-(System.currentTimeMillis()-st));
                        }
                    }

                    // Ok, not running anymore

                    // Do not quit application if they have gone and restarted it again in the mean time
                    if (pendingStartAdmin)
                    {
                        pendingStartAdmin = false;

                        // Go again
                        startAdmin();
                    }
                    else if (mustDoExit)
                    {
                        // The process exits only when the stop came from stopAdmin(true) and no
                        // activity has started since, because activityNotification clears
                        // mustDoExit.
                        System.exit(0);
                    }
                } // EO run
            }); // EO threaded code

            // The admin thread runs at minimum priority so that its periodic polling does not
            // compete with the UI.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();

            // Start up the UI processing loop
            if (UIAdminTimer == null)
            {
                // Application Timer
                UIAdminTimer = new Handler(Looper.getMainLooper());
            }

            // Initial process
            UIAdminTimer.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    UIProcessing();

                    // The UI timer re-posts itself only while the admin thread has not reached
                    // STOPPED. A restart posts a new chain.
                    if (adminState != eAdminState.E_AS_STOPPED)
                    {
                        UIAdminTimer.postDelayed(this, AT_PERIOD_MS);
                     }
                } // EO run
            }, AT_PERIOD_MS);
        }
        else
        {
            // In MUST_STOP or STOPPING the request is recorded for the admin loop to act on. When
            // already RUNNING nothing is needed.
            if (adminState != eAdminState.E_AS_RUNNING)
            {
               pendingStartAdmin = true;
               logDiag(E_GDT_INFO, "Application manager will be started later ...", null);
            }
        }
    }


    // Stop Admin, maybe do application exit
    protected void stopAdmin(boolean doExit)
    {
        // Only a running admin can be asked to stop. Calls in any other state, including a stop
        // already in progress, are ignored, along with their doExit value.
        if (adminState == eAdminState.E_AS_RUNNING)
        {
            adminState  = eAdminState.E_AS_MUST_STOP;
            mustDoExit  = doExit;
        }
    } // EO stopAdmin


    // Activity notification
    protected void activityNotification(Activity act, int screenID, boolean started)
    {
        if (started)
        {
            activity = act;
            // The counter tracks started screens across activities. The manager stays alive while
            // at least one is started.
            activityCounter++;
            // A newly started screen cancels any exit requested by an earlier stop.
            mustDoExit = false;

            // Trigger any pending browse list change that the Browse Screen would have missed
            if ((screenID == BROWSE_SCREEN_ID) && pendingBrowseListNotification && (browseDelegate != null))
            {
                browseDelegate.displayAllBrowseItems(browseListRefresh, browseListIndex);
                pendingBrowseListNotification = false;
            }

        }
        else
        {
            activityCounter--;

            // Nil out the corresponding delegate
            if (screenID == BROWSE_SCREEN_ID)
            {
                browseDelegate = null;
            }
            else if (screenID == CONTROL_SCREEN_ID)
            {
                controlDelegate = null;
                adDelegate      = null;
            }
            else if (screenID == SETTINGS_SCREEN_ID)
            {
                settingsDelegate = null;
            }
            else if (screenID == DIAG_MSG_SCREEN_ID)
            {
                diagDelegate = null;
            }
            else if (screenID == SELECT_DEV_SCREEN_ID)
            {
                systemListDelegate = null;
            }
        }

        // Every start, and every stop that leaves a screen running, makes sure the admin is
        // running or will restart.
        if (activityCounter > 0)
        {
            // Make sure admin is running
            startAdmin();
        }
        else
        {
            // Clear out this, since now no activity (also avoids leaking it)
            activity = null;

            // Tell admin to stop as now no running activities
            if (initialised)
            {
                logDiag(E_GDT_INFO, "No activities running, stopping application manager ...", null);
                stopAdmin(false);
            }
        }
    } // EO activityNotification

    // Are String Resources Available
    private boolean stringResourcesAvailable()
    {
        // Test with one we know is in string resources file
        boolean r = false;

        try
        {
            // Any one known string acts as a probe. If it cannot be read, the resources are
            // treated as unavailable.
            activity.getResources().getString(R.string.search);
            r = true;
        }
        catch(Exception e)
        {
        }

        return r;
    } // EO stringResourcesAvailable


    // Set strings into subsystem
    private int setStrings()
    {
        int rc = E_RC_ERROR;

        // This requires an initialised native side and an attached activity. Otherwise it returns
        // E_RC_ERROR and sets nothing.
        if (initialised && (activity != null) && (activity.getResources() != null))
        {
            // Set App Version
            try
            {
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                setValue(E_GVT_APP_VERSION, stringToUTF8(pi.versionName), 0, 0, 0);
            }
            catch(Exception e)
            {
                // A fixed version string is sent if the package lookup fails.
                setValue(E_GVT_APP_VERSION, stringToUTF8("1.0"), 0, 0, 0);
            }

            // Set Local Device Name
            setValue(E_GVT_LOCAL_DEVICE_NAME, stringToUTF8("Android"), 0, 0, 0);

            // Set Local Device Language
            try
            {
                setValue(E_GVT_LOCAL_DEVICE_LANG, stringToUTF8(Locale.getDefault().toString().toLowerCase()), 0, 0, 0);
            }
            catch(Exception e)
            {
                // English is sent if the locale cannot be read.
                setValue(E_GVT_LOCAL_DEVICE_LANG, stringToUTF8("en"), 0, 0, 0);
            }

            try
            {
                // Set Strings we found

                // Search
                setValue(E_GVT_SEARCH_NAME, stringToUTF8(activity.getResources().getString(R.string.search)), 0, 0, 0);

                // Loading
                setValue(E_GVT_LOADING_NAME, stringToUTF8(activity.getResources().getString(R.string.loading)), 0, 0, 0);

                // Extra Internet List
                setValue(E_GVT_EXTRA_INTERNET_LIST_NAME, stringToUTF8(activity.getResources().getString(R.string.extra_internet_list)), 0, 0, 0);

                // Extra Feed
                setValue(E_GVT_EXTRA_FEED_NAME, stringToUTF8(activity.getResources().getString(R.string.extra_feed)), 0, 0, 0);

                // Music
                setValue(E_GVT_MUSIC_NAME, stringToUTF8(activity.getResources().getString(R.string.music)), 0, 0, 0);

                // Photos
                setValue(E_GVT_PHOTOS_NAME, stringToUTF8(activity.getResources().getString(R.string.photos)), 0, 0, 0);

                // Podcasts
                setValue(E_GVT_PODCASTS_NAME, stringToUTF8(activity.getResources().getString(R.string.podcasts)), 0, 0, 0);

                // Radio
                setValue(E_GVT_RADIO_NAME, stringToUTF8(activity.getResources().getString(R.string.radio)), 0, 0, 0);

                // Television
                setValue(E_GVT_TV_NAME, stringToUTF8(activity.getResources().getString(R.string.television)), 0, 0, 0);

                // Videos
                setValue(E_GVT_VIDEOS_NAME, stringToUTF8(activity.getResources().getString(R.string.videos)), 0, 0, 0);

                // Web Pages
                setValue(E_GVT_WEB_PAGES_NAME, stringToUTF8(activity.getResources().getString(R.string.web_pages)), 0, 0, 0);

                // Artist
                setValue(E_GVT_ARTIST_NAME, stringToUTF8(activity.getResources().getString(R.string.artist)), 0, 0, 0);

                // Album
                setValue(E_GVT_ALBUM_NAME, stringToUTF8(activity.getResources().getString(R.string.album)), 0, 0, 0);

                // All done, everything OK
                rc = E_RC_OK;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return rc;
    } // Eo setStrings


    // Static singleton getMgr
    public static GizmootMgr getMgr(Activity act)
    {
        // Instantiate if needed
        if (mgr == null)
        {
            // Load libraries
            System.loadLibrary("native-lib");

            // Create needed manager objects
            mgr = new GizmootMgr(act);
            // NetworkMgr receives the manager as its NetworkDelegate and reports connection
            // changes through onConnectionNotification.
            networkMgr = new NetworkMgr(mgr);
            //
            // Listen for Network connectivity changes for as long as the manager lives, whichever
            // screen shows:
            //
            IntentFilter f = new IntentFilter();
            f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            act.getApplicationContext().registerReceiver(networkMgr, f);
        }

        // All done
        return mgr;
    } // EO getMgr

    // Appends text to the diagnostics text buffer
    private void appendDiagText(String text)
    {
        if (text != null)
        {
            if (text.length() > 0)
            {
                diagText.append(DateFormat.getDateTimeInstance().format(new Date()));
                diagText.append(": ");
                diagText.append(text);

                // A newline is added only when the message lacks one, so each entry is one
                // timestamped line. Null or empty text adds nothing.
                if (text.charAt(text.length()-1) != '\n')
                {
                    diagText.append("\n");
                }
            }
        }
    } // EO appendDiagText

    // Truncate diagnostic text size (if needed)
    private void truncateDiagText()
    {
        // The length is counted in chars, not encoded bytes, so the limit is only approximate in
        // bytes for non-ASCII diagnostics.
        int n = diagText.length();

        if (n > DIAG_TEXT_MAX_NR_OF_BYTES)
        {
            // Each pass moves p just past the next newline. The loop stops at the first line start
            // that leaves at most DIAG_TEXT_MAX_NR_OF_BYTES characters after it. For example, with
            // n = 200050 and lines of 30 characters, p stops at 60, because 200050 - 60 = 199990
            // fits the limit.
            String s = "\n";
            int p    = 0;

            // A do-while is used so that at least one newline is searched for. If no newline
            // exists, p ends at -1 and nothing is deleted.
            do
            {
                p = diagText.indexOf(s, p);

                if (p != -1)
                {
                    p += s.length();
                }
            }
            while((p != -1) && (n-p > DIAG_TEXT_MAX_NR_OF_BYTES));

            // A line start equal to n would delete the whole buffer, so only a start strictly
            // inside the text is used.
            if ((p != -1) && (p < n))
            {
                // Truncate at line start
                diagText.delete(0, p);
            }
        }
    } // EO truncateDiagText

    // Download a file from a URL
    private void downloadURL(String fileURL, int timeoutSec)
    {
        HttpURLConnection uc = null;

        if (fileURL != null)
        {
            try
            {
                uc = (HttpURLConnection) new URL(fileURL).openConnection();

                // Set Timeout
                uc.setConnectTimeout(timeoutSec * 1000);
                uc.setReadTimeout(timeoutSec * 1000);

                // Read Input Stream
                InputStream is = new BufferedInputStream(uc.getInputStream());

                // Create Output Buffer
                ByteArrayBuffer ob = new ByteArrayBuffer(1024);

                // Read entire Input Stream
                byte[] buf = new byte[1024];
                int br = 0;

                while((br = is.read(buf)) != -1)
                {
                    ob.append(buf, 0, br);
                }

                // Notify Gizmoot Subsystem
                doOperationOnValue(E_GVT_FILE,
                                   E_GVOT_ADD,
                                   stringToUTF8(fileURL),
                                   ob.buffer(),
                                   0,
                                   ob.length(),
                                   0,
                                   0,
                                   0,
                                   0);
            } // EO try
            catch (IOException ioe)
            {
                logDiag(E_GDT_ERROR, "Problem downloading '%s'", fileURL);

                // Notify Gizmoot Subsystem
                doOperationOnValue(E_GVT_FILE,
                                   E_GVOT_ADD,
                                   stringToUTF8(fileURL),
                                   null,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);
            }
            finally
            {
                if (uc != null)
                {
                    // The connection is released on both success and failure.
                    uc.disconnect();
                }
            } //EO Finally code from try
        }
    } // EO downloadURL

    // Main UI processing loop
    private synchronized void UIProcessing()
    {
        int n,iValue1;
        String s1;
        boolean done,appendedDiagText,b;

        // Check if initialised
        if (initialised)
        {
            // If we have a pending network notification then send to subsystem
            if (pendingNetworkNotification)
            {
                int conType = E_NCT_NONE;

                // Convert enum values to our constants
                switch (networkMgr.connectionType)
                {
                    case E_NCT_WIFI:
                        conType = E_NCT_WIFI;
                        break;

                    case E_NCT_WAN:
                        conType = E_NCT_WAN;
                        break;
                }

                // Alert message
                if (conType != E_NCT_WIFI)
                {
                    displayAlertMsg(R.string.no_wifi_connection);
                }

                // Send notification
                networkConnectionNotification(conType, stringToUTF8(networkMgr.SSID), stringToUTF8(networkMgr.IPAddress), stringToUTF8(networkMgr.Netmask), networkMgr.DNS);

                // Notification has been sent
                pendingNetworkNotification = false;
                // This gates creation of the local player and media system below until the native
                // side has received at least one network state.
                networkStateSent           = true;
            }

            // Now do local player stuff (no point doing if there is no network)
            if (networkStateSent)
            {
                if (localMediaPlayer == null)
                {
                    // You create it
                    localMediaPlayer = new LocalMediaPlayer();

                    // A constructor never returns null, so this branch is not reached.
                    if (localMediaPlayer == null)
                    {
                        logDiag(E_GDT_ERROR, "Problem creating local media player", null);
                    }
                    else
                    {
                        // If no connection then the player must suspend
                        localMediaPlayer.suspend(networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_NONE);
                    }
                }
                else
                {
                    // Do it
                    localMediaPlayer.doProcessing();
                }


                // Now check for local media system
                if (localMediaSystem == null)
                {
                    // You create it
                    localMediaSystem = new LocalMediaSystem();

                    if (localMediaSystem == null)
                    {
                        logDiag(E_GDT_ERROR, "Problem creating local media system", null);
                    }
                }
            }

            // Now Gizmoot specific stuff
            n                   = getNumberOfNotifications();
            appendedDiagText    = false;
            done                = false;
            byte[] bArg         = null;

            // n is read once before the loop, so notifications that arrive during this pass wait
            // for the next timer tick.
            while((n > 0) && !done)
            {
                // The native side keeps a "current" notification. The getNextNotification*Value
                // calls read fields of that same notification until deleteNotification moves on,
                // so their index arguments select a field, not a notification.
                switch(getNextNotificationType())
                {
                    case E_GNT_LOG_MSG:
                        // Nothing atm
                        break;

                    case E_GNT_DIAG_MSG:
                        appendDiagText(UTF8ToString(getNextNotificationValue(0)));
                        appendedDiagText = true;
                        break;

                    case E_GNT_NETWORK_CONN:
                        // Ignore if suspended, watch for this coming late
                        if (!suspended())
                        {
                            // The settings screen might be visible and also needs to be told
                            if (settingsDelegate != null)
                            {
                                settingsDelegate.displayIPConfig();
                            }

                            // If no connection then the player must suspend
                            if (localMediaPlayer != null)
                            {
                                localMediaPlayer.suspend(networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_NONE);
                            }

                            // Alert user about change in IP address
                            if (getNextNotificationIntValue(0) != 0)
                            {
                                displayAlertMsg(R.string.ip_address_has_changed);
                            }
                        }
                        break;

                    case E_GNT_BROWSE_LIST_CHANGED:
                        if (browseDelegate != null)
                        {
                            browseDelegate.displayAllBrowseItems(getNextNotificationIntValue(0) != 0, getNextNotificationIntValue(1));
                        }
                        else
                        {
                            browseListRefresh = getNextNotificationIntValue(0) != 0;
                            browseListIndex   = getNextNotificationIntValue(1);

                            // Remember we did this change
                            pendingBrowseListNotification = true;
                        }
                        break;

                    case E_GNT_BROWSE_TITLE_CHANGED:
                        s1 = UTF8ToString(getNextNotificationValue(0));

                        // Use it, otherwise fall back to default title
                        if (s1 != null)
                        {
                            // A non-zero second field asks for the title to be looked up as a
                            // string resource. Otherwise the text is shown as given.
                            if (getNextNotificationIntValue(1) != 0)
                            {
                                // Translated to current language
                                browseListTitle = translateString(s1);
                            }
                            else
                            {
                                // Just use it
                                browseListTitle = s1;
                            }
                        }
                        else if (activity != null)
                        {
                            browseListTitle = activity.getResources().getString(R.string.browse);
                        }

                        // If we have a delegate then do it there
                        if (browseDelegate != null)
                        {
                            // A null title can remain when the activity was null, hence the fixed
                            // fallback text.
                            browseDelegate.setBrowseTitle((browseListTitle != null) ? browseListTitle : "Browse");
                        }
                        break;

                    case E_GNT_SELECT_DEVICE:
                        // Switch to new screen
                        if (browseDelegate != null)
                        {
                            browseDelegate.showSelectDeviceScreen();
                        }
                        break;


                    case E_GNT_DEVICE_LIST_CHANGED:
                        // Do it if we have any delegate
                        if (systemListDelegate != null)
                        {
                            systemListDelegate.systemListChanged();
                        }

                        // Alert message
                        if (activity != null && (getNextNotificationIntValue(1) == 1))
                        {
                            s1 = UTF8ToString(getNextNotificationValue(0));

                            if (s1 != null)
                            {
                                Toast.makeText(activity, s1, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;

                    case E_GNT_CONTROL_DEVICE_CHANGED:
                        if (controlDelegate != null)
                        {
                            s1      = UTF8ToString(getNextNotificationValue(0));
                            iValue1 = getNextNotificationIntValue(0);

                            if (s1 != null)
                            {
                                if (deviceNameMustBeTranslated(E_GVST_ANY, -1))
                                {
                                    // Translate the name with whatever string resources are available in the app
                                    s1 = translateString(s1);
                                }

                                // Tell the Control Screen
                                controlDelegate.setSystemName(s1, iValue1 != 0);
                            }
                        }
                        break;

                    case E_GNT_NO_CONTROL_DEVICE:
                        // Tell the Control Screen
                        if (controlDelegate != null)
                        {
                            controlDelegate.noSystemSelected();
                        }
                        break;

                    case E_GNT_DEVICE_CANNOT_PLAY_ITEM:
                        displayAlertMsg(R.string.device_cannot_play_media_format);
                        break;

                    case E_GNT_SHOW_CONTROL:
                        // Switch to new Activity ?
                        if (activity != null)
                        {
                            // Only if the control screen is not already showing
                            if (controlDelegate == null)
                            {
                                logDiag(E_GDT_INFO, "Showing control screen ...", null);
                                activity.startActivity(new Intent(activity, ControlScreen.class));
                                activity.finish();
                            }
                        }
                        break;

                    case E_GNT_SET_POS_DUR:
                        if (controlDelegate != null)
                        {
                            controlDelegate.setPositionDuration(getNextNotificationIntValue(0), getNextNotificationIntValue(1), getNextNotificationIntValue(2) != 0);
                        }
                        break;

                    case E_GNT_SET_TEXT:
                        if (controlDelegate != null)
                        {
                            controlDelegate.setText(UTF8ToString(getNextNotificationValue(0)), getNextNotificationIntValue(0) != 0);
                        }
                        break;

                    case E_GNT_SET_VOLUME:
                        if (controlDelegate != null)
                        {
                            controlDelegate.setVolume(getNextNotificationIntValue(0), getNextNotificationIntValue(1) != 0);
                        }
                        break;

                    case E_GNT_SET_OPS:
                        if (controlDelegate != null)
                        {
                            controlDelegate.setOps(getNextNotificationIntValue(0), getNextNotificationIntValue(1), getNextNotificationIntValue(2) != 0);
                        }
                        break;

                    case E_GNT_SET_ARTWORK:
                        if (controlDelegate != null)
                        {
                            controlDelegate.setArtwork(UTF8ToString(getNextNotificationValue(0)), getNextNotificationIntValue(1), getNextNotificationIntValue(2) != 0);
                        }
                        break;

                    case E_GNT_SET_WEB_PAGE:
                        if (controlDelegate != null)
                        {
                            controlDelegate.setWebPage(UTF8ToString(getNextNotificationValue(0)), getNextNotificationIntValue(1) != 0);
                        }
                        break;

                    case E_GNT_ADD_TO_FAVORITES:
                        if (controlDelegate != null)
                        {
                            controlDelegate.enableAddToFavorites(getNextNotificationIntValue(0) != 0);
                        }
                        break;

                    case E_GNT_DEVICE_SEARCH:
                        // Alert user
                        displayAlertMsg(R.string.searching_for_media_servers_and_players);
                        break;

                    case E_GNT_BROWSE_QUERY:
                        iValue1 = getNextNotificationIntValue(0);

                        // Operation in progress
                        if (browseDelegate != null)
                        {
                            browseDelegate.setBusyState(iValue1 != 0);
                        }

                        // An error sound plays only when the operation has finished (first field
                        // zero) and the second field is also zero. A query still in progress never
                        // beeps.
                        if ((iValue1 == 0) && (getNextNotificationIntValue(1) == 0))
                        {
                            playError();
                        }
                        break;

                    case E_GNT_DEVICE_OPERATION:
                        iValue1 = getNextNotificationIntValue(0);

                        // Operation in progress
                        if (controlDelegate != null)
                        {
                            controlDelegate.setBusyState(iValue1 != 0);
                        }

                        // This uses the same completion rule as the browse query, with the busy
                        // state going to the control screen instead.
                        if ((iValue1 == 0) && (getNextNotificationIntValue(1) == 0))
                        {
                            playError();
                        }
                        break;

                    case E_GNT_SHOW_SEARCH:
                        // Should be visible ?
                        if (browseDelegate != null)
                        {
                            iValue1 = getNextNotificationIntValue(0);

                            if (iValue1 != 0)
                            {
                                browseDelegate.showSearchScreen(iValue1, getNextNotificationIntValue(1));
                            }
                        }
                        break;

                    case E_GNT_MEDIA_FILE_DOWNLOADED:
                        // Get key
                        s1 = UTF8ToString(getNextNotificationValue(0));

                        // Get any data
                        bArg = getNextNotificationValue(1);

                        // Work out what type
                        switch(getNextNotificationIntValue(4))
                        {
                            // Add to image cache if one of the above types
                            case E_GMT_PHOTO:
                            case E_GMT_MUSIC_COVER_ART:
                                if ((imageCache != null) && (s1 != null) && (bArg != null))
                                {
                                    imageCache.imageRead(s1, bArg);
                                }
                                break;

                            // Load image to local ad banner
                            case E_GMT_AD_BANNER:
                                if (s1 != null)
                                {
                                    b = false;

                                    if (bArg != null)
                                    {
                                        // Create
                                        adBannerImage = BitmapFactory.decodeByteArray(bArg, 0, bArg.length);

                                        if (adBannerImage != null)
                                        {
                                            logDiag(E_GDT_INFO, "Downloaded Ad banner image '%s'", s1);
                                            b = true;
                                        }
                                    }

                                    // Deal with Ad Display
                                    if (b)
                                    {
                                        if (adDelegate != null)
                                        {
                                            adDelegate.setAdBannerImage(adBannerImage);
                                        }
                                    }
                                    else
                                    {
                                        logDiag(E_GDT_ERROR, "Problem downloading Ad banner image '%s'", s1);
                                    }
                                }
                                break;
                        }
                        break;

                    case E_GNT_AD_AVAILABLE:
                        s1 = UTF8ToString(getNextNotificationValue(0));
                        String s2 = UTF8ToString(getNextNotificationValue(1));

                        if ((s1 != null) && (s2 != null))
                        {
                            b = false;

                            // The banner image is cleared and fetched again only when the banner
                            // URL differs from the last one. The same URL arriving again keeps the
                            // existing bitmap and starts no fetch.
                            if (adBannerUrl != null)
                            {
                                if (adBannerUrl.compareTo(s1) != 0)
                                {
                                    adBannerUrl   = s1;
                                    adBannerImage = null;
                                    b = true;
                                }
                            }
                            else
                            {
                                adBannerUrl   = s1;
                                adBannerImage = null;
                                b = true;
                            }

                            // Always remember Ad URL to go to when clicked
                            adUrl = s2;

                            // Fetch image if the banner changed
                            if (b)
                            {
                                // Go and fetch image for Ad banner
                                fetchImageForURL(adBannerUrl, 0, 0, E_GMT_AD_BANNER);
                            }
                        }
                        break;

                    case E_GNT_READ_URL:
                    {
                        // Get URL
                        final String fileURL = UTF8ToString(getNextNotificationValue(0));
                        final int timeoutSec = getNextNotificationIntValue(1);

                        // Download URL asynchronously
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                downloadURL(fileURL, timeoutSec);
                            }

                        }).start();

                        // Stop processing notifications this cycle
                        done = true;
                        break;
                    }

                    case E_GNT_ADD_ITEM_TO_PLAY_QUEUE:
                        // Alert msg for now
                        mgr.displayAlertMsg(R.string.added_to_play_queue);
                        break;

                    case E_GNT_APP_VERSION_TOO_OLD:
                        // Alert msg for now
                        mgr.displayAlertMsg(R.string.app_too_old_message);

                        // Switch to exit screen
                        try
                        {
                            // activity can be null here because no null check precedes this call.
                            // The catch absorbs that along with any failure to start the exit
                            // screen.
                            activity.startActivity(new Intent(activity, ExitScreen.class));
                            activity.finish();
                        }
                        catch(Exception e)
                        {
                            // Nothing to do
                        }
                        break;

                } // EO switch

                // Delete Notification
                deleteNotification();

                // Decrement count
                n--;

            } // EO while loop

            // Any diagnostics text appended ?
            if (appendedDiagText)
            {
                // Truncate diag text if reached max size
                truncateDiagText();

                // Update we have new Diagnostics info
                if (diagDelegate != null)
                {
                    diagDelegate.showDiagText();
                }
            }
        } // EO if initialised
    } // EO UIProcessing


    // Play a sound
    private void playSound(int soundID)
    {
        if (playSounds)
        {
            // Check generator (best to do this lazily)
            if (toneGen == null)
            {
                // The generator is created on the first sound, at volume 50 on the music stream.
                toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
            }

            // Play tone
            toneGen.startTone(soundID, 100);
        }
    } // EO playSound

    // Play an error sound
    protected void playError()
    {
        playSound(ToneGenerator.TONE_SUP_ERROR);
    } // EO playError

    // Play a beep
    protected void playBeep()
    {
        playSound(ToneGenerator.TONE_CDMA_PIP); // Beep tone
    }

    // Get Current Browse Tree Level
    protected int getCurrentBrowseTreeLevel()
    {
        return getIntValue(E_GVT_BROWSE_TREE_LEVEL, null, 0, E_GVST_ANY);
    } // EO getCurrentBrowseTreeLevel

    // Get number of browse items
    protected int getNumberOfBrowseItems()
    {
        return getIntValue(E_GVT_BROWSE_NR_OF_ITEMS, null, 0, E_GVST_ANY);
    } // EO getNumberOfBrowseItems

    // Browse Item Enabled
    protected boolean browseItemEnabled(int itemIndex)
    {
        // A native result of 0 means disabled. Any non-zero value counts as enabled.
        return getIntValue(E_GVT_BROWSE_ITEM_ENABLED, null, itemIndex, E_GVST_ANY) != 0;
    } // EO browseItemEnabled

    // Get Browse Item Name
    protected String getBrowseItemName(int itemIndex)
    {
        return CharEncodingToString(getStringValue(E_GVT_BROWSE_ITEM_NAME, null, itemIndex, E_GVST_ANY));
    } // EO getBrowseItemName

    // Get Browse Item Detail
    protected String getBrowseItemDetail(int itemIndex)
    {
        return CharEncodingToString(getStringValue(E_GVT_BROWSE_ITEM_DETAIL, null, itemIndex, E_GVST_ANY));
    } // EO getBrowseItemDetail

    // Browse Item Name Must Be Translated
    protected boolean browseItemNameMustBeTranslated(int itemIndex)
    {
        return getIntValue(E_GVT_BROWSE_ITEM_NAME_TRANSLATE, null, itemIndex, E_GVST_ANY) != 0;
    } // EO browseItemNameMustBeTranslated

    // Browse Item Detail Must Be Translated
    protected boolean browseItemDetailMustBeTranslated(int itemIndex)
    {
        return getIntValue(E_GVT_BROWSE_ITEM_DETAIL_TRANSLATE, null, itemIndex, E_GVST_ANY) != 0;
    } // EO browseItemDetailMustBeTranslated

    // Browse Item Is loading
    protected boolean browseItemIsLoading(int itemIndex)
    {
        return getIntValue(E_GVT_BROWSE_ITEM_LOADING, null, itemIndex, E_GVST_ANY) != 0;
    } // EO browseItemIsLoading

    // Current Browse Container Is Editable
    protected boolean currentBrowseContainerIsEditable()
    {
        return getIntValue(E_GVT_BROWSE_CONTAINER_EDITABLE, null, 0, E_GVST_ANY) != 0;
    } // EO currentBrowseContainerIsEditable

    // Browse Go Up A Level
    protected boolean browseGoUp()
    {
        // These browse operations all act on the current tree level. Up takes no index, while
        // select, delete and search take the item index.
        return doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_UP, null, null, 0, 0, 0, 0, 0, 0) == E_RC_OK;
    } // EO browseGoUp

    // Browse Go Down A Level
    protected boolean browseGoDownToItem(int itemIndex)
    {
        return doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_SELECT, null, null, itemIndex, 0, 0, 0, 0, 0) == E_RC_OK;
    } // EO browseGoDownToItem

    // Browse Delete Item
    protected boolean browseDeleteItem(int itemIndex)
    {
        return doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_DELETE, null, null, itemIndex, 0, 0, 0, 0, 0) == E_RC_OK;
    } // EO browseDeleteItem

    // Browse Requery
    protected boolean browseRequery()
    {
        return doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_QUERY, null, null, 0, 0, 0, 0, 0, 0) == E_RC_OK;
    } // EO browseRequery

    // Browse Search
    protected boolean browseSearch(int itemIndex, int eSearchType)
    {
        return doOperationOnValue(E_GVT_BROWSE_TREE_LEVEL, E_GVOT_SEARCH, null, null, itemIndex, eSearchType, 0, 0, 0, 0) == E_RC_OK;
    } // EO browseSearch

    // Get Number Of Devices
    protected int getNumberOfDevices(int eSelType)
    {
        return getNumberOfValues(E_GVT_DEVICE_NAME, eSelType, 0);
    } // EO getNumberOfDevices

    // Get Device Name
    protected String getDeviceName(int eSelType, int deviceIndex)
    {
        return UTF8ToString(getStringValue(E_GVT_DEVICE_NAME, null, deviceIndex, eSelType));
    } // EO getDeviceName

    // Device Name Must Be Translated
    protected boolean deviceNameMustBeTranslated(int eSelType, int deviceIndex)
    {
        return getIntValue(E_GVT_DEVICE_NAME_TRANSLATE, null, deviceIndex, eSelType) != 0;
    } // EO deviceNameMustBeTranslated

    // Get Device Detail
    protected String getDeviceDetail(int eSelType, int deviceIndex)
    {
        return UTF8ToString(getStringValue(E_GVT_DEVICE_DETAIL, null, deviceIndex, eSelType));
    } // EO getDeviceDetail

    // Device Can Play Item
    protected int deviceCanPlayItem(int eSelType, int deviceIndex)
    {
        return getIntValue(E_GVT_DEVICE_CAN_PLAY_ITEM, null, deviceIndex, eSelType);
    } // EO deviceCanPlayItem

    // Device Can have Alias
    protected boolean deviceCanHaveAlias(int eSelType, int deviceIndex)
    {
        return getIntValue(E_GVT_DEVICE_CAN_HAVE_ALIAS, null, deviceIndex, eSelType) != 0;
    } // EO deviceCanHaveAlias

    // Currently Selected Control System Is Local
    protected boolean currentlySelectedControlSystemIsLocal()
    {
        return getIntValue(E_GVT_CUR_DEVICE_IS_LOCAL, null, 0, E_GVST_ANY) != 0;
    } // EO currentlySelectedControlSystemIsLocal

    // Device Selected
    protected void deviceSelected(int eSelType, int deviceIndex, boolean forBrowsing)
    {
        // An error sound plays if the native side refuses the selection.
        if (doOperationOnValue(E_GVT_DEVICE_NAME, E_GVOT_SELECT, null, null, deviceIndex, eSelType, forBrowsing ? 1 : 0, 0, 0, 0) != E_RC_OK)
        {
            playError();
        }
    } // EO deviceSelected

    // Poll device status to update controlDelegate
    protected void pollDeviceStatus(boolean poll)
    {
        // Ignore return code as not important
        doOperationOnValue(E_GVT_DEVICE_NAME, E_GVOT_POLL_STATUS, null, null, poll ? 1 : 0, 0, 0, 0, 0, 0);
    } // EO pollDeviceStatus

    // Control Device Do Operation
    protected boolean controlDoOperation(int opBitmask, int iValue)
    {
        int opType = E_GVOT_NONE;
        boolean playSound = false;
        boolean r = false;

        // Work Out key
        if ((opBitmask & GOB_PLAY) != 0)
        {
            opType    = E_GVOT_PLAY;
            playSound = true;
        }
        else if ((opBitmask & GOB_PAUSE) != 0)
        {
            opType    = E_GVOT_PAUSE;
            playSound = true;
        }
        else if ((opBitmask & GOB_STOP) != 0)
        {
            opType    = E_GVOT_STOP;
            playSound = true;
        }
        else if ((opBitmask & GOB_PREV) != 0)
        {
            opType    = E_GVOT_PREV;
            playSound = true;
        }
        else if ((opBitmask & GOB_NEXT) != 0)
        {
            opType    = E_GVOT_NEXT;
            playSound = true;
        }
        else if ((opBitmask & GOB_SET_POSITION) != 0)
        {
            opType = E_GVOT_SET_POSITION;
        }
        else if ((opBitmask & GOB_SET_VOLUME) != 0)
        {
            opType = E_GVOT_SET_VOLUME_LEVEL;
        }
        else if ((opBitmask & GOB_MUTE) != 0)
        {
            opType    = E_GVOT_MUTE;
            playSound = true;
        }

        // Got an operation type
        if ((opType != E_GVOT_NONE) && (doOperationOnValue(E_GVT_DEVICE_NAME, opType, null, null, iValue, 0, 0, 0, 0, 0) == E_RC_OK))
        {
            if (playSound)
            {
                playBeep();
            }

            r = true;
        }

        // All done
        return r;
    } // EO controlDoOperation

    // Get MediaID from url
    protected String getMediaID(String mediaURL)
    {
        return UTF8ToString(getStringValue(E_GVT_MEDIA_FILE_ID, stringToUTF8(mediaURL), 0, E_GVST_ANY));
    } // EO getMediaID

    // Media URL is local
    protected boolean mediaURLIsLocal(String mediaURL)
    {
        return getIntValue(E_GVT_URL_IS_LOCAL, stringToUTF8(mediaURL), 0, E_GVST_ANY) != 0;
    } // EO mediaURLIsLocal

    // Play a web page URL
    protected boolean playWebPageURL(String mediaURL, String webPageURL)
    {
        // Notify subsystem
        return doOperationOnValue(E_GVT_DEVICE_NAME, E_GVOT_PLAY_WEB_PAGE_URL, stringToUTF8(mediaURL), stringToUTF8(webPageURL), 0, 0, 0, 0, 0, 0) == E_RC_OK;
    } // EO playWebPageURL


    // Get image cache size
    protected int getImageCacheSize()
    {
        return getIntValue(E_GVT_IMAGE_CACHE_SIZE, null, 0, E_GVST_ANY);
    } // EO getImageCacheSize

    // Set image cache size
    protected void setImageCacheSize(int maxNrOfImages)
    {
        // The cache size is sent to the native side as a decimal string, not as an integer
        // argument.
        setValue(E_GVT_IMAGE_CACHE_SIZE, stringToUTF8(Long.toString(maxNrOfImages)), 0, 0, 0);
    } // EO setImageCacheSize


    // Get langFilterOn
    protected boolean getLangFilterOn()
    {
        return getIntValue(E_GVT_LANG_FILTER_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getLangFilterOn

    // Set langFilterOn
    protected void setLangFilterOn(boolean on)
    {
        setValue(E_GVT_LANG_FILTER_ON, null, on ? 1 : 0, 0, 0);
    } // EO setLangFilterOn

    // Get lang on
    protected boolean getLangOn(int langIndex)
    {
        return getIntValue(E_GVT_LANG_ON, null, langIndex, E_GVST_ANY) != 0;
    } // EO getLangOn

    // Set lang on
    protected void setLangOn(int langIndex, boolean on)
    {
        setValue(E_GVT_LANG_ON, null, langIndex, on ? 1 : 0, 0);
    } // EO setLangOn

    // Get number of languages
    protected int getNumberOfLanguages()
    {
        return getNumberOfValues(E_GVT_LANG_NAME, E_GVST_ANY, 0);
    } // EO getNumberOfLanguages

    // Get lang name
    protected String getLanguageName(int langIndex)
    {
        // Always translate
        return translateString(UTF8ToString(getStringValue(E_GVT_LANG_NAME, null, langIndex, E_GVST_ANY)));
    } // EO getLanguageName

    // Get genre filter on
    protected boolean getGenreFilterOn()
    {
        return getIntValue(E_GVT_GENRE_FILTER_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getGenreFilterOn

    // Set genre filter on
    protected void setGenreFilterOn(boolean on)
    {
        setValue(E_GVT_GENRE_FILTER_ON, null, on ? 1 : 0, 0, 0);
    } // EO setGenreFilterOn

    // Set genre on
    protected void setGenreOn(int genreIndex, boolean on)
    {
        setValue(E_GVT_GENRE_ON, null, genreIndex, on ? 1 : 0, 0);
    } // EO setGenreOn

    // Get genre on
    protected boolean getGenreOn(int genreIndex)
    {
        return getIntValue(E_GVT_GENRE_ON, null, genreIndex, E_GVST_ANY) != 0;
    } // EO getGenreOn

    // Get number of genres
    protected int getNumberOfGenres()
    {
        return getNumberOfValues(E_GVT_GENRE_NAME, E_GVST_ANY, 0);
    } // EO getNumberOfGenres

    // Get genre name
    protected String getGenreName(int genreIndex)
    {
        // Always translate
        return translateString(UTF8ToString(getStringValue(E_GVT_GENRE_NAME, null, genreIndex, E_GVST_ANY)));
    } // EO getGenreName

    // Set diag category on
    protected void setDiagCategoryOn(int categoryIndex, boolean on)
    {
        setValue(E_GVT_DIAG_CATEGORY, null, categoryIndex, on ? 1 : 0, 0);
    } // EO setDiagCategoryOn

    // Get diag on
    protected boolean getDiagCategoryOn(int categoryIndex)
    {
        return getIntValue(E_GVT_DIAG_CATEGORY, null, categoryIndex, E_GVST_ANY) != 0;
    } // EO getDiagCategoryOn

    // Get number of diag categories
    protected int getNumberOfDiagCategories()
    {
        return getNumberOfValues(E_GVT_DIAG_CATEGORY, E_GVST_ANY, 0);
    } // EO getNumberOfDiagCategories

    // Get diag category name
    protected String getDiagCategoryName(int categoryIndex)
    {
        return UTF8ToString(getStringValue(E_GVT_DIAG_CATEGORY, null, categoryIndex, E_GVST_ANY));
    } // EO getDiagCategoryName



    // Set diag type on
    protected void setDiagTypeOn(int typeIndex, boolean on)
    {
        setValue(E_GVT_DIAG_TYPE, null, typeIndex, on ? 1 : 0, 0);
    } // EO setDiagTypeOn

    // Get diag type on
    protected boolean getDiagTypeOn(int typeIndex)
    {
        return getIntValue(E_GVT_DIAG_TYPE, null, typeIndex, E_GVST_ANY) != 0;
    } // EO getDiagTypeOn

    // Get number of diag types
    protected int getNumberOfDiagTypes()
    {
        return getNumberOfValues(E_GVT_DIAG_TYPE, E_GVST_ANY, 0);
    } // EO getNumberOfDiagTypes

    // Get diag type name
    protected String getDiagTypeName(int typeIndex)
    {
        return UTF8ToString(getStringValue(E_GVT_DIAG_TYPE, null, typeIndex, E_GVST_ANY));
    } // EO getDiagTypeName


    // Get devAliasOn
    protected boolean getDevAliasOn()
    {
        return getIntValue(E_GVT_DEV_ALIASES_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getDevAliasOn

    // Set devAliasOn
    protected void setDevAliasOn(boolean on)
    {
        setValue(E_GVT_DEV_ALIASES_ON, null, on ? 1 : 0, 0, 0);
    } // EO setDevAliasOn

    // Get devAlias
    protected String getDevAlias(int devIndex, int eSelType)
    {
        return UTF8ToString(getStringValue(E_GVT_DEV_ALIAS, null, devIndex, eSelType));
    } // EO getDevAlias

    // Set devAlias
    protected boolean setDevAlias(int devIndex, int eSelType, String s)
    {
        // Unlike the on/off setters, the device index and selection type go in the second and
        // third integer arguments.
        return setValue(E_GVT_DEV_ALIAS, stringToUTF8(s), 0, devIndex, eSelType) == E_RC_OK;
    } // EO setDevAlias


    // Get rememberDevicesOn
    protected boolean getRememberDevicesOn()
    {
        return getIntValue(E_GVT_REMEMBER_DEVICES_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getRememberDevicesOn

    // Set rememberDevicesOn
    protected void setRememberDevicesOn(boolean on)
    {
        setValue(E_GVT_REMEMBER_DEVICES_ON, null, on ? 1 : 0, 0, 0);
    } // EO setRememberDevicesOn

    // Get alwaysSelectDeviceOn
    protected boolean getAlwaysSelectDeviceOn()
    {
        return getIntValue(E_GVT_ALWAYS_SELECT_DEVICE, null, 0, E_GVST_ANY) != 0;
    } // EO getAlwaysSelectDeviceOn

    // Set alwaysSelectDeviceOn
    protected void setAlwaysSelectDeviceOn(boolean on)
    {
        setValue(E_GVT_ALWAYS_SELECT_DEVICE, null, on ? 1 : 0, 0, 0);
    } // EO setAlwaysSelectDeviceOn


    // Get loopOn
    protected boolean getLoopOn()
    {
        return getIntValue(E_GVT_LOOP_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getLoopOn

    // Set loopOn
    protected void setLoopOn(boolean on)
    {
        setValue(E_GVT_LOOP_ON, null, on ? 1 : 0, 0, 0);
    } // EO setLoopOn

    // Get shuffleOn
    protected boolean getShuffleOn()
    {
        return getIntValue(E_GVT_SHUFFLE_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getShuffleOn

    // Set shuffleOn
    protected void setShuffleOn(boolean on)
    {
        setValue(E_GVT_SHUFFLE_ON, null, on ? 1 : 0, 0, 0);
    } // EO setShuffleOn

    // Get playQueueOn
    protected boolean getPlayQueueOn()
    {
        return getIntValue(E_GVT_PLAY_QUEUE_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getPlayQueueOn

    // Set playQueueOn
    protected void setPlayQueueOn(boolean on)
    {
        setValue(E_GVT_PLAY_QUEUE_ON, null, on ? 1 : 0, 0, 0);
    } // EO setPlayQueueOn


    // Get controlVolumeOn
    protected boolean getControlVolumeOn()
    {
        return getIntValue(E_GVT_CONTROL_VOLUME_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getControlVolumeOn

    // Set controlVolumeOn
    protected void setControlVolumeOn(boolean on)
    {
        setValue(E_GVT_CONTROL_VOLUME_ON, null, on ? 1 : 0, 0, 0);
    } // EO setControlVolumeOn

    // Get sharePhotosOn
    protected boolean getSharePhotosOn()
    {
        return getIntValue(E_GVT_SHARE_PHOTOS_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getSharePhotosOn

    // Set sharePhotosOn
    protected void setSharePhotosOn(boolean on)
    {
        setValue(E_GVT_SHARE_PHOTOS_ON, null, on ? 1 : 0, 0, 0);
    } // EO setSharePhotosOn

    // Get shareMusicOn
    protected boolean getShareMusicOn()
    {
        return getIntValue(E_GVT_SHARE_MUSIC_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getShareMusicOn

    // Set shareMusicOn
    protected void setShareMusicOn(boolean on)
    {
        setValue(E_GVT_SHARE_MUSIC_ON, null, on ? 1 : 0, 0, 0);
    } // EO setShareMusicOn

    // Get shareFavoritesOn
    protected boolean getShareFavoritesOn()
    {
        return getIntValue(E_GVT_SHARE_FAVORITES_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getShareFavoritesOn

    // Set shareFavoritesOn
    protected void setShareFavoritesOn(boolean on)
    {
        setValue(E_GVT_SHARE_FAVORITES_ON, null, on ? 1 : 0, 0, 0);
    } // EO setShareFavoritesOn


    // Get sharePlayerOn
    protected boolean getSharePlayerOn()
    {
        return getIntValue(E_GVT_SHARE_PLAYER_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getSharePlayerOn

    // Set sharePlayerOn
    protected void setSharePlayerOn(boolean on)
    {
        setValue(E_GVT_SHARE_PLAYER_ON, null, on ? 1 : 0, 0, 0);
    } // EO setSharePlayerOn

    // Get slideshowOn
    protected boolean getSlideshowOn()
    {
        return getIntValue(E_GVT_SLIDESHOW_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getSlideshowOn

    // Set slideshowOn
    protected void setSlideshowOn(boolean on)
    {
        setValue(E_GVT_SLIDESHOW_ON, null, on ? 1 : 0, 0, 0);
    } // EO setSlideshowOn

    // Get slideshow interval
    protected String getSlideshowInterval()
    {
        // Index -1 is used for single-valued settings that have no list position.
        return UTF8ToString(getStringValue(E_GVT_SLIDESHOW_INTERVAL, null, -1, E_GVST_ANY));
    } // EO getSlideshowInterval

    // Set slideshow interval
    protected boolean setSlideshowInterval(String s)
    {
        return setValue(E_GVT_SLIDESHOW_INTERVAL, stringToUTF8(s), 0, 0, 0) == E_RC_OK;
    } // EO setSlideshowInterval


    // Get showArtworkOn
    protected boolean getShowArtworkOn()
    {
        return getIntValue(E_GVT_SHOW_ARTWORK_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getShowArtworkOn

    // Set showArtworkOn
    protected void setShowArtworkOn(boolean on)
    {
        setValue(E_GVT_SHOW_ARTWORK_ON, null, on ? 1 : 0, 0, 0);
    } // EO setShowArtworkOn

    // Get showAdsOn
    protected boolean getShowAdsOn()
    {
        return getIntValue(E_GVT_SHOW_ADS_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getShowAdsOn

    // Set showAdsOn
    protected void setShowAdsOn(boolean on)
    {
        setValue(E_GVT_SHOW_ADS_ON, null, on ? 1 : 0, 0, 0);
    } // EO setShowAdsOn

    // Get soundEffectsOn
    protected boolean getSoundEffectsOn()
    {
        return getIntValue(E_GVT_SOUND_EFFECTS_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getSoundEffectsOn

    // Set soundEffectsOn
    protected void setSoundEffectsOn(boolean on)
    {
        // The local flag changes at once, so sounds follow the new setting even before the native
        // side stores it.
        playSounds = on;

        setValue(E_GVT_SOUND_EFFECTS_ON, null, on ? 1 : 0, 0, 0);
    } // EO setSoundEffectsOn



    // Get ExtraMediaListOn
    protected boolean getExtraMediaListOn()
    {
        return getIntValue(E_GVT_EXTRA_MEDIA_LIST_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getExtraMediaListOn

    // Set ExtraMediaListOn
    protected void setExtraMediaListOn(boolean on)
    {
        setValue(E_GVT_EXTRA_MEDIA_LIST_ON, null, on ? 1 : 0, 0, 0);
    } // EO setExtraMediaListOn

    // Get ExtraMediaListURL
    protected String getExtraMediaListURL()
    {
        return UTF8ToString(getStringValue(E_GVT_EXTRA_MEDIA_LIST_URL, null, -1, E_GVST_ANY));
    } // EO getExtraMediaListURL

    // Set ExtraMediaListURL
    protected boolean setExtraMediaListURL(String s)
    {
        return setValue(E_GVT_EXTRA_MEDIA_LIST_URL, stringToUTF8(s), 0, 0, 0) == E_RC_OK;
    } // EO setExtraMediaListURL



    // Get ExtraFeedOn
    protected boolean getExtraFeedOn()
    {
        return getIntValue(E_GVT_EXTRA_FEED_ON, null, 0, E_GVST_ANY) != 0;
    } // EO getExtraFeedOn

    // Set ExtraFeedOn
    protected void setExtraFeedOn(boolean on)
    {
        setValue(E_GVT_EXTRA_FEED_ON, null, on ? 1 : 0, 0, 0);
    } // EO setExtraFeedOn

    // Get ExtraFeedURL
    protected String getExtraFeedURL()
    {
        return UTF8ToString(getStringValue(E_GVT_EXTRA_FEED_URL, null, -1, E_GVST_ANY));
    } // EO getExtraFeedURL

    // Set ExtraFeedURL
    protected boolean setExtraFeedURL(String s)
    {
        return setValue(E_GVT_EXTRA_FEED_URL, stringToUTF8(s), 0, 0, 0) == E_RC_OK;
    } // EO setExtraFeedURL


    // Get Fav Folder
    protected String getFavFolder()
    {
        return UTF8ToString(getStringValue(E_GVT_FAV_FOLDER, null, -1, E_GVST_ANY));
    } // EO getFavFolder

    // Add to favorites folder
    protected boolean addToFavorites(String s)
    {
        return doOperationOnValue(E_GVT_FAV_FOLDER, E_GVOT_ADD, stringToUTF8(s), null, 0, 0, 0, 0, 0, 0) == E_RC_OK;
    } // EO addToFavorites

    // Get search value
    protected String getSearchValue(int valueType)
    {
        return UTF8ToString(getStringValue(valueType, null, -1, E_GVST_ANY));
    } // EO getSearchValue

    // Set search value
    protected boolean setSearchValue(int valueType, String s)
    {
        return setValue(valueType, stringToUTF8(s), 0, 0, 0) == E_RC_OK;
    } // EO setSearchValue


    // Set ad size
    protected void setAdSize(int adWidth, int adHeight)
    {
        setValue(E_GVT_AD_SIZE, null, adWidth, adHeight, 0);
    } // EO setAdSize

    // Set ad banner size
    protected void setAdBannerSize(int adWidth, int adHeight)
    {
        setValue(E_GVT_AD_BANNER_SIZE, null, adWidth, adHeight, 0);
    } // EO setAdBannerSize


    // Fetch image for url
    protected boolean fetchImageForURL(String imageURL, int w, int h, int mediaType)
    {
        int rc = doOperationOnValue(E_GVT_MEDIA_FILE, E_GVOT_FETCH, stringToUTF8(imageURL), null, 0, 0, w, h, mediaType, 0);
        // E_RC_BUSY counts as success because the fetch has been queued and the result arrives
        // later as E_GNT_MEDIA_FILE_DOWNLOADED.
        boolean r = ((rc == E_RC_OK) || (rc == E_RC_BUSY));

        if (!r)
        {
            logDiag(E_GDT_ERROR, "Problem downloading image '%s'", (imageURL == null) ? "" : imageURL);
        }

        return r;
    } // EO fetchImageForURL


    // Get ad URL
    protected String getAdURL()
    {
        return UTF8ToString(getStringValue(E_GVT_AD_URL, null, 0, E_GVST_ANY));
    } // EO getAdURL


    // Translate Resource String
    protected String translateString(String s)
    {
        String r = null;

        if ((s != null) && (activity != null))
        {
            try
            {
                // Normalise
                String n = s.toLowerCase().replace(' ', '_').replace('-', '_').replace('/', '_').replace('&', 'n');

                int resId = activity.getResources().getIdentifier(n, "string", activity.getPackageName());

                // getIdentifier returns 0 when no resource of that name exists in the app package.
                if (resId != 0)
                {
                    r = activity.getString(resId);
                }
            }
            catch(Exception e)
            {
                // Not a usable resource name
            }
        }

        // Fallback to not translated name
        if (r == null)
        {
            r = s;
        }

        return r;
    } // EO translateString

    // Translate byte array interface
    public byte[] translateBytes(byte[] s)
    {
        return stringToUTF8(translateString(UTF8ToString(s)));
    } // EO translateBytes

    // Get a UUID
    public byte[] getUUID()
    {
        return stringToUTF8(UUID.randomUUID().toString());
    }


    // Used to convert from typical 8 bits char encoding, if invalid then defaults to ISO 8859-1 charset
    public String CharEncodingToString(byte[] ba)
    {
        String r = null;

        if (ba != null)
        {
            try
            {
                r = new String(ba, "UTF-8");

                // U+FFFD appears when bytes are not valid UTF-8. The same bytes are then read as
                // ISO-8859-1, which accepts every byte value.
                if (r.contains("\uFFFD"))
                {
                    r = new String(ba, "ISO-8859-1");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return r;
    } // EO CharEncodingToString


    // Decode bytes as UTF-8 and re-encode them as UTF-8
    public byte[] unicodeToUTF8(byte[] ba)
    {
        byte[] r = null;

        if (ba != null)
        {
            try
            {
                // Invalid UTF-8 sequences become U+FFFD here, so the returned bytes are always
                // valid UTF-8.
                String s = new String(ba, utf8Charset);
                r = stringToUTF8(s);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return r;
    } // EO unicodeToUTF8

    // Return Random number up to max
    public int getRandomInt(int maxValue)
    {
        int r = 0;

        // A maxValue of 1, zero or a negative value always returns 0, and no Random is created.
        if (maxValue > 1)
        {
            Random ro = new Random();
            // nextInt() % maxValue lies strictly between -maxValue and maxValue, and the sign flip
            // below maps it into 0 to maxValue-1. For example, nextInt() = -7 with maxValue = 5
            // gives -2, which becomes 2.
            r = ro.nextInt() % maxValue;
        }

        // Not negative
        if (r < 0)
        {
            r = -r;
        }

        return r;
    } // EO getRandomInt


    // Get number of files in a directory
    public int getNumberOfFilesInDir(byte[] path)
    {
        int r = 0;

        if (path != null)
        {
            File file = new File(UTF8ToString(path));

            if (file.isDirectory())
            {
                // list() returns null if the directory cannot be read, and length would then
                // throw.
                r = file.list().length;
            }
        }

        return r;
    } // EO getNumberOfFilesInDir

    // Get directory file at index's filename
    public byte[] getDirFilename(byte[] path, int index)
    {
        String r = null;

        if (path != null)
        {
            try
            {
                // Have directory
                File file = new File(UTF8ToString(path));

                if (file.isDirectory())
                {
                    // Yes so list files
                    r = file.list()[index];
                }
            }
            catch (ArrayIndexOutOfBoundsException aioobe)
            {
                // Usually end of list
            }
            catch(Exception e)
            {
                // Forget it
            }
        }

        return stringToUTF8(r);
    } // EO getDirFilename

    // Create Directory
    public int createDir(byte[] path)
    {
        boolean r = false;

        if (path != null)
        {
            File file = new File(UTF8ToString(path));

            // A directory that already exists counts as success. mkdirs also creates any missing
            // parents.
            if (!file.exists())
            {
                r = file.mkdirs();
            }
            else
            {
                r = true;
            }
        }

        return r ? E_RC_OK : E_RC_ERROR;
    } // EO createDir

    // Get file size
    public long getFileSize(byte[] path)
    {
        long r = 0;

        if (path != null)
        {
            File file = new File(UTF8ToString(path));

            if (file.exists())
            {
                // A missing file reports size 0, the same as an empty file.
                r = file.length();
            }
        }

        return r;
    } // EO getFileSize

    // Get Modification Date and Time
    public long getFileModDateTime(byte[] path)
    {
        long r = 0;

        if (path != null)
        {
            File file = new File(UTF8ToString(path));

            if (file.exists())
            {
                // This returns seconds since the epoch, and 0 for a missing file.
                r = file.lastModified() / 1000; // Seconds rather than milliseconds
            }
        }

        return r;
    } // EO getFileModDateTime

    // Get IP Address
    public byte[] getIPAddress()
    {
        return (networkMgr != null) ? stringToUTF8(networkMgr.IPAddress) : null;
    } // EO getIPAddress


    // Get IP Netmask
    public byte[] getIPNetmask()
    {
        return (networkMgr != null) ? stringToUTF8(networkMgr.Netmask) : null;
    } // EO getIPNetmask


    // Query from local device
    public int AMSQuery(int itemType, byte[] value, boolean local, int mediaDeviceType, int handle)
    {
        int rc = E_RC_ERROR;

        // Only local media queries are served here. Other device types return E_RC_ERROR without
        // logging.
        if (mediaDeviceType == E_GMDT_LOCAL_MEDIA)
        {
            if (localMediaSystem != null)
            {
                rc = localMediaSystem.query(itemType, UTF8ToString(value));
            }
            else
            {
                logDiag(E_GDT_ERROR, "Unsupported media device type for querying media", null);
            }
        }

        return rc;
    } // EO AMSQuery


    // Read a media file from local device
    public int AMSRead(byte[] id, byte[] dstURL, int mediaType, int w, int h, int index, int mediaDeviceType, int handle)
    {
        int rc = E_RC_ERROR;

        // Check media device type
        if (mediaDeviceType == E_GMDT_LOCAL_MEDIA)
        {
            // Check media system
            if ((localMediaSystem != null) && (id != null))
            {
                // Check media type
                switch(mediaType)
                {
                    // Photos, cover art and music all go to the same local read. Other media types
                    // are logged and return E_RC_ERROR.
                    case E_GMT_PHOTO:
                    case E_GMT_MUSIC_COVER_ART:
                            rc = localMediaSystem.readMedia(UTF8ToString(id), mediaType);
                        break;

                    case E_GMT_MUSIC:
                        rc = localMediaSystem.readMedia(UTF8ToString(id), mediaType);
                        break;

                    default:
                        logDiag(E_GDT_ERROR, "Cannot read local media file type '%s'", UTF8ToString(id));
                        break;
                }
            }
        }
        else
        {
            logDiag(E_GDT_ERROR, "Unsupported media device type for reading media file", null);
        }

        return rc;
    } // EO AMSRead


    // Perform Operation on Media Player media representation
    public int AMPDoOperation(int mediaType, int opBitmask, byte[] url, byte[] MIMEType, int value, boolean local, int mediaDeviceType, int handle)
    {
        int rc = E_RC_ERROR;

        // Check its a local player that we own
        if ((mediaDeviceType == E_GMDT_LOCAL_PLAYER) && (localMediaPlayer != null))
        {
            // A play operation may come from a remote ControlPoint
            if ((opBitmask & GOB_PLAY) != 0)
            {
                // Was this requested by a remote ControlPoint ?
                if (!local)
                {
                    // If the control screen is not showing then show it
                    if (controlDelegate == null)
                    {
                        logDiag(E_GDT_INFO, "Showing Control screen because remote ControlPoint is playing on local player ...", null);
                        if (activity != null)
                        {
                            activity.startActivity(new Intent(activity, ControlScreen.class));
                            activity.finish();
                        }
                    }

                    // Select the first controllable device
                    doOperationOnValue(E_GVT_DEVICE_NAME, E_GVOT_SELECT, null, null, 0, E_GVST_CONTROLLABLE, 0, 0, 0, 0);
                }
            }


            // Do it
            // Every operation with no handling above is passed straight to the local player, and
            // its return code is returned unchanged.
            rc = localMediaPlayer.doOperation(mediaType, opBitmask, UTF8ToString(url), UTF8ToString(MIMEType), value);
        }

        return rc;
    } // EO AMPDoOperation


    // Can Play
    public boolean AMPCanPlay(int mediaType, byte[] MIMEType, int mediaDeviceType, int handle)
    {
        boolean r = false;

        // Check its a local player that we own
        if ((mediaDeviceType == E_GMDT_LOCAL_PLAYER) && (localMediaPlayer != null))
        {
            r = localMediaPlayer.canPlay(mediaType, UTF8ToString(MIMEType));
        }

        return r;
    } // EO AMPCanPlay


    // Get image for URL from cache
    protected Bitmap getImageForURL(String url, int w, int h)
    {
        Bitmap r = null;

        // The image cache is created on first use, so images can be requested before any download
        // has arrived.
        if (imageCache == null)
        {
            imageCache = new ImageCache();
        }

        if (imageCache != null)
        {
            r = imageCache.getImageForURL(url, w, h);
        }

        return r;
    }  // EO getImageForURL


    // Get thumbnail image for browse item
    protected Bitmap getThumbnailImageAtIndex(int index)
    {
        Bitmap r = null;

        // Do we have a media system ?
        if ((localMediaSystem != null) && (getIntValue(E_GVT_BROWSE_ITEM_HAS_THUMBNAIL, null, index, E_GVST_ANY) != 0))
        {
            // Get ID
            String id = UTF8ToString(getStringValue(E_GVT_BROWSE_ITEM_ID, null, index, E_GVST_ANY));

            if (id != null)
            {
                // Last bit after $
                String[] tokens = id.split("\\$");
                int i = tokens.length-1;

                // split always returns at least one element for a non-null string (an empty id
                // gives [""]), so i is never negative in practice. The check only guards the array
                // access.
                if (i >= 0)
                {
                    // Go get thumbnail
                    r = localMediaSystem.getPhotoThumbnail(tokens[i]);
                }
            }
        }

        return r;
    } // EO getThumbnailImageAtIndex



    // Get Value at index
    protected String getValueAtIndex(int valueType, int index)
    {
        return UTF8ToString(getStringValue(valueType, null, index, E_GVST_ANY));
    } // EO getValueAtIndex


    // Delete Value at index
    protected boolean deleteValueAtIndex(int valueType, int index)
    {
        return doOperationOnValue(valueType, E_GVOT_DELETE, null, null, index, 0, 0, 0, 0, 0) == E_RC_OK;
    } // EO deleteValueAtIndex






    // Convenience log method
    public void logDiag(int eType, String msg, String value)
    {
        // Log to C++ layer
        diag(eType, stringToUTF8(msg), stringToUTF8(value));
    }

    // Convert string to UTF 8
    protected byte[] stringToUTF8(String s)
    {
        byte[] r = null;

        if (s != null)
        {
            try
            {
                // A null string gives null bytes, and the native methods receive null for unset
                // values.
                r = s.getBytes(utf8Charset);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return r;
    } // EO stringToUTF8

    // Convert string from UTF8
    protected String UTF8ToString(byte[] b)
    {
        String r = null;

        if (b != null)
        {
            try
            {
                // Must UTF8 from C++
                r = new String(b, utf8Charset);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return r;
    } // EO UTF8ToString


    //
    // Native Methods implemented by the 'native-lib' native library,
    // which is packaged with this application.
    //
    public native int    create
    (
            byte[] appName,                         // String
            byte[] versionFile,                     // String
            byte[] localDeviceLanguage,             // String
            byte[] appDirPath,                      // String (bytes)
            byte[] resDir,                          // String (bytes)
            byte[] tmpDir,                          // String (bytes)
            byte[] companyName,                     // String (bytes)
            byte[] playerType,                      // String (bytes)
            int supportUDDB,                        // Integer (boolean)
            byte[] UDDBURL,                         // String (bytes)
            int supportDIAL,                        // Integer (boolean)
            byte[] DIALDBURL,                       // String (bytes)
            int enableDiag,                         // Integer (boolean)
            int enableAds,                          // Integer (boolean)
            byte[] adsXMLURL,                       // String (bytes)
            int enableInternetMediaList,            // Integer (boolean)
            byte[] InternetMediaListName,           // String (bytes)
            byte[] InternetMediaListDesc,           // String (bytes)
            byte[] InternetMediaListURL,            // String (bytes)
            int enableExtraInternetMediaList,       // Integer (boolean)
            byte[] extraInternetMediaListURL,       // String (bytes)
            int enableFeed,                         // Integer (boolean)
            byte[] FeedName,                        // String (bytes)
            byte[] FeedDesc,                        // String (bytes)
            byte[] FeedURL,                         // String (bytes)
            int enableExtraFeed,                    // Integer (boolean)
            byte[] extraFeedURL,                    // String (bytes)
            byte[] localMediaLibraryName,           // String (bytes)
            byte[] localMediaLibraryDesc,           // String (bytes)
            int enableLocalMediaPlayer,             // Integer (boolean)
            byte[] localMediaPlayerName,            // String (bytes)
            int enableRecentMediaList,              // Integer (boolean)
            byte[] RecentMediaListName,             // String (bytes)
            byte[] RecentMediaListDesc,             // String (bytes)
            int enableFavoritesMediaList,           // Integer (boolean)
            byte[] FavoritesMediaListName,          // String (bytes)
            byte[] FavoritesMediaListDesc,          // String (bytes)
            int enablePlayQueueMediaList,           // Integer (boolean)
            byte[] PlayQueueMediaListName,          // String (bytes)
            byte[] PlayQueueMediaListDesc,          // String (bytes)
            int enablePlayPhoto,                    // Integer (boolean)
            int supportPlayRadio,                   // Integer (boolean)
            int supportPlayTV,                      // Integer (boolean)
            int supportPlayVideo,                   // Integer (boolean)
            int supportPlayWebPage,                 // Integer (boolean)
            int supportPlayMusic,                   // Integer (boolean)
            int supportPlayPhotos,                  // Integer (boolean)
            int enableMediaSharing,                 // Integer (boolean)
            int enablePlayerSharing,                // Integer (boolean)
            int supportUPnPav,                      // Integer (boolean)
            int supportDIDLLite,                    // Integer (boolean)
            int enableLangFilter,                   // Integer (boolean)
            int enableGenreFilter                   // Integer (boolean)
    );

    public native void   suspend();
    public native void   resume();
    public native boolean  suspended();
    public native void   diag(int eType, byte[] msg, byte[] value);
    public native void   doProcessing();                // Main Java application processing hook

    public native void networkConnectionNotification(int conType, byte[] ssid, byte[] ipAddress, byte[] netmask, boolean dns);

    public native int    getNumberOfNotifications();                 // Get Nr Notifications
    public native int    getNextNotificationType();                  // Get next Notification Type
    public native int    getNextNotificationIntValue(int nValueAsk);
    public native byte[] getNextNotificationValue(int nValueAsk);
    public native void   deleteNotification();                       // Delete current notification

    public native int    setValue(int valueType, byte[] stringValue, int intValue1, int intValue2, int intValue3);
    public native int    getNumberOfValues(int valueType, int selectionType, int intValue);
    public native byte[] getStringValue(int valueType, byte[] stringArg, int index, int selectionType);
    public native int    getIntValue(int valueType, byte[] stringArg, int index, int selectionType);
    public native int    doOperationOnValue(int valueType, int operation, byte[] stringArg1, byte[] stringArg2, int intArg1, int intArg2, int intArg3, int intArg4, int intArg5, int intArg6);
    public native int    destroy();                                  // Destroy System

} // EO GizmootMgr
