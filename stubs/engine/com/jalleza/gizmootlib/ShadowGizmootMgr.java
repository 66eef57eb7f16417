/*
 * Stand-in for the app's native engine, the C++ library "native-lib" behind GizmootMgr's native
 * methods. That library (media control point, media server and renderer, ads and list client) is
 * not part of this project and is not rebuilt. This Robolectric shadow of GizmootMgr's native
 * methods does the engine's part of every job the Java code offers, answering the Java code as it
 * is written: a notification queue, a value store whose settings are saved to a file in the app's
 * directory, the browse tree over the device's media (through LocalMediaSystem), the local player
 * (through LocalMediaPlayer), favorites, recent items and the play queue, diagnostics, and the
 * internet media lists, artwork, ads and version check, whose files it reads through the Java
 * side (READ_URL, then value 93 with the bytes). There is no network discovery, media sharing or
 * remote renderer: the devices are this phone's media library and player.
 *
 * File formats of the files it reads (the content server stand-in, ContentServer, serves them):
 * - Media list and feed: UTF-8 text, one entry a line, fields separated by '|':
 *       kind|name|detail|url|MIME type|artwork url|language|genre
 *   kind is radio, tv, video, podcast, vodcast or web; the last four fields may be empty. Empty
 *   lines and lines starting with '#' are skipped. A list is shown in groups by kind (Radio,
 *   Television, Videos, Podcasts, Web pages), a feed in file order.
 * - Version file: its first line is the lowest app version still served, e.g. 1.2. An older app
 *   gets APP_VERSION_TOO_OLD; a file that cannot be read lets the app go on.
 * - Ads file: the lines banner=<banner image url> and page=<ad page url>.
 * The engine's own url for a local media file is "local-media:" followed by its media id.
 */
package com.jalleza.gizmootlib;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import static com.jalleza.gizmootlib.EngineItem.*;
import static com.jalleza.gizmootlib.GizmootMgr.*;

@Implements(GizmootMgr.class)
public class ShadowGizmootMgr
{
    static final String LOCAL_URL = "local-media:";
    private static final String VALUES_FILE = "engine_values.properties";
    private static final int READ_TIMEOUT_SEC = 10;
    private static final int RECENT_MAX = 25;

    private static final String[] DIAG_TYPES = { "Error", "Warning", "Information" };
    private static final String[] DIAG_CATEGORIES = { "Application", "Media", "Network" };
    private static final int CAT_APP = 0, CAT_MEDIA = 1, CAT_NET = 2;

    // Devices: this phone's media library (a media server) and its player
    private static final int DEV_NONE = -1, DEV_LIBRARY = 0, DEV_PLAYER = 1;
    private static final String[] DEV_KEYS = { "library", "player" };

    // On/off settings and their values before the user changes them
    private static final int[][] FLAG_DEFAULTS = {
        { E_GVT_LOOP_ON, 0 }, { E_GVT_SHUFFLE_ON, 0 }, { E_GVT_PLAY_QUEUE_ON, 1 }, { E_GVT_SLIDESHOW_ON, 0 },
        { E_GVT_CONTROL_VOLUME_ON, 1 }, { E_GVT_SHARE_PHOTOS_ON, 1 }, { E_GVT_SHARE_MUSIC_ON, 1 },
        { E_GVT_SHARE_MOVIES_ON, 1 }, { E_GVT_SHARE_FAVORITES_ON, 1 }, { E_GVT_SHARE_PLAYER_ON, 1 },
        { E_GVT_SHOW_ARTWORK_ON, 1 }, { E_GVT_SHOW_ADS_ON, 1 }, { E_GVT_SOUND_EFFECTS_ON, 1 },
        { E_GVT_LANG_FILTER_ON, 0 }, { E_GVT_GENRE_FILTER_ON, 0 }, { E_GVT_DEV_ALIASES_ON, 0 },
        { E_GVT_REMEMBER_DEVICES_ON, 1 }, { E_GVT_ALWAYS_SELECT_DEVICE, 0 },
        { E_GVT_EXTRA_MEDIA_LIST_ON, 0 }, { E_GVT_EXTRA_FEED_ON, 0 } };
    // String settings that keep a list of earlier or offered values
    private static final int[] LIST_TYPES = {
        E_GVT_SLIDESHOW_INTERVAL, E_GVT_EXTRA_MEDIA_LIST_URL, E_GVT_EXTRA_FEED_URL, E_GVT_SEARCH_VALUE,
        E_GVT_SEARCH_PHOTO_ALBUM_VALUE, E_GVT_SEARCH_MUSIC_SONG_VALUE, E_GVT_SEARCH_MUSIC_ARTIST_VALUE,
        E_GVT_SEARCH_MUSIC_ALBUM_VALUE, E_GVT_SEARCH_MOVIE_VALUE };

    @RealObject
    private GizmootMgr mgr;

    // A notification: integer fields i0..i5 and byte fields v0..v3
    private static final class Note
    {
        final int type;
        final int[] ints = new int[6];
        final byte[][] values = new byte[4][];

        Note(int type)
        {
            this.type = type;
        }

        Note i(int k, int v)
        {
            ints[k] = v;
            return this;
        }

        Note s(int k, String v)
        {
            values[k] = utf8(v);
            return this;
        }

        Note b(int k, byte[] v)
        {
            values[k] = v;
            return this;
        }
    }

    private final LinkedList<Note> notes = new LinkedList<>();

    // What create was given
    private final Map<String, String> names = new HashMap<>();
    private final Set<String> features = new HashSet<>();
    private String appDir;
    private boolean created = false;
    private boolean suspended = false;

    // Values
    private final Map<Integer, Integer> flags = new HashMap<>();
    private final Map<Integer, String> strings = new HashMap<>();
    private final Map<Integer, List<String>> lists = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final boolean[] diagTypeOn = { true, true, true };
    private final boolean[] diagCategoryOn = { true, true, true };
    private final TreeMap<String, Boolean> languages = new TreeMap<>();
    private final TreeMap<String, Boolean> genres = new TreeMap<>();
    private int imageCacheSize = 10;

    // Network
    private String lastIPAddress = null;

    // Browse tree: a level per container gone into; level 0 is the top
    private static final class Level
    {
        final EngineItem container;
        final int fromIndex;
        List<EngineItem> queried = new ArrayList<>();
        boolean loading = false;

        Level(EngineItem container, int fromIndex)
        {
            this.container = container;
            this.fromIndex = fromIndex;
        }
    }

    private final List<Level> path = new ArrayList<>();

    // A running LocalMediaSystem query and the fields of its results, by index
    private Level queryLevel = null;
    private final List<Map<Integer, Object>> queryResults = new ArrayList<>();

    // Downloaded media lists by url, and what waits for each url asked for with READ_URL
    private final Map<String, List<EngineItem>> mediaLists = new HashMap<>();
    private final Map<String, Consumer<byte[]>> reads = new HashMap<>();
    private final Set<String> failedFetches = new HashSet<>();

    // Favorites, recent items and the play queue
    private final LinkedHashMap<String, List<EngineItem>> favorites = new LinkedHashMap<>();
    private final List<EngineItem> recent = new ArrayList<>();
    private final List<EngineItem> queue = new ArrayList<>();

    // Player: the current device and item, the list the item was chosen from, the player's state
    private int device = DEV_NONE;
    private EngineItem current = null;
    private List<EngineItem> playList = new ArrayList<>();
    private int playIndex = -1;
    private int playerState = 3;
    private int position = 0;
    private int volume = 50;
    private boolean mute = false;
    private boolean polling = false;
    private boolean operating = false;
    private long slideshowDue = 0;
    private EngineItem pendingItem = null;
    private List<EngineItem> pendingList = null;

    // Ads and version check
    private String adBannerUrl = null;
    private String adPageUrl = null;
    private String lowestVersion = null;
    private boolean appTold = false;
    private boolean appTooOld = false;

    //
    // Native methods
    //

