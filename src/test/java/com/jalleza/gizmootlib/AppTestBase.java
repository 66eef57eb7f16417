/*
 * Shared harness for the Robolectric tests in this package. Before each test it starts the content
 * server and then the host, and after each test it ends the host's process and withdraws
 * everything published. The helpers act on whichever activity the host reports on top: pressing
 * menu items and back, reading list rows by their first text, tapping rows and waiting for lists
 * to load. Other helpers put songs and photos into the media store, register media with
 * ShadowMediaPlayer so the player can play it, and read the player's private state by reflection.
 * Call startApp before any helper that uses mgr.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Starts the device and the content server for each test, plays the user and the device
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    /**
     * Used for the content resolver that stores media rows and to build the DataSource values that
     * ShadowMediaPlayer compares.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every startDevice. mgr stays null until startApp runs, so tests that skip
     * startApp must not use awaitList or mgr.
     */
    protected AndroidHost host;
    protected GizmootMgr mgr;

    @Before
    public void startDevice() throws Exception
    {
        ContentServer.start();
        host = AndroidHost.start();
    }

    @After
    public void endProcess() throws Exception
    {
        host.endProcess();
        // Withdrawing all published content stops a file that one test replaced, such as
        // /list.txt, from reaching the next test.
        ContentServer.unpublishAll();
    }

    // The device joins Wi-Fi and the manager initialises
    protected GizmootMgr startApp() throws Exception
    {
        host.connectWifi("Home", "192.168.1.200", "255.255.255.128");
        // The manager that awaitInitialised returns is kept in mgr, which awaitList reads and the
        // tests use directly.
        mgr = host.awaitInitialised();
        return mgr;
    }

    protected <T extends Activity> T screen(Class<T> type)
    {
        Activity a = host.top();
        // The message names the activity that is actually on top, so a failure shows which screen
        // appeared instead.
        assertTrue("showing " + a, type.isInstance(a));
        return type.cast(a);
    }

    protected void menu(int id)
    {
        // Goes through the top activity's shadow, so the item does not need to be visible. The
        // settle afterwards lets any screen change happen before the next assertion.
        org.robolectric.Shadows.shadowOf(host.top()).clickMenuItem(id);
        host.settle(1);
    }

    protected void back()
    {
        // Only a key-down event is delivered, straight to the top activity's onKeyDown.
        host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle(1);
    }

    protected ListView list()
    {
        // Searches the top window's view tree and returns the ListView that AppLauncher.find
        // picks.
        return find(host.top().getWindow().getDecorView(), ListView.class);
    }

    // The first text each row of the screen's list shows
    protected List<String> rows()
    {
        ListView l = list();
        ListAdapter a = l.getAdapter();
        List<String> r = new ArrayList<>();
        // Each row view is built fresh with a null convertView, and only its first text is kept.
        // An empty adapter gives an empty list, and a row with no text would throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < a.getCount(); i++) r.add(texts(a.getView(i, null, l)).get(0));
        return r;
    }

    protected View row(String title)
    {
        ListView l = list();
        ListAdapter a = l.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
        {
            View v = a.getView(i, null, l);
            // The first text must match exactly, and with duplicate titles the first such row
            // wins.
            if (texts(v).get(0).equals(title)) return v;
        }
        // fail throws, so the null return is never reached. The message lists the rows that are
        // present.
        fail("no row " + title + " in " + rows());
        return null;
    }

    // Taps a row, then lets the app and the system act and any list the tap asked for arrive
    protected void tap(String title) throws Exception
    {
        click(row(title));
        awaitList();
    }

    protected void click(View v) throws Exception
    {
        // Each click waits first, so a series of taps takes at least 260 ms per tap.
        Thread.sleep(260); // lists drop a second tap within 250 ms
        v.performClick();
        host.settle(1);
    }

    protected void awaitList() throws Exception
    {
        // Waits while the list is a single row that is still loading. This is at most 200 rounds
        // of 25 ms, about 5 s. Running out of rounds does not fail here; the caller's next
        // assertion sees whatever has loaded.
        for (int i = 0; i < 200 && mgr.getNumberOfBrowseItems() == 1 && mgr.browseItemIsLoading(0); i++)
        {
            Thread.sleep(25);
            host.settle(0);
        }
        host.settle(1);
    }

    // Lets time pass until the condition holds, as downloads and the player take real time
    protected void until(java.util.concurrent.Callable<Boolean> condition) throws Exception
    {
        // Up to 40 rounds of 50 ms, about 2 s of sleep plus the settles. The last assertTrue calls
        // the condition again, so a timeout fails the test and the condition may run 41 times.
        for (int i = 0; i < 40 && !condition.call(); i++)
        {
            Thread.sleep(50);
            host.settle(1);
        }
        assertTrue(condition.call());
    }

    protected static List<String> texts(View v)
    {
        List<String> r = new ArrayList<>();
        AppLauncher.collect(v, r);
        return r;
    }

    protected static <T extends View> T find(View v, Class<T> type)
    {
        return AppLauncher.find(v, type);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // gives NoSuchFieldException. PlayerTest.fieldOf covers that case.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked, so a wrong type shows up as ClassCastException at the caller's
        // assignment.
        return (T) f.get(o);
    }

    // The device holds a song; its player can play it
    protected Uri addSong(String title, String artist, String album, String genre, int seconds)
    {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.GENRE, genre);
        // The duration is stored in milliseconds, so 300 seconds is stored as 300000.
        v.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        v.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + title + ".mp3");
        Uri u = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // The DataSource is built from the inserted URI in the same way assertPlaying builds it,
        // so the durations match the source the app sets. The 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return u;
    }

    // The device holds a photo in an album (bucket), its file a real image
    protected Uri addPhoto(String title, long bucket, String bucketName, long taken)
    {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.TITLE, title);
        v.put(MediaStore.Images.Media.BUCKET_ID, bucket);
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
        v.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The relative path resolves against the working directory, so tests must run from the
        // module directory for the image file to exist.
        v.put(MediaStore.Images.Media.DATA, new java.io.File("src/main/res/drawable-mdpi/ic_photo_media.png").getAbsolutePath());
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    protected ShadowMediaPlayer player() throws Exception
    {
        // Reads the private mediaPlayer of the static localMediaPlayer. If localMediaPlayer is
        // still null, field throws a NullPointerException.
        MediaPlayer mp = field(GizmootMgr.localMediaPlayer, "mediaPlayer");
        return org.robolectric.Shadows.shadowOf(mp);
    }

    protected void assertPlaying(Uri song) throws Exception
    {
        assertPlaying(DataSource.toDataSource(app, song));
    }

    protected void assertPlaying(DataSource source) throws Exception
    {
        // Needs both the expected source and the STARTED state; a paused or completed player
        // fails.
        assertEquals(source, player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    // The player plays a stream url
    protected static void streamable(String url, int seconds)
    {
        // Static so it can be called before startApp. The DataSource is built from the URL string
        // alone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }
}
