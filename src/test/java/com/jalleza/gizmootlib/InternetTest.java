/*
 * Tests the internet media features against the content server. It covers the main and extra lists
 * and feeds, how list lines are parsed, radio resolved through playlists, direct streams and
 * video, web pages, artwork downloads and the image cache, greying of a player that cannot play a
 * format, language and genre filters, the ad banner, the ad-removal purchase and the version
 * check. Streams are registered with streamable before they are chosen, and ContentServer.publish,
 * hold, release and withdraw shape what the app receives.
 */
package com.jalleza.gizmootlib;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The internet media lists, playing their entries, artwork, filters, ads and the version check
public class InternetTest extends AppTestBase
{
    /**
     * Polls with until, because resolving a playlist and starting the player happen in the
     * background. The null checks come first and && stops early, so player() is never called
     * before the player exists.
     */
    private void awaitPlayer(DataSource source) throws Exception
    {
        until(() -> GizmootMgr.localMediaPlayer != null && field(GizmootMgr.localMediaPlayer, "mediaPlayer") != null
                    && source.equals(player().getDataSource()) && player().getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void theListAndFeedListTheirEntriesAndTheExtrasShowWhenSwitchedOn() throws Exception
    {
        startApp();
        // The root row shows a title and a description line.
        assertEquals(Arrays.asList("Internet media", "Radio, television, videos, podcasts and web pages"), texts(row("Internet media")));
        tap("Internet media");
        assertEquals(Arrays.asList("Radio", "Television", "Videos", "Podcasts", "Web pages"), rows());
        tap("Radio");
        assertEquals(Arrays.asList("Jazz FM", "Radio Nachrichten", "Classique"), rows());
        assertEquals(Arrays.asList("Jazz FM", "Smooth jazz around the clock"), texts(row("Jazz FM")));
        back();
        back();
        tap("News feed");
        assertEquals(Arrays.asList("Morning Briefing", "Cooking Show"), rows());
        back();
        mgr.setExtraMediaListOn(true);
        mgr.setExtraFeedOn(true);
        // Settling after both switches lets the extra list and extra feed appear as rows at the
        // root.
        host.settle(1);
        tap("Extra internet list");
        tap("Radio");
        assertEquals(Arrays.asList("Late Night Blues"), rows());
        back();
        back();
        tap("Extra feed");
        assertEquals(Arrays.asList("Garden Hour"), rows());
    }

    @Test
    public void aListThatCannotBeReadGivesAnErrorToneAndAnEmptyList() throws Exception
    {
        startApp();
        // Points the extra list at a file the test expects to be unreadable.
        mgr.setExtraMediaListURL("http://localhost:8765/gone.txt");
        mgr.setExtraMediaListOn(true);
        host.settle(1);
        tap("Extra internet list");
        // The failed read is reported later, so the played tones are polled until a tone of the
        // type checked here appears. The list must then be empty.
        until(() -> ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == 21));
        assertEquals(Collections.emptyList(), rows());
    }

    // Lines that are comments, of an unknown kind or without a url are left out
    @Test
    public void listLinesWithoutKindOrUrlAreLeftOut() throws Exception
    {
        // Replaces the default list. Of the comment line, the full radio line, the radio line with
        // an empty URL, the line of unknown kind "satellite", the blank line and the four-field
        // radio line, only Good and Short become entries, so four fields are enough.
        ContentServer.publish("/list.txt", ("# comment\nradio|Good|d|http://stream.radio.example/g.mp3|audio/mpeg||English|Pop\n"
                                            + "radio|No url|d||audio/mpeg\nsatellite|Odd|d|http://x.example/o\n\nradio|Short|d|http://stream.radio.example/s.mp3\n")
                                            .getBytes(StandardCharsets.UTF_8));
        startApp();
        tap("Internet media");
        // Only the Radio category appears, since radio is the only kind left with entries.
        assertEquals(Arrays.asList("Radio"), rows());
        tap("Radio");
        assertEquals(Arrays.asList("Good", "Short"), rows());
    }

    @Test
    public void radioPlaylistsAreResolvedByThePlayerThenPlayed() throws Exception
    {
        streamable("http://stream.radio.example/jazz.mp3", 600);
        streamable("http://stream.radio.example/news.mp3", 600);
        startApp();
        tap("Internet media");
        tap("Radio");
        tap("Jazz FM");
        // Jazz FM is reached through a playlist that is read first, so the test waits for the
        // stream the playlist names.
        awaitPlayer(DataSource.toDataSource("http://stream.radio.example/jazz.mp3"));
        screen(ControlScreen.class);
        menu(R.id.browse);
        // With the queue off, the next choice replaces the playing entry instead of joining the
        // queue.
        mgr.setPlayQueueOn(false);
        tap("Radio Nachrichten");
        awaitPlayer(DataSource.toDataSource("http://stream.radio.example/news.mp3"));
    }

    @Test
    public void aPlaylistThatArrivesAfterAnotherChoiceIsNotPlayed() throws Exception
    {
        streamable("http://stream.radio.example/jazz.mp3", 600);
        streamable("http://stream.radio.example/classique.mp3", 600);
        startApp();
        mgr.setPlayQueueOn(false);
        tap("Internet media");
        tap("Radio");
        // The response to /jazz.pls is held back until the other station has been chosen.
        ContentServer.hold("/jazz.pls");
        tap("Jazz FM");
        menu(R.id.browse);
        tap("Classique");
        ContentServer.release("/jazz.pls");
        // The sleep and settle give the released playlist time to arrive. Classique must still be
        // the one playing, so the late playlist is ignored.
        Thread.sleep(300);
        host.settle(2);
        assertPlaying(DataSource.toDataSource("http://stream.radio.example/classique.mp3"));
    }

    @Test
    public void otherStreamsPlayDirectlyAndVideoOnTheControlScreensSurface() throws Exception
    {
        streamable("http://stream.radio.example/classique.mp3", 600);
        streamable("http://stream.video.example/forest.mp4", 600);
        startApp();
        tap("Internet media");
        tap("Radio");
        tap("Classique");
        assertPlaying(DataSource.toDataSource("http://stream.radio.example/classique.mp3"));
        menu(R.id.browse);
        mgr.setPlayQueueOn(false);
        // Back from the radio entries to the internet categories.
        back();
        tap("Videos");
        tap("Forest Film");
        host.settle(1);
        ControlScreen c = screen(ControlScreen.class);
        SurfaceView video = field(c, "videoArea");
        assertEquals(View.VISIBLE, video.getVisibility());
        // The device creates the video view's surface
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SurfaceHolder.class },
                (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
        // Calling surfaceCreated by hand gives the control screen the surface it needs before the
        // video can play.
        c.surfaceCreated(holder);
        host.settle(1);
        assertPlaying(DataSource.toDataSource("http://stream.video.example/forest.mp4"));
        // While video plays, the image area is hidden.
        assertEquals(View.GONE, ((View) field(c, "imageArea")).getVisibility());
    }

    @Test
    public void aWebPageShowsInTheWebViewWithTheToolbarHidden() throws Exception
    {
        startApp();
        tap("Internet media");
        tap("Web pages");
        tap("Station Guide");
        host.settle(1);
        ControlScreen c = screen(ControlScreen.class);
        WebView web = field(c, "webPage");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://localhost:8765/guide.html", shadowOf(web).getLastLoadedUrl());
        // The toolbar is hidden while the web page shows.
        assertEquals(View.GONE, ((View) field(c, "toolbar")).getVisibility());
    }

    @Test
    public void remoteArtworkIsFetchedAndShownAndAFailedOneKeepsTheGenericPicture() throws Exception
    {
        streamable("http://stream.radio.example/jazz.mp3", 600);
        streamable("http://stream.radio.example/news.mp3", 600);
        startApp();
        mgr.setPlayQueueOn(false);
        tap("Internet media");
        tap("Radio");
        tap("Jazz FM");
        host.settle(3);
        ImageView art = field(screen(ControlScreen.class), "imageArea");
        // Waits for a 64-pixel-wide bitmap, the downloaded artwork, to replace what was shown
        // before.
        until(() -> ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 64);
        menu(R.id.browse);
        tap("Radio Nachrichten");
        host.settle(3);
        ImageView generic = field(screen(ControlScreen.class), "imageArea");
        // This station's artwork does not load, so the image comes from the generic radio
        // resource.
        assertEquals(R.drawable.ic_radio_media, shadowOf(generic.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anImageCacheOfOneKeepsDroppingTheOldest() throws Exception
    {
        StringBuilder list = new StringBuilder();
        for (String s : new String[] { "A", "B", "C" })
        {
            // Each entry's artwork URL has its own query string, so the three URLs are cached as
            // separate entries.
            list.append("radio|" + s + "|d|http://stream.radio.example/" + s + ".mp3|audio/mpeg|http://localhost:8765/artwork.png?" + s + "|English|Pop\n");
            streamable("http://stream.radio.example/" + s + ".mp3", 600);
        }
        ContentServer.publish("/list.txt", list.toString().getBytes(StandardCharsets.UTF_8));
        startApp();
        mgr.setImageCacheSize(1);
        mgr.setPlayQueueOn(false);
        tap("Internet media");
        tap("Radio");
        for (String s : new String[] { "A", "B", "C" })
        {
            tap(s);
            ImageView art = field(screen(ControlScreen.class), "imageArea");
            // The type is checked before the cast, so the condition stays false instead of
            // throwing while another drawable is shown.
            until(() -> art.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 64);
            menu(R.id.browse);
        }
        // Three distinct artwork URLs were fetched, but urlArray ends up holding two, so older
        // entries were removed as new ones arrived.
        assertEquals(2, ((java.util.List<?>) field(GizmootMgr.imageCache, "urlArray")).size());
    }

    @Test
    public void aPlayerThatCannotPlayTheFormatIsGreyed() throws Exception
    {
        startApp();
        // With this on, choosing an entry opens the player list before anything plays.
        mgr.setAlwaysSelectDeviceOn(true);
        tap("Internet media");
        tap("Videos");
        tap("Home Video");
        screen(SelectDeviceScreen.class);
        View row = row("This device");
        assertEquals(Arrays.asList("This device", "Device cannot play this media format"), texts(row));
        // The row's first TextView turns light grey and a second line gives the reason.
        assertEquals(Color.LTGRAY, find(row, TextView.class).getCurrentTextColor());
    }

    @Test
    public void languageAndGenreFiltersHideEntriesSwitchedOff() throws Exception
    {
        startApp();
        mgr.setLangFilterOn(true);
        menu(R.id.settings);
        // The language screen is opened directly by intent, on top of the settings screen.
        host.top().startActivity(new android.content.Intent(host.top(), LangSettingsScreen.class));
        host.settle(1);
        screen(LangSettingsScreen.class);
        assertEquals(Arrays.asList("English", "French", "German"), rows());
        // Row 2 is German, switched off through the row's switch.
        find(list().getAdapter().getView(2, null, list()), Switch.class).setChecked(false);
        host.top().finish();
        host.settle(1);
        mgr.setGenreFilterOn(true);
        host.top().startActivity(new android.content.Intent(host.top(), GenreSettingsScreen.class));
        host.settle(1);
        assertTrue(rows().contains("Jazz"));
        find(list().getAdapter().getView(rows().indexOf("Jazz"), null, list()), Switch.class).setChecked(false);
        host.top().finish();
        host.settle(1);
        menu(R.id.browse);
        tap("Internet media");
        tap("Radio");
        // With German and Jazz switched off, only Classique is left of the three stations.
        assertEquals(Arrays.asList("Classique"), rows());
    }

    @Test
    public void adsShowUnderTheControlScreenAndTheirPageOnATap() throws Exception
    {
        startApp();
        // The banner image loads in the background after startup.
        until(() -> mgr.adBannerImage != null);
        menu(R.id.control);
        ControlScreen c = screen(ControlScreen.class);
        ImageView banner = field(c, "adBannerImageArea");
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner image served is 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        // Tapping the banner opens the ad page in the web view and hides the toolbar.
        banner.performClick();
        host.settle(1);
        WebView web = field(c, "webPage");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://localhost:8765/ad.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, ((View) field(c, "toolbar")).getVisibility());
        menu(android.R.id.home);
        // Up leaves the ad at once; the text area comes back a little later, so until waits for
        // it.
        assertTrue(!mgr.controlShowingAd);
        until(() -> ((View) field(c, "textAreaScrollView")).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void turningAdsOffStartsThePurchaseWhichStaysUnpaid() throws Exception
    {
        startApp();
        menu(R.id.settings);
        SettingsListAdapter a = field(screen(SettingsScreen.class), "listAdapter");
        // Group 2, child 1 of the settings list is expected to be "Show ads", as the next line
        // confirms.
        Switch ads = find(a.getChildView(2, 1, false, null, null), Switch.class);
        assertEquals("Show ads", texts(a.getChildView(2, 1, false, null, null)).get(0));
        ads.setChecked(false);
        // The purchase started by switching ads off fails, which is recorded in the diagnostics
        // text.
        until(() -> mgr.diagText.toString().contains("Problem purchasing In-App Billing product"));
        // After the failed purchase the switch is checked again and ads stay on.
        assertTrue(ads.isChecked());
        assertTrue(mgr.getShowAdsOn());
    }

    @Test
    public void anAppOlderThanTheLowestServedVersionGoesToTheExitScreen() throws Exception
    {
        // Serves a lowest version higher than the running app's, so startup goes to the exit
        // screen.
        ContentServer.publish("/version.txt", "2.0\n".getBytes(StandardCharsets.UTF_8));
        startApp();
        host.settle(1);
        screen(ExitScreen.class);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.app_too_old_message)));
        // Starting again at once, while the manager is still stopping, ends there again
        host.top().onBackPressed();
        // The back press starts the manager stopping. Launching again at once first shows an empty
        // list, then the exit screen again.
        host.settle();
        host.launch();
        assertEquals(0, list().getAdapter().getCount());
        until(() -> host.top() instanceof ExitScreen);
        host.settle(2);
        host.top().onBackPressed();
        host.settle();
        // Leaving the second exit screen leaves no activity on top.
        assertNull(host.top());
    }

    @Test
    public void aVersionFileThatCannotBeReadLetsTheAppGoOn() throws Exception
    {
        // With no version file, startup goes on to browsing and only records the failure in the
        // diagnostics text.
        ContentServer.withdraw("/version.txt");
        startApp();
        host.settle(2);
        screen(BrowseScreen.class);
        assertNotEquals(-1, mgr.diagText.indexOf("Cannot read version file"));
    }
}