    @Implementation
    protected synchronized int create(byte[] appName, byte[] versionFile, byte[] localDeviceLanguage, byte[] appDirPath,
            byte[] resDir, byte[] tmpDir, byte[] companyName, byte[] playerType, int supportUDDB, byte[] UDDBURL,
            int supportDIAL, byte[] DIALDBURL, int enableDiag, int enableAds, byte[] adsXMLURL, int enableInternetMediaList,
            byte[] internetMediaListName, byte[] internetMediaListDesc, byte[] internetMediaListURL,
            int enableExtraInternetMediaList, byte[] extraInternetMediaListURL, int enableFeed, byte[] feedName,
            byte[] feedDesc, byte[] feedURL, int enableExtraFeed, byte[] extraFeedURL, byte[] localMediaLibraryName,
            byte[] localMediaLibraryDesc, int enableLocalMediaPlayer, byte[] localMediaPlayerName,
            int enableRecentMediaList, byte[] recentMediaListName, byte[] recentMediaListDesc,
            int enableFavoritesMediaList, byte[] favoritesMediaListName, byte[] favoritesMediaListDesc,
            int enablePlayQueueMediaList, byte[] playQueueMediaListName, byte[] playQueueMediaListDesc,
            int enablePlayPhoto, int supportPlayRadio, int supportPlayTV, int supportPlayVideo, int supportPlayWebPage,
            int supportPlayMusic, int supportPlayPhotos, int enableMediaSharing, int enablePlayerSharing,
            int supportUPnPav, int supportDIDLLite, int enableLangFilter, int enableGenreFilter)
    {
        reset();
        appDir = str(appDirPath);
        name("version", versionFile);
        name("ads", adsXMLURL);
        name("list.name", internetMediaListName);
        name("list.desc", internetMediaListDesc);
        name("list.url", internetMediaListURL);
        name("feed.name", feedName);
        name("feed.desc", feedDesc);
        name("feed.url", feedURL);
        name("library.name", localMediaLibraryName);
        name("library.desc", localMediaLibraryDesc);
        name("player.name", localMediaPlayerName);
        name("recent.name", recentMediaListName);
        name("recent.desc", recentMediaListDesc);
        name("favorites.name", favoritesMediaListName);
        name("favorites.desc", favoritesMediaListDesc);
        name("queue.name", playQueueMediaListName);
        name("queue.desc", playQueueMediaListDesc);
        feature("diag", enableDiag);
        feature("ads", enableAds);
        feature("list", enableInternetMediaList);
        feature("extra_list", enableExtraInternetMediaList);
        feature("feed", enableFeed);
        feature("extra_feed", enableExtraFeed);
        feature("player", enableLocalMediaPlayer);
        feature("recent", enableRecentMediaList);
        feature("favorites", enableFavoritesMediaList);
        feature("queue", enablePlayQueueMediaList);
        feature("photo", enablePlayPhoto);
        feature("radio", supportPlayRadio);
        feature("tv", supportPlayTV);
        feature("video", supportPlayVideo);
        feature("web", supportPlayWebPage);
        feature("music", supportPlayMusic);
        feature("photos", supportPlayPhotos);
        feature("lang_filter", enableLangFilter);
        feature("genre_filter", enableGenreFilter);

        for (int[] d : FLAG_DEFAULTS) flags.put(d[0], d[1]);
        for (int t : LIST_TYPES) lists.put(t, new ArrayList<>());
        strings.put(E_GVT_SLIDESHOW_INTERVAL, "5");
        lists.get(E_GVT_SLIDESHOW_INTERVAL).addAll(Arrays.asList("3", "5", "10", "30"));
        offer(E_GVT_EXTRA_MEDIA_LIST_URL, str(extraInternetMediaListURL));
        offer(E_GVT_EXTRA_FEED_URL, str(extraFeedURL));
        loadValues();

        created = true;
        path.add(new Level(null, 0));
        post(E_GNT_BROWSE_TITLE_CHANGED);
        post(E_GNT_BROWSE_LIST_CHANGED);

        // Files the engine reads at start: the version file, the ads and the media lists
        if (!empty(names.get("version")))
        {
            readUrl(names.get("version"), this::versionRead);
        }
        if (on("ads") && !empty(names.get("ads")))
        {
            readUrl(names.get("ads"), this::adsRead);
        }
        if (on("list")) fetchList(names.get("list.url"));
        if (on("feed")) fetchList(names.get("feed.url"));
        log(E_GDT_INFO, CAT_MEDIA, "Engine created for '%s'", str(appName));
        return E_RC_OK;
    }

    @Implementation
    protected synchronized int destroy()
    {
        reset();
        return E_RC_OK;
    }

    @Implementation
    protected synchronized void suspend()
    {
        suspended = true;
    }

    @Implementation
    protected synchronized void resume()
    {
        suspended = false;
    }

    @Implementation
    protected synchronized boolean suspended()
    {
        return suspended;
    }

    @Implementation
    protected synchronized void diag(int eType, byte[] msg, byte[] value)
    {
        log(eType, CAT_APP, str(msg), str(value));
    }

    // Periodic work: the control status while it is polled, and the slideshow moves on once the
    // interval has passed
    @Implementation
    protected synchronized void doProcessing()
    {
        if (created && !suspended) postStatus();
        if (created && !suspended && (slideshowDue > 0) && (SystemClock.uptimeMillis() >= slideshowDue))
        {
            slideshowDue = 0;
            int n = nextIndex();
            if (isPhoto(current) && flag(E_GVT_SLIDESHOW_ON) && (n >= 0) && isPhoto(playList.get(n)))
            {
                play(playList, n, false);
            }
        }
    }

    @Implementation
    protected synchronized void networkConnectionNotification(int conType, byte[] ssid, byte[] ipAddress, byte[] netmask, boolean dns)
    {
        String ip = str(ipAddress);
        boolean changed = !empty(lastIPAddress) && !empty(ip) && !lastIPAddress.equals(ip);
        if (!empty(ip)) lastIPAddress = ip;
        log(E_GDT_INFO, CAT_NET, "Network connection type %s", conType + " (" + str(ssid) + " " + ip + ")");
        post(E_GNT_NETWORK_CONN).i(0, changed ? 1 : 0);
    }

    @Implementation
    protected synchronized int getNumberOfNotifications()
    {
        return notes.size();
    }

    @Implementation
    protected synchronized int getNextNotificationType()
    {
        return notes.isEmpty() ? 0 : notes.getFirst().type;
    }

    @Implementation
    protected synchronized int getNextNotificationIntValue(int nValueAsk)
    {
        return notes.isEmpty() ? 0 : notes.getFirst().ints[nValueAsk];
    }

    @Implementation
    protected synchronized byte[] getNextNotificationValue(int nValueAsk)
    {
        return notes.isEmpty() ? null : notes.getFirst().values[nValueAsk];
    }

    @Implementation
    protected synchronized void deleteNotification()
    {
        if (!notes.isEmpty() && notes.removeFirst().type == E_GNT_APP_VERSION_TOO_OLD) appTold = true;
    }

    @Implementation
    protected synchronized int setValue(int valueType, byte[] stringValue, int intValue1, int intValue2, int intValue3)
    {
        String s = str(stringValue);
        if (flags.containsKey(valueType))
        {
            flags.put(valueType, (intValue1 != 0) ? 1 : 0);
            flagChanged(valueType);
            return E_RC_OK;
        }
        switch (valueType)
        {
            case E_GVT_APP_VERSION:
                strings.put(valueType, s);
                checkVersion();
                return E_RC_OK;

            case E_GVT_LOCAL_DEVICE_NAME: case E_GVT_LOCAL_DEVICE_LANG: case E_GVT_SEARCH_NAME: case E_GVT_LOADING_NAME:
            case E_GVT_EXTRA_INTERNET_LIST_NAME: case E_GVT_EXTRA_FEED_NAME: case E_GVT_MUSIC_NAME: case E_GVT_PHOTOS_NAME:
            case E_GVT_PODCASTS_NAME: case E_GVT_RADIO_NAME: case E_GVT_TV_NAME: case E_GVT_VIDEOS_NAME:
            case E_GVT_WEB_PAGES_NAME: case E_GVT_ARTIST_NAME: case E_GVT_ALBUM_NAME:
                strings.put(valueType, s);
                return E_RC_OK;

            case E_GVT_SLIDESHOW_INTERVAL:
                if (seconds(s) <= 0) return E_RC_ERROR;
                offer(valueType, s.trim());
                return E_RC_OK;

            case E_GVT_EXTRA_MEDIA_LIST_URL: case E_GVT_EXTRA_FEED_URL:
            case E_GVT_SEARCH_VALUE: case E_GVT_SEARCH_PHOTO_ALBUM_VALUE: case E_GVT_SEARCH_MUSIC_SONG_VALUE:
            case E_GVT_SEARCH_MUSIC_ARTIST_VALUE: case E_GVT_SEARCH_MUSIC_ALBUM_VALUE: case E_GVT_SEARCH_MOVIE_VALUE:
                if (empty(s)) return E_RC_ERROR;
                offer(valueType, s);
                return E_RC_OK;

            case E_GVT_LANG_ON:
                return setNamedOn(languages, intValue1, intValue2 != 0);

            case E_GVT_GENRE_ON:
                return setNamedOn(genres, intValue1, intValue2 != 0);

            case E_GVT_DIAG_TYPE:
            case E_GVT_DIAG_CATEGORY:
            {
                boolean[] on = (valueType == E_GVT_DIAG_TYPE) ? diagTypeOn : diagCategoryOn;
                if (intValue1 < 0 || intValue1 >= on.length) return E_RC_ERROR;
                on[intValue1] = intValue2 != 0;
                return E_RC_OK;
            }

            case E_GVT_DEV_ALIAS:
            {
                int d = deviceAt(intValue3, intValue2);
                if (d == DEV_NONE) return E_RC_ERROR;
                if (empty(s)) aliases.remove(DEV_KEYS[d]);
                else aliases.put(DEV_KEYS[d], s.trim());
                post(E_GNT_DEVICE_LIST_CHANGED);
                if (d == device) postStatus();
                return E_RC_OK;
            }

            case E_GVT_AMS_LOCK:
                return E_RC_OK;

            case E_GVT_AMP_STATE: case E_GVT_AMP_POSITION: case E_GVT_AMP_VOLUME_LEVEL: case E_GVT_AMP_MUTE:
                return (intValue1 == E_GMDT_LOCAL_PLAYER) ? playerReport(valueType, intValue3) : E_RC_ERROR;

            case E_GVT_IMAGE_CACHE_SIZE:
                if (seconds(s) <= 0) return E_RC_ERROR;
                imageCacheSize = seconds(s);
                return E_RC_OK;

            case E_GVT_AD_SIZE: case E_GVT_AD_BANNER_SIZE:
                return E_RC_OK;

            case E_GVT_SAVE_VALUES:
                // The list already shown stays until the told app's screen stops
                if (appTold) appTooOld = true;
                return saveValues();
        }
        return E_RC_NOT_SUPPORTED;
    }

    @Implementation
    protected synchronized int getNumberOfValues(int valueType, int selectionType, int intValue)
    {
        if (lists.containsKey(valueType)) return lists.get(valueType).size();
        switch (valueType)
        {
            case E_GVT_FAV_FOLDER: return favorites.size();
            case E_GVT_LANG_NAME: return languages.size();
            case E_GVT_GENRE_NAME: return genres.size();
            case E_GVT_DIAG_TYPE: return DIAG_TYPES.length;
            case E_GVT_DIAG_CATEGORY: return DIAG_CATEGORIES.length;
            case E_GVT_DEVICE_NAME: return devices(selectionType).size();
        }
        return 0;
    }

    @Implementation
    protected synchronized byte[] getStringValue(int valueType, byte[] stringArg, int index, int selectionType)
    {
        return utf8(stringValue(valueType, str(stringArg), index, selectionType));
    }

    @Implementation
    protected synchronized int getIntValue(int valueType, byte[] stringArg, int index, int selectionType)
    {
        if (flags.containsKey(valueType)) return flags.get(valueType);
        String s = str(stringArg);
        switch (valueType)
        {
            case E_GVT_LANG_ON: return namedOn(languages, index) ? 1 : 0;
            case E_GVT_GENRE_ON: return namedOn(genres, index) ? 1 : 0;
            case E_GVT_DIAG_TYPE: return (index >= 0 && index < diagTypeOn.length && diagTypeOn[index]) ? 1 : 0;
            case E_GVT_DIAG_CATEGORY: return (index >= 0 && index < diagCategoryOn.length && diagCategoryOn[index]) ? 1 : 0;
            case E_GVT_DEVICE_CAN_HAVE_ALIAS: return (deviceAt(selectionType, index) != DEV_NONE) ? 1 : 0;
            case E_GVT_DEVICE_CAN_PLAY_ITEM: return deviceCanPlay(deviceAt(selectionType, index));
            case E_GVT_CUR_DEVICE_IS_LOCAL: return (device == DEV_PLAYER) ? 1 : 0;
            case E_GVT_BROWSE_TREE_LEVEL: return Math.max(0, path.size() - 1);
            case E_GVT_BROWSE_CONTAINER_EDITABLE: return (created && editable(cur().container)) ? 1 : 0;
            case E_GVT_BROWSE_NR_OF_ITEMS: return serving() ? items(cur()).size() : 0;
            case E_GVT_IMAGE_CACHE_SIZE: return imageCacheSize;
            case E_GVT_URL_IS_LOCAL: return (s != null && s.startsWith(LOCAL_URL)) ? 1 : 0;
        }
        EngineItem it = browseItem(index);
        if (it == null) return 0;
        switch (valueType)
        {
            case E_GVT_BROWSE_ITEM_NAME_TRANSLATE: return it.translate ? 1 : 0;
            case E_GVT_BROWSE_ITEM_ENABLED: return (it.kind != K_LOADING) ? 1 : 0;
            case E_GVT_BROWSE_ITEM_LOADING: return (it.kind == K_LOADING) ? 1 : 0;
            case E_GVT_BROWSE_ITEM_HAS_THUMBNAIL: return (isPhoto(it) && it.mediaId != null) ? 1 : 0;
        }
        return 0;
    }

    @Implementation
    protected synchronized int doOperationOnValue(int valueType, int operation, byte[] stringArg1, byte[] stringArg2,
            int intArg1, int intArg2, int intArg3, int intArg4, int intArg5, int intArg6)
    {
        String s1 = str(stringArg1);
        switch (valueType)
        {
            case E_GVT_BROWSE_TREE_LEVEL:
                return serving() ? browseOperation(operation, intArg1, intArg2) : E_RC_ERROR;

            case E_GVT_DEVICE_NAME:
                return serving() ? deviceOperation(operation, intArg1, intArg2) : E_RC_ERROR;

            case E_GVT_QUERY_ITEM_ATTR:
                if (operation == E_GVOT_ADD) return queryResult(s1, str(stringArg2), intArg3, intArg4, intArg5);
                if (operation == E_GVOT_QUERY) return queryProgress(intArg1 != 0, intArg3, intArg4);
                break;

            case E_GVT_FAV_FOLDER:
                if (operation == E_GVOT_ADD) return addToFavorites(s1);
                if (operation == E_GVOT_DELETE && intArg1 >= 0 && intArg1 < favorites.size())
                {
                    favorites.remove(new ArrayList<>(favorites.keySet()).get(intArg1));
                    return E_RC_OK;
                }
                break;

            case E_GVT_MEDIA_FILE:
                if (operation == E_GVOT_FETCH) return fetch(s1, intArg5);
                break;

            case E_GVT_FILE:
                if (operation == E_GVOT_ADD && s1 != null)
                {
                    Consumer<byte[]> c = reads.remove(s1);
                    if (c != null) c.accept((stringArg2 == null) ? null : Arrays.copyOf(stringArg2, intArg2));
                    return E_RC_OK;
                }
                break;

            default:
                if (operation == E_GVOT_DELETE && lists.containsKey(valueType))
                {
                    List<String> l = lists.get(valueType);
                    if (intArg1 < 0 || intArg1 >= l.size()) return E_RC_ERROR;
                    l.remove(intArg1);
                    return E_RC_OK;
                }
                break;
        }
        return E_RC_NOT_SUPPORTED;
    }

    //
    // Values
    //

    private String stringValue(int valueType, String s, int index, int selType)
    {
        if (lists.containsKey(valueType))
        {
            List<String> l = lists.get(valueType);
            return (index < 0) ? strings.get(valueType) : (index < l.size() ? l.get(index) : null);
        }
        switch (valueType)
        {
            case E_GVT_FAV_FOLDER:
            {
                List<String> f = new ArrayList<>(favorites.keySet());
                return (index < 0) ? strings.get(valueType) : (index < f.size() ? f.get(index) : null);
            }
            case E_GVT_LANG_NAME: return nameAt(languages, index);
            case E_GVT_GENRE_NAME: return nameAt(genres, index);
            case E_GVT_DIAG_TYPE: return (index >= 0 && index < DIAG_TYPES.length) ? DIAG_TYPES[index] : null;
            case E_GVT_DIAG_CATEGORY: return (index >= 0 && index < DIAG_CATEGORIES.length) ? DIAG_CATEGORIES[index] : null;
            case E_GVT_DEV_ALIAS:
            {
                int d = deviceAt(selType, index);
                return (d == DEV_NONE) ? null : aliases.get(DEV_KEYS[d]);
            }
            case E_GVT_DEVICE_NAME: return deviceName(deviceAt(selType, index));
            case E_GVT_DEVICE_DETAIL:
            {
                int d = deviceAt(selType, index);
                return (d == DEV_PLAYER) ? "Media player on this device" : (d == DEV_LIBRARY) ? "Media library on this device" : null;
            }
            case E_GVT_MEDIA_FILE_ID: return (s != null && s.startsWith(LOCAL_URL)) ? s.substring(LOCAL_URL.length()) : null;
            case E_GVT_AD_URL: return (on("ads") && flag(E_GVT_SHOW_ADS_ON)) ? adPageUrl : null;
        }
        EngineItem it = browseItem(index);
        if (it == null) return null;
        switch (valueType)
        {
            case E_GVT_BROWSE_ITEM_NAME: return it.name;
            case E_GVT_BROWSE_ITEM_DETAIL: return it.detail;
            case E_GVT_BROWSE_ITEM_ID: return it.id();
            case E_GVT_BROWSE_ITEM_URL: return it.url;
        }
        return strings.get(valueType);
    }

    // Sets the current value of a string setting and puts it first in its list
    private void offer(int valueType, String s)
    {
        if (empty(s)) return;
        strings.put(valueType, s);
        List<String> l = lists.get(valueType);
        l.remove(s);
        l.add(0, s);
        if (valueType == E_GVT_EXTRA_MEDIA_LIST_URL || valueType == E_GVT_EXTRA_FEED_URL) topChanged();
    }

    private void flagChanged(int valueType)
    {
        switch (valueType)
        {
            case E_GVT_EXTRA_MEDIA_LIST_ON: case E_GVT_EXTRA_FEED_ON:
                topChanged();
                break;
            case E_GVT_LANG_FILTER_ON: case E_GVT_GENRE_FILTER_ON:
                listChanged();
                break;
            case E_GVT_SLIDESHOW_ON:
                slideshowDue = (flag(E_GVT_SLIDESHOW_ON) && isPhoto(current)) ? SystemClock.uptimeMillis() + slideshowMillis() : 0;
                break;
            case E_GVT_CONTROL_VOLUME_ON: case E_GVT_SHOW_ARTWORK_ON: case E_GVT_LOOP_ON: case E_GVT_SHUFFLE_ON:
                postStatus();
                break;
            case E_GVT_SHOW_ADS_ON:
                if (flag(E_GVT_SHOW_ADS_ON) && adBannerUrl != null) post(E_GNT_AD_AVAILABLE).s(0, adBannerUrl).s(1, adPageUrl);
                break;
        }
    }

    private boolean flag(int valueType)
    {
        Integer v = flags.get(valueType);
        return (v != null) && (v != 0);
    }

    private static String nameAt(TreeMap<String, Boolean> m, int index)
    {
        return (index >= 0 && index < m.size()) ? new ArrayList<>(m.keySet()).get(index) : null;
    }

    private static boolean namedOn(TreeMap<String, Boolean> m, int index)
    {
        String n = nameAt(m, index);
        return (n != null) && m.get(n);
    }

    private int setNamedOn(TreeMap<String, Boolean> m, int index, boolean on)
    {
        String n = nameAt(m, index);
        if (n == null) return E_RC_ERROR;
        m.put(n, on);
        listChanged();
        return E_RC_OK;
    }

    private int slideshowMillis()
    {
        return Math.max(1, seconds(strings.get(E_GVT_SLIDESHOW_INTERVAL))) * 1000;
    }

    private static int seconds(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e)
        {
            return -1;
        }
    }

    // Writes the settings, aliases, favorites and recent items to the app's directory
    private int saveValues()
    {
        if (!created || appDir == null) return E_RC_ERROR;
        Properties p = new Properties();
        flags.forEach((k, v) -> p.setProperty("flag." + k, v.toString()));
        strings.forEach((k, v) -> { if (v != null && k >= E_GVT_LOOP_ON) p.setProperty("value." + k, v); });
        lists.forEach((k, l) -> { for (int i = 0; i < l.size(); i++) p.setProperty("list." + k + "." + i, l.get(i)); });
        aliases.forEach((k, v) -> p.setProperty("alias." + k, v));
        languages.forEach((k, v) -> p.setProperty("lang." + k, v ? "1" : "0"));
        genres.forEach((k, v) -> p.setProperty("genre." + k, v ? "1" : "0"));
        for (int i = 0; i < 3; i++)
        {
            p.setProperty("diagtype." + i, diagTypeOn[i] ? "1" : "0");
            p.setProperty("diagcategory." + i, diagCategoryOn[i] ? "1" : "0");
        }
        p.setProperty("imagecache", Integer.toString(imageCacheSize));
        if (flag(E_GVT_REMEMBER_DEVICES_ON) && device != DEV_NONE) p.setProperty("device", DEV_KEYS[device]);
        int f = 0;
        for (Map.Entry<String, List<EngineItem>> e : favorites.entrySet())
        {
            p.setProperty("fav." + f + ".name", e.getKey());
            for (int i = 0; i < e.getValue().size(); i++) p.setProperty("fav." + f + "." + i, e.getValue().get(i).save());
            f++;
        }
        for (int i = 0; i < recent.size(); i++) p.setProperty("recent." + i, recent.get(i).save());
        try (OutputStream os = new FileOutputStream(new File(appDir, VALUES_FILE)))
        {
            p.store(os, "Engine values");
            return E_RC_OK;
        }
        catch (IOException e)
        {
            log(E_GDT_ERROR, CAT_APP, "Cannot save values: %s", e.getMessage());
            return E_RC_ERROR;
        }
    }

    private void loadValues()
    {
        File file = new File(appDir, VALUES_FILE);
        if (appDir == null || !file.exists()) return;
        Properties p = new Properties();
        try (InputStream is = new FileInputStream(file))
        {
            p.load(is);
        }
        catch (IOException e)
        {
            return;
        }
        for (String k : p.stringPropertyNames())
        {
            String v = p.getProperty(k);
            String[] f = k.split("\\.", 3);
            switch (f[0])
            {
                case "flag": flags.put(Integer.parseInt(f[1]), Integer.parseInt(v)); break;
                case "value": strings.put(Integer.parseInt(f[1]), v); break;
                case "alias": aliases.put(f[1], v); break;
                case "lang": languages.put(k.substring(5), "1".equals(v)); break;
                case "genre": genres.put(k.substring(6), "1".equals(v)); break;
                case "diagtype": diagTypeOn[Integer.parseInt(f[1])] = "1".equals(v); break;
                case "diagcategory": diagCategoryOn[Integer.parseInt(f[1])] = "1".equals(v); break;
                case "imagecache": imageCacheSize = Integer.parseInt(v); break;
                case "device": device = Arrays.asList(DEV_KEYS).indexOf(v); break;
            }
        }
        for (int t : LIST_TYPES)
        {
            List<String> l = lists.get(t);
            if (p.getProperty("list." + t + ".0") != null) l.clear();
            for (int i = 0; p.getProperty("list." + t + "." + i) != null; i++) l.add(p.getProperty("list." + t + "." + i));
        }
        for (int f = 0; p.getProperty("fav." + f + ".name") != null; f++)
        {
            List<EngineItem> l = new ArrayList<>();
            for (int i = 0; p.getProperty("fav." + f + "." + i) != null; i++) l.add(EngineItem.load(p.getProperty("fav." + f + "." + i)));
            favorites.put(p.getProperty("fav." + f + ".name"), l);
        }
        for (int i = 0; p.getProperty("recent." + i) != null; i++) recent.add(EngineItem.load(p.getProperty("recent." + i)));
        if (device != DEV_NONE && !devices(E_GVST_ANY).contains(device)) device = DEV_NONE;
    }

    //
    // Diagnostics
    //

    // A message is shown when diagnostics are on and its type and category are switched on
    private void log(int type, int category, String template, String value)
    {
        if (!on("diag") || type < E_GDT_ERROR || type > E_GDT_INFO || !diagTypeOn[type - 1] || !diagCategoryOn[category])
        {
            return;
        }
        String text = (template == null) ? "" : template;
        int p = text.indexOf("%s");
        if (p >= 0) text = text.substring(0, p) + ((value == null) ? "" : value) + text.substring(p + 2);
        post(E_GNT_DIAG_MSG).s(0, text);
    }

    //
    // Browse tree
    //

    private Level cur()
    {
        return path.get(path.size() - 1);
    }

    private EngineItem browseItem(int index)
    {
        if (!created) return null;
        List<EngineItem> l = items(cur());
        return (index >= 0 && index < l.size()) ? l.get(index) : null;
    }

    // The entries of a level, worked out from what they show every time they are asked for
    private List<EngineItem> items(Level level)
    {
        EngineItem c = level.container;
        List<EngineItem> r = new ArrayList<>();
        if (c == null) return top();
        switch (c.kind)
        {
            case K_LIBRARY:
                if (on("music")) r.add(container(K_MUSIC, 0, strings.get(E_GVT_MUSIC_NAME), null));
                if (on("photos")) r.add(container(K_QUERY, E_GIT_ALL_PHOTO_ALBUMS, strings.get(E_GVT_PHOTOS_NAME), null));
                break;

            case K_MUSIC:
                r.add(translated(container(K_QUERY, E_GIT_ALL_ARTISTS, "All artists", null)));
                r.add(translated(container(K_QUERY, E_GIT_ALL_MUSIC_ALBUMS, "All albums", null)));
                r.add(translated(container(K_QUERY, E_GIT_ALL_SONGS, "All songs", null)));
                r.add(translated(container(K_QUERY, E_GIT_ALL_MUSIC_GENRES, "Genres", null)));
                r.add(translated(container(K_QUERY, E_GIT_ALL_PLAYLISTS, "Playlists", null)));
                r.add(search(E_GIT_SEARCH_MUSIC_ARTIST, E_GVT_SEARCH_MUSIC_ARTIST_VALUE, strings.get(E_GVT_ARTIST_NAME)));
                r.add(search(E_GIT_SEARCH_MUSIC_ALBUM, E_GVT_SEARCH_MUSIC_ALBUM_VALUE, strings.get(E_GVT_ALBUM_NAME)));
                r.add(search(E_GIT_SEARCH_MUSIC_SONG, E_GVT_SEARCH_MUSIC_SONG_VALUE, "Songs"));
                break;

            case K_QUERY:
                r.addAll(level.queried);
                break;

            case K_LIST:
            {
                String[] groupNames = { strings.get(E_GVT_RADIO_NAME), strings.get(E_GVT_TV_NAME), strings.get(E_GVT_VIDEOS_NAME),
                                        strings.get(E_GVT_PODCASTS_NAME), strings.get(E_GVT_WEB_PAGES_NAME) };
                int[] groupTypes = { E_GIT_RADIO, E_GIT_TV, E_GIT_MOVIE, E_GIT_PODCAST, E_GIT_WEB_PAGE };
                List<EngineItem> entries = listed(mediaLists.get(c.url));
                for (int g = 0; g < groupTypes.length; g++)
                {
                    EngineItem group = container(K_GROUP, groupTypes[g], groupNames[g], null);
                    group.url = c.url;
                    if (!ofGroup(entries, groupTypes[g]).isEmpty()) r.add(group);
                }
                break;
            }

            case K_GROUP:
                r.addAll(ofGroup(listed(mediaLists.get(c.url)), c.itemType));
                break;

            case K_FEED:
                r.addAll(listed(mediaLists.get(c.url)));
                break;

            case K_FAVORITES:
                for (Map.Entry<String, List<EngineItem>> e : favorites.entrySet())
                {
                    r.add(container(K_FOLDER, 0, e.getKey(), e.getValue().size() + ""));
                }
                break;

            case K_FOLDER:
                if (favorites.containsKey(c.name)) r.addAll(favorites.get(c.name));
                break;

            case K_RECENT:
                r.addAll(recent);
                break;

            case K_QUEUE:
                r.addAll(queue);
                break;
        }
        if (level.loading && r.isEmpty())
        {
            r.add(new EngineItem(K_LOADING, 0, strings.get(E_GVT_LOADING_NAME)));
        }
        return r;
    }

    // The top level: the media sources gizmoot.properties enables
    private List<EngineItem> top()
    {
        List<EngineItem> r = new ArrayList<>();
        if (on("music") || on("photos")) r.add(container(K_LIBRARY, 0, names.get("library.name"), names.get("library.desc")));
        if (on("list")) r.add(list(K_LIST, names.get("list.name"), names.get("list.desc"), names.get("list.url")));
        if (on("feed")) r.add(list(K_FEED, names.get("feed.name"), names.get("feed.desc"), names.get("feed.url")));
        String url = strings.get(E_GVT_EXTRA_MEDIA_LIST_URL);
        if (on("list") && on("extra_list") && flag(E_GVT_EXTRA_MEDIA_LIST_ON) && !empty(url))
        {
            r.add(list(K_LIST, strings.get(E_GVT_EXTRA_INTERNET_LIST_NAME), url, url));
        }
        url = strings.get(E_GVT_EXTRA_FEED_URL);
        if (on("feed") && on("extra_feed") && flag(E_GVT_EXTRA_FEED_ON) && !empty(url))
        {
            r.add(list(K_FEED, strings.get(E_GVT_EXTRA_FEED_NAME), url, url));
        }
        if (on("favorites")) r.add(container(K_FAVORITES, 0, names.get("favorites.name"), names.get("favorites.desc")));
        if (on("recent")) r.add(container(K_RECENT, 0, names.get("recent.name"), names.get("recent.desc")));
        if (on("queue")) r.add(container(K_QUEUE, 0, names.get("queue.name"), names.get("queue.desc")));
        return r;
    }

    private static EngineItem container(int kind, int type, String name, String detail)
    {
        EngineItem it = new EngineItem(kind, type, name);
        it.detail = detail;
        return it;
    }

    private static EngineItem translated(EngineItem it)
    {
        it.translate = true;
        return it;
    }

    private EngineItem search(int type, int valueType, String what)
    {
        EngineItem it = container(K_SEARCH, type, strings.get(E_GVT_SEARCH_NAME) + " " + what, null);
        it.valueType = valueType;
        return it;
    }

    private static EngineItem list(int kind, String name, String detail, String url)
    {
        EngineItem it = container(kind, 0, name, detail);
        it.url = url;
        return it;
    }

    private static boolean editable(EngineItem c)
    {
        return (c != null) && (c.kind == K_FAVORITES || c.kind == K_FOLDER || c.kind == K_RECENT || c.kind == K_QUEUE);
    }

    private int browseOperation(int operation, int index, int searchType)
    {
        switch (operation)
        {
            case E_GVOT_UP:
                if (path.size() < 2) return E_RC_ERROR;
                Level left = path.remove(path.size() - 1);
                if (left == queryLevel) queryLevel = null;
                post(E_GNT_BROWSE_LIST_CHANGED).i(0, 0).i(1, left.fromIndex);
                postTitle();
                return E_RC_OK;

            case E_GVOT_SELECT:
                return select(index);

            case E_GVOT_SEARCH:
            {
                EngineItem it = browseItem(index);
                String text = strings.get(searchType);
                if (it == null || it.kind != K_SEARCH || empty(text)) return E_RC_ERROR;
                EngineItem q = container(K_QUERY, it.itemType, it.name + ": " + text, null);
                q.url = text;
                return goDown(q, index);
            }

            case E_GVOT_DELETE:
                return delete(index);

            case E_GVOT_QUERY:
            {
                Level level = cur();
                EngineItem c = level.container;
                if (c != null && c.kind == K_QUERY) return startQuery(level);
                if (c != null && (c.kind == K_LIST || c.kind == K_FEED)) return startListRead(level);
                post(E_GNT_BROWSE_LIST_CHANGED).i(0, 1);
                return E_RC_OK;
            }
        }
        return E_RC_NOT_SUPPORTED;
    }

    private int select(int index)
    {
        EngineItem it = browseItem(index);
        if (it == null || it.kind == K_LOADING) return E_RC_ERROR;
        switch (it.kind)
        {
            case K_MEDIA:
                return choose(items(cur()), index);

            case K_SEARCH:
                post(E_GNT_SHOW_SEARCH).i(0, it.valueType).i(1, index);
                return E_RC_OK;

            default:
                return goDown(it, index);
        }
    }

    private int goDown(EngineItem c, int index)
    {
        Level level = new Level(c, index);
        if (c.kind == K_QUERY)
        {
            int rc = startQuery(level);
            if (rc != E_RC_OK) return rc;
        }
        else if ((c.kind == K_LIST || c.kind == K_FEED) && !mediaLists.containsKey(c.url))
        {
            startListRead(level);
        }
        path.add(level);
        post(E_GNT_BROWSE_LIST_CHANGED);
        postTitle();
        return E_RC_OK;
    }

    private void postTitle()
    {
        EngineItem c = cur().container;
        Note n = post(E_GNT_BROWSE_TITLE_CHANGED);
        if (c != null) n.s(0, c.name).i(1, c.translate ? 1 : 0);
    }

    private int delete(int index)
    {
        EngineItem c = cur().container;
        EngineItem it = browseItem(index);
        if (!editable(c) || it == null) return E_RC_ERROR;
        switch (c.kind)
        {
            case K_FAVORITES: favorites.remove(it.name); break;
            case K_FOLDER: favorites.get(c.name).remove(index); break;
            case K_RECENT: recent.remove(index); break;
            case K_QUEUE: queue.remove(index); break;
        }
        post(E_GNT_BROWSE_LIST_CHANGED).i(0, 1);
        return E_RC_OK;
    }

    // Asks LocalMediaSystem for a listing; its results come back through value 71
    private int startQuery(Level level)
    {
        EngineItem c = level.container;
        int rc = mgr.AMSQuery(c.itemType, utf8(c.url), true, E_GMDT_LOCAL_MEDIA, 0);
        if (rc != E_RC_OK && rc != E_RC_BUSY)
        {
            log(E_GDT_ERROR, CAT_MEDIA, "Cannot query local media for '%s'", c.name);
            return E_RC_ERROR;
        }
        queryLevel = level;
        queryResults.clear();
        level.queried = new ArrayList<>();
        level.loading = true;
        post(E_GNT_BROWSE_QUERY).i(0, 1);
        return E_RC_OK;
    }

    private int queryResult(String s1, String s2, int index, int attribute, int value)
    {
        if (index < 0) return E_RC_ERROR;
        if (attribute == E_GIAT_ITEM_TYPE && value == 0)
        {
            // An item type of 0 closes the list at this index
            if (index < queryResults.size()) queryResults.subList(index, queryResults.size()).clear();
            return E_RC_OK;
        }
        while (queryResults.size() <= index) queryResults.add(new HashMap<>());
        Map<Integer, Object> fields = queryResults.get(index);
        if (attribute == E_GIAT_ITEM_TYPE || attribute == E_GIAT_DURATION) fields.put(attribute, value);
        else if (attribute == E_GIAT_ARTWORK_MIME_TYPE) fields.put(attribute, s1);
        else fields.put(attribute, s1);
        return E_RC_OK;
    }

    // Progress of a query: every report shows what has come so far, the last one ends it
    private int queryProgress(boolean success, int index, int total)
    {
        Level level = queryLevel;
        if (level == null) return E_RC_OK;
        List<EngineItem> r = new ArrayList<>();
        for (int i = 0; i < Math.min(index, queryResults.size()); i++)
        {
            EngineItem it = fromQuery(queryResults.get(i));
            if (it != null) r.add(it);
        }
        level.queried = r;
        boolean last = index >= total;
        if (last)
        {
            level.loading = false;
            queryLevel = null;
        }
        if (level == cur()) post(E_GNT_BROWSE_LIST_CHANGED).i(0, 1);
        if (last) post(E_GNT_BROWSE_QUERY).i(0, 0).i(1, success ? 1 : 0);
        return E_RC_OK;
    }

    private EngineItem fromQuery(Map<Integer, Object> f)
    {
        Integer type = (Integer) f.get(E_GIAT_ITEM_TYPE);
        String id = (String) f.get(E_GIAT_ID);
        if (type == null || id == null) return null;
        EngineItem it;
        switch (type)
        {
            case E_GIT_MUSIC:
            case E_GIT_ALL_SONGS:
                it = new EngineItem(K_MEDIA, E_GIT_MUSIC, (String) f.get(E_GIAT_NAME));
                it.artist = (String) f.get(E_GIAT_ARTIST);
                Integer d = (Integer) f.get(E_GIAT_DURATION);
                it.duration = (d != null) ? d : -1;
                it.detail = joined(it.artist, (it.duration >= 0) ? String.format("%d:%02d", it.duration / 60, it.duration % 60) : null);
                if (f.get(E_GIAT_ARTWORK_MIME_TYPE) != null) it.artworkUrl = LOCAL_URL + f.get(E_GIAT_ARTWORK_MIME_TYPE);
                break;

            case E_GIT_PHOTO:
                it = new EngineItem(K_MEDIA, E_GIT_PHOTO, (String) f.get(E_GIAT_NAME));
                it.detail = (String) f.get(E_GIAT_DESCRIPTION);
                break;

            default:
                // A photo album lists its photos; artists, albums, genres and playlists their songs
                int query = (type == E_GIT_ALL_PHOTO_ALBUMS) ? E_GIT_PHOTO : type;
                it = container(K_QUERY, query, (String) f.get(E_GIAT_NAME), (String) f.get(E_GIAT_ARTIST));
                it.url = id;
                return it;
        }
        it.mediaId = id;
        it.url = LOCAL_URL + id;
        it.mime = (String) f.get(E_GIAT_MIME_TYPE);
        return it;
    }

    private static String joined(String a, String b)
    {
        if (empty(a)) return b;
        return empty(b) ? a : a + " \u00b7 " + b;
    }

    //
    // Media lists, read through the Java side
    //

    private void readUrl(String url, Consumer<byte[]> then)
    {
        reads.put(url, then);
        post(E_GNT_READ_URL).s(0, url).i(1, READ_TIMEOUT_SEC);
        log(E_GDT_INFO, CAT_NET, "Reading '%s'", url);
    }

    private void fetchList(String url)
    {
        if (!empty(url) && !reads.containsKey(url)) readUrl(url, bytes -> listRead(url, bytes));
    }

    private int startListRead(Level level)
    {
        String url = level.container.url;
        if (empty(url)) return E_RC_ERROR;
        level.loading = true;
        post(E_GNT_BROWSE_QUERY).i(0, 1);
        fetchList(url);
        return E_RC_OK;
    }

    private void listRead(String url, byte[] bytes)
    {
        boolean ok = bytes != null;
        if (ok)
        {
            mediaLists.put(url, parseList(new String(bytes, StandardCharsets.UTF_8)));
        }
        else
        {
            log(E_GDT_ERROR, CAT_NET, "Cannot read media list '%s'", url);
        }
        boolean shown = false;
        for (Level level : path)
        {
            if (level.loading && level.container != null && url.equals(level.container.url))
            {
                level.loading = false;
                shown = true;
            }
        }
        if (shown)
        {
            if (cur().container != null && url.equals(cur().container.url)) post(E_GNT_BROWSE_LIST_CHANGED).i(0, 1);
            post(E_GNT_BROWSE_QUERY).i(0, 0).i(1, ok ? 1 : 0);
        }
    }

    // One entry a line: kind|name|detail|url|MIME type|artwork url|language|genre
    private List<EngineItem> parseList(String text)
    {
        List<EngineItem> r = new ArrayList<>();
        for (String line : text.split("\r?\n"))
        {
            String[] f = Arrays.copyOf(line.split("\\|", -1), 8);
            int type = kindType(f[0].trim());
            if (line.trim().isEmpty() || line.startsWith("#") || type == 0 || empty(f[3])) continue;
            EngineItem it = new EngineItem(K_MEDIA, type, f[1].trim());
            it.detail = emptyToNull(f[2]);
            it.url = f[3].trim();
            it.mime = emptyToNull(f[4]);
            it.artworkUrl = emptyToNull(f[5]);
            it.language = emptyToNull(f[6]);
            it.genre = emptyToNull(f[7]);
            if (it.language != null) languages.putIfAbsent(it.language, true);
            if (it.genre != null) genres.putIfAbsent(it.genre, true);
            r.add(it);
        }
        return r;
    }

    private int kindType(String kind)
    {
        switch (kind)
        {
            case "radio": return on("radio") ? E_GIT_RADIO : 0;
            case "tv": return on("tv") ? E_GIT_TV : 0;
            case "video": return on("video") ? E_GIT_MOVIE : 0;
            case "podcast": return E_GIT_PODCAST;
            case "vodcast": return on("video") ? E_GIT_VODCAST : 0;
            case "web": return on("web") ? E_GIT_WEB_PAGE : 0;
        }
        return 0;
    }

    // The entries the language and genre filters let through
    private List<EngineItem> listed(List<EngineItem> entries)
    {
        List<EngineItem> r = new ArrayList<>();
        if (entries == null) return r;
        boolean langFilter = on("lang_filter") && flag(E_GVT_LANG_FILTER_ON);
        boolean genreFilter = on("genre_filter") && flag(E_GVT_GENRE_FILTER_ON);
        for (EngineItem it : entries)
        {
            if (langFilter && it.language != null && !languages.getOrDefault(it.language, true)) continue;
            if (genreFilter && it.genre != null && !genres.getOrDefault(it.genre, true)) continue;
            r.add(it);
        }
        return r;
    }

    private static List<EngineItem> ofGroup(List<EngineItem> entries, int groupType)
    {
        List<EngineItem> r = new ArrayList<>();
        for (EngineItem it : entries)
        {
            int t = (it.itemType == E_GIT_VODCAST) ? E_GIT_PODCAST : it.itemType;
            if (t == groupType) r.add(it);
        }
        return r;
    }

    private void topChanged()
    {
        if (created && path.size() == 1) post(E_GNT_BROWSE_LIST_CHANGED).i(0, 1);
    }

    private void listChanged()
    {
        EngineItem c = created ? cur().container : null;
        if (c != null && (c.kind == K_LIST || c.kind == K_GROUP || c.kind == K_FEED)) post(E_GNT_BROWSE_LIST_CHANGED).i(0, 1);
    }

    // Version check: an app older than the lowest version served must not go on
    private void versionRead(byte[] bytes)
    {
        if (bytes == null)
        {
            log(E_GDT_WARNING, CAT_NET, "Cannot read version file '%s'", names.get("version"));
            return;
        }
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        lowestVersion = text.isEmpty() ? null : text.split("\\s+")[0];
        checkVersion();
    }

    private void checkVersion()
    {
        String app = strings.get(E_GVT_APP_VERSION);
        if (lowestVersion != null && app != null && compareVersions(app, lowestVersion) < 0)
        {
            log(E_GDT_ERROR, CAT_APP, "App version is older than %s", lowestVersion);
            post(E_GNT_APP_VERSION_TOO_OLD);
            lowestVersion = null;
        }
    }

    // Once the app is found too old and has been told, the engine serves nothing more: a request
    // for browsing, playing or the browse list is answered with APP_VERSION_TOO_OLD again, one at
    // a time
    private boolean serving()
    {
        if (!appTooOld) return created;
        if (notes.stream().noneMatch(n -> n.type == E_GNT_APP_VERSION_TOO_OLD)) post(E_GNT_APP_VERSION_TOO_OLD);
        return false;
    }

    // Compares dotted versions number by number; a missing number counts as 0
    private static int compareVersions(String a, String b)
    {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int u = (i < x.length) ? Math.max(0, seconds(x[i])) : 0;
            int v = (i < y.length) ? Math.max(0, seconds(y[i])) : 0;
            if (u != v) return Integer.compare(u, v);
        }
        return 0;
    }

    private void adsRead(byte[] bytes)
    {
        if (bytes == null)
        {
            log(E_GDT_WARNING, CAT_NET, "Cannot read ads file '%s'", names.get("ads"));
            return;
        }
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n"))
        {
            if (line.startsWith("banner=")) adBannerUrl = line.substring(7).trim();
            if (line.startsWith("page=")) adPageUrl = line.substring(5).trim();
        }
        if (adBannerUrl != null && adPageUrl != null && flag(E_GVT_SHOW_ADS_ON))
        {
            post(E_GNT_AD_AVAILABLE).s(0, adBannerUrl).s(1, adPageUrl);
        }
    }

    // Image and banner downloads: answered with MEDIA_FILE_DOWNLOADED once read
    private int fetch(String url, int mediaType)
    {
        if (empty(url) || url.startsWith(LOCAL_URL) || failedFetches.contains(url)) return E_RC_ERROR;
        if (reads.containsKey(url)) return E_RC_BUSY;
        readUrl(url, bytes -> {
            if (bytes == null) failedFetches.add(url);
            post(E_GNT_MEDIA_FILE_DOWNLOADED).s(0, url).b(1, bytes).i(4, mediaType);
            if (bytes != null && current != null && url.equals(current.artworkUrl)) postStatus();
        });
        return E_RC_OK;
    }

    //
    // Devices
    //

    private List<Integer> devices(int selType)
    {
        List<Integer> r = new ArrayList<>();
        if ((selType == E_GVST_ANY || selType == E_GVST_ALIAS) && (on("music") || on("photos"))) r.add(DEV_LIBRARY);
        if (on("player")) r.add(DEV_PLAYER);
        return r;
    }

    // The device at index in the list of a selection type; index -1 is the current device
    private int deviceAt(int selType, int index)
    {
        if (index == -1) return device;
        List<Integer> l = devices(selType);
        return (index >= 0 && index < l.size()) ? l.get(index) : DEV_NONE;
    }

    private String deviceName(int d)
    {
        if (d == DEV_NONE) return null;
        String alias = aliases.get(DEV_KEYS[d]);
        if (flag(E_GVT_DEV_ALIASES_ON) && !empty(alias)) return alias;
        return names.get(d == DEV_PLAYER ? "player.name" : "library.name");
    }

    // 0 when the device can play the item waiting for a player, 3 when it cannot play its format
    private int deviceCanPlay(int d)
    {
        if (d != DEV_PLAYER) return 1;
        return (pendingItem == null || canPlay(pendingItem)) ? 0 : 3;
    }

    private boolean canPlay(EngineItem it)
    {
        return mgr.AMPCanPlay(mediaType(it), utf8(it.mime), E_GMDT_LOCAL_PLAYER, 0);
    }

    private int deviceOperation(int operation, int value, int selType)
    {
        switch (operation)
        {
            case E_GVOT_SELECT:
            {
                int d = deviceAt(selType, value);
                if (d != DEV_PLAYER) return E_RC_ERROR;
                device = d;
                log(E_GDT_INFO, CAT_MEDIA, "Selected player '%s'", deviceName(d));
                post(E_GNT_CONTROL_DEVICE_CHANGED).s(0, deviceName(d)).i(0, 1);
                if (pendingItem == null) return E_RC_OK;
                List<EngineItem> l = pendingList;
                int i = l.indexOf(pendingItem);
                pendingItem = null;
                pendingList = null;
                return playChosen(l, i);
            }

            case E_GVOT_POLL_STATUS:
                polling = value != 0;
                postStatus();
                return E_RC_OK;

            case E_GVOT_PLAY: case E_GVOT_PAUSE: case E_GVOT_STOP: case E_GVOT_PREV: case E_GVOT_NEXT:
            case E_GVOT_SET_POSITION: case E_GVOT_SET_VOLUME_LEVEL: case E_GVOT_MUTE:
            {
                post(E_GNT_DEVICE_OPERATION).i(0, 1);
                int rc = (device == DEV_PLAYER && current != null) ? control(operation, value) : E_RC_ERROR;
                post(E_GNT_DEVICE_OPERATION).i(0, 0).i(1, rc == E_RC_OK ? 1 : 0);
                postStatus();
                return rc;
            }
        }
        return E_RC_NOT_SUPPORTED;
    }

    //
    // Playing
    //

    // The user chose a media item in a list: queue it, ask for a player, or play it
    private int choose(List<EngineItem> list, int index)
    {
        EngineItem it = list.get(index);
        if (!on("player")) return E_RC_ERROR;
        if (on("queue") && flag(E_GVT_PLAY_QUEUE_ON) && playerState == 1 && current != null && !isPhoto(it)
                && cur().container != null && cur().container.kind != K_QUEUE)
        {
            queue.add(it);
            post(E_GNT_ADD_ITEM_TO_PLAY_QUEUE);
            return E_RC_OK;
        }
        if (flag(E_GVT_ALWAYS_SELECT_DEVICE))
        {
            pendingItem = it;
            pendingList = new ArrayList<>(list);
            post(E_GNT_SELECT_DEVICE);
            return E_RC_OK;
        }
        if (device == DEV_NONE) device = DEV_PLAYER;
        return playChosen(list, index);
    }

    private int playChosen(List<EngineItem> list, int index)
    {
        if (!canPlay(list.get(index)))
        {
            post(E_GNT_DEVICE_CANNOT_PLAY_ITEM);
            return E_RC_ERROR;
        }
        return play(list, index, true);
    }

    private int play(List<EngineItem> list, int index, boolean showControl)
    {
        EngineItem it = list.get(index);
        if (isPhoto(it) && !on("photo")) return E_RC_NOT_SUPPORTED;
        operating = true;
        int rc = mgr.AMPDoOperation(mediaType(it), GOB_PLAY, utf8(it.url), utf8(it.mime), 0, true, E_GMDT_LOCAL_PLAYER, 0);
        operating = false;
        if (rc != E_RC_OK)
        {
            log(E_GDT_ERROR, CAT_MEDIA, "Cannot play '%s'", it.name);
            return rc;
        }
        log(E_GDT_INFO, CAT_MEDIA, "Playing '%s'", it.name);
        current = it;
        playList = new ArrayList<>(list);
        playIndex = index;
        position = 0;
        if (!isPhoto(it) && it.itemType != E_GIT_WEB_PAGE) playerState = 0;
        slideshowDue = (isPhoto(it) && flag(E_GVT_SLIDESHOW_ON)) ? SystemClock.uptimeMillis() + slideshowMillis() : 0;
        if (on("recent"))
        {
            recent.removeIf(it::sameMedia);
            recent.add(0, it);
            if (recent.size() > RECENT_MAX) recent.remove(RECENT_MAX);
        }
        if (showControl) post(E_GNT_SHOW_CONTROL);
        postStatus();
        return E_RC_OK;
    }

    private int control(int operation, int value)
    {
        int mt = (isPhoto(current) || current.itemType == E_GIT_WEB_PAGE) ? E_GMT_NONE : mediaType(current);
        switch (operation)
        {
            case E_GVOT_PLAY:
                return (playerState == 2) ? player(mt, GOB_PLAY, 0) : play(playList, playIndex, false);
            case E_GVOT_PAUSE:
                return player(mt, GOB_PAUSE, 0);
            case E_GVOT_STOP:
                slideshowDue = 0;
                return player(mt, GOB_STOP, 0);
            case E_GVOT_PREV:
            case E_GVOT_NEXT:
            {
                int i = (operation == E_GVOT_PREV) ? prevIndex() : nextIndex();
                return (i < 0) ? E_RC_ERROR : play(playList, i, false);
            }
            case E_GVOT_SET_POSITION:
                if (current.duration <= 0 || value < 0 || value > 100) return E_RC_ERROR;
                position = value * current.duration / 100;
                return player(mt, GOB_SET_POSITION, position);
            case E_GVOT_SET_VOLUME_LEVEL:
                if (value < 0 || value > 100) return E_RC_ERROR;
                volume = value;
                return player(mt, GOB_SET_VOLUME, value);
            case E_GVOT_MUTE:
                mute = !mute;
                return player(mt, GOB_MUTE, 0);
        }
        return E_RC_NOT_SUPPORTED;
    }

    private int player(int mediaType, int op, int value)
    {
        operating = true;
        int rc = mgr.AMPDoOperation(mediaType, op, null, null, value, true, E_GMDT_LOCAL_PLAYER, 0);
        operating = false;
        return rc;
    }

    // The local player reports its state (1 playing, 2 paused, 3 stopped), position, volume, mute
    private int playerReport(int valueType, int value)
    {
        switch (valueType)
        {
            case E_GVT_AMP_STATE:
                int was = playerState;
                playerState = value;
                if (value == 3 && was == 1 && !operating && current != null)
                {
                    mediaEnded();
                }
                else if (was != value)
                {
                    postStatus();
                }
                break;
            case E_GVT_AMP_POSITION:
                if (value != position)
                {
                    position = value;
                    if (polling && current != null) post(E_GNT_SET_POS_DUR).i(0, position).i(1, current.duration).i(2, current.duration > 0 ? 1 : 0);
                }
                break;
            case E_GVT_AMP_VOLUME_LEVEL:
            case E_GVT_AMP_MUTE:
                boolean changed = (valueType == E_GVT_AMP_VOLUME_LEVEL) ? (volume != value) : (mute != (value != 0));
                if (valueType == E_GVT_AMP_VOLUME_LEVEL) volume = value;
                else mute = value != 0;
                if (changed) postStatus();
                break;
        }
        return E_RC_OK;
    }

    // At the end of an item the play queue goes first, then the list it was chosen from
    private void mediaEnded()
    {
        if (on("queue") && flag(E_GVT_PLAY_QUEUE_ON) && !queue.isEmpty())
        {
            List<EngineItem> l = new ArrayList<>(queue);
            queue.remove(0);
            play(l, 0, false);
            return;
        }
        int n = nextIndex();
        if (n >= 0) play(playList, n, false);
        else postStatus();
    }

    private int nextIndex()
    {
        int n = playList.size();
        if (n == 0 || playIndex < 0) return -1;
        if (flag(E_GVT_SHUFFLE_ON) && n > 1) return mgr.getRandomInt(n);
        if (playIndex + 1 < n) return playIndex + 1;
        return flag(E_GVT_LOOP_ON) ? 0 : -1;
    }

    private int prevIndex()
    {
        int n = playList.size();
        if (n == 0 || playIndex < 0) return -1;
        if (playIndex > 0) return playIndex - 1;
        return flag(E_GVT_LOOP_ON) ? n - 1 : -1;
    }

    // What the control screen shows, sent while it polls
    private void postStatus()
    {
        if (!polling || !created) return;
        if (device == DEV_NONE)
        {
            post(E_GNT_NO_CONTROL_DEVICE);
            return;
        }
        post(E_GNT_CONTROL_DEVICE_CHANGED).s(0, deviceName(device)).i(0, device == DEV_PLAYER ? 1 : 0);
        EngineItem it = current;
        boolean volumeOn = flag(E_GVT_CONTROL_VOLUME_ON);
        if (it == null)
        {
            post(E_GNT_SET_WEB_PAGE).i(1, 0);
            post(E_GNT_SET_TEXT).i(0, 1);
            post(E_GNT_SET_POS_DUR).i(0, -1).i(1, -1);
            post(E_GNT_SET_VOLUME).i(0, volume).i(1, volumeOn ? 1 : 0);
            post(E_GNT_SET_OPS).i(0, GOB_NONE).i(1, E_GIT_NONE);
            post(E_GNT_SET_ARTWORK).i(1, E_GIT_NONE).i(2, 0);
            post(E_GNT_ADD_TO_FAVORITES).i(0, 0);
            return;
        }
        boolean photo = isPhoto(it);
        boolean web = it.itemType == E_GIT_WEB_PAGE;
        boolean video = it.itemType == E_GIT_MOVIE || it.itemType == E_GIT_TV || it.itemType == E_GIT_VODCAST;
        int ops = GOB_NONE;
        if (prevIndex() >= 0) ops |= GOB_PREV;
        if (nextIndex() >= 0) ops |= GOB_NEXT;
        if (!photo && !web)
        {
            ops |= GOB_PLAY | GOB_PAUSE | GOB_STOP | GOB_SET_VOLUME | GOB_MUTE;
            if (it.duration > 0) ops |= GOB_SET_POSITION;
        }
        if (!web) post(E_GNT_SET_WEB_PAGE).i(1, 0);
        String more = (it.itemType == E_GIT_MUSIC) ? it.artist : it.detail;
        post(E_GNT_SET_TEXT).s(0, empty(more) ? it.name : it.name + "\n" + more).i(0, web ? 0 : 1);
        post(E_GNT_SET_POS_DUR).i(0, (photo || web) ? -1 : position).i(1, (photo || web) ? -1 : it.duration).i(2, it.duration > 0 ? 1 : 0);
        post(E_GNT_SET_VOLUME).i(0, volume).i(1, (volumeOn && !photo && !web) ? 1 : 0);
        post(E_GNT_SET_OPS).i(0, ops).i(1, it.itemType).i(2, playerState == 1 ? 1 : 0);
        boolean artwork = photo || (!web && !video && flag(E_GVT_SHOW_ARTWORK_ON));
        post(E_GNT_SET_ARTWORK).s(0, photo ? it.url : it.artworkUrl).i(1, it.itemType).i(2, artwork ? 1 : 0);
        post(E_GNT_ADD_TO_FAVORITES).i(0, on("favorites") ? 1 : 0);
        if (web) post(E_GNT_SET_WEB_PAGE).s(0, it.url).i(1, 1);
    }

    private int addToFavorites(String folder)
    {
        if (empty(folder) || current == null || !on("favorites")) return E_RC_ERROR;
        folder = folder.trim();
        List<EngineItem> l = favorites.computeIfAbsent(folder, k -> new ArrayList<>());
        l.removeIf(current::sameMedia);
        l.add(current);
        strings.put(E_GVT_FAV_FOLDER, folder);
        log(E_GDT_INFO, CAT_MEDIA, "Added to favorites folder '%s'", folder);
        return E_RC_OK;
    }

    private static boolean isPhoto(EngineItem it)
    {
        return (it != null) && it.isMedia() && it.itemType == E_GIT_PHOTO;
    }

    // The media type (E_GMT_*) the player is told for an item type (E_GIT_*)
    private static int mediaType(EngineItem it)
    {
        switch (it.itemType)
        {
            case E_GIT_PHOTO: return E_GMT_PHOTO;
            case E_GIT_MUSIC: return E_GMT_MUSIC;
            case E_GIT_MOVIE: return E_GMT_MOVIE;
            case E_GIT_RADIO: return E_GMT_RADIO_STATION;
            case E_GIT_TV: return E_GMT_TV_STATION;
            case E_GIT_PODCAST: return E_GMT_PODCAST;
            case E_GIT_VODCAST: return E_GMT_VODCAST;
            case E_GIT_WEB_PAGE: return E_GMT_WEB_PAGE;
        }
        return E_GMT_NONE;
    }

    //
    // Helpers
    //

    private Note post(int type)
    {
        Note n = new Note(type);
        notes.add(n);
        return n;
    }

    private void reset()
    {
        created = false;
        suspended = false;
        notes.clear();
        names.clear();
        features.clear();
        flags.clear();
        strings.clear();
        lists.clear();
        aliases.clear();
        Arrays.fill(diagTypeOn, true);
        Arrays.fill(diagCategoryOn, true);
        languages.clear();
        genres.clear();
        path.clear();
        queryLevel = null;
        queryResults.clear();
        mediaLists.clear();
        reads.clear();
        failedFetches.clear();
        favorites.clear();
        recent.clear();
        queue.clear();
        device = DEV_NONE;
        current = null;
        playList = new ArrayList<>();
        playIndex = -1;
        playerState = 3;
        polling = false;
        slideshowDue = 0;
        pendingItem = null;
        pendingList = null;
        adBannerUrl = null;
        adPageUrl = null;
        lowestVersion = null;
        appTold = false;
        appTooOld = false;
    }

    private void name(String key, byte[] value)
    {
        names.put(key, str(value));
    }

    private void feature(String key, int value)
    {
        if (value != 0) features.add(key);
    }

    private boolean on(String feature)
    {
        return features.contains(feature);
    }

    private static boolean empty(String s)
    {
        return (s == null) || s.trim().isEmpty();
    }

    private static String emptyToNull(String s)
    {
        return empty(s) ? null : s.trim();
    }

    private static String str(byte[] b)
    {
        return (b == null) ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] utf8(String s)
    {
        return (s == null) ? null : s.getBytes(StandardCharsets.UTF_8);
    }
}
