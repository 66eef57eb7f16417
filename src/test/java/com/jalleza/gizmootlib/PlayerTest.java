/*
 * Tests the local player through the control screen. Songs of a chosen length go into the media
 * store and one is tapped under All songs. The tests then settle the host for about the song's
 * length to see what happens when it ends, and check the player's shadow state, the labels and the
 * button states. Other cases cover Wi-Fi loss, the Loop and Shuffle settings, resuming through the
 * manager, the device list and device aliases, and photo slideshows.
 */
package com.jalleza.gizmootlib;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Playing songs and photos on the local player, controlling it, picking it
public class PlayerTest extends AppTestBase
{
    /**
     * Set by songs() in order, so next and previous can be traced across the three.
     */
    private Uri blue, naima, paranoid;

    /**
     * All three songs get the same length, so one settle value covers any of them ending.
     */
    private void songs(int seconds)
    {
        blue = addSong("Blue Train", "Coltrane", "Blue Train", "Jazz", seconds);
        naima = addSong("Naima", "Coltrane", "Giant Steps", "Jazz", seconds);
        paranoid = addSong("Paranoid", "Sabbath", "Paranoid", "Rock", seconds);
    }

    private void allSongs() throws Exception
    {
        tap("Media library");
        tap("Music");
        tap("All songs");
    }

    private static int image(ImageView v)
    {
        Drawable d = v.getDrawable();
        // Gives the resource id the drawable was created from, which is how icons such as play and
        // pause are told apart.
        return shadowOf(d).getCreatedFromResId();
    }

    private void stopSlider(SeekBar bar, int progress) throws Exception
    {
        // setProgress alone does not reach the app's seek or volume code, so the listener is
        // called as a user letting go of the slider would.
        bar.setProgress(progress);
        // The listener field is declared on SeekBar itself, so it is read through SeekBar.class;
        // field() would search only the runtime class.
        SeekBar.OnSeekBarChangeListener l = (SeekBar.OnSeekBarChangeListener) fieldOf(SeekBar.class, bar, "mOnSeekBarChangeListener");
        l.onStopTrackingTouch(bar);
        host.settle(1);
    }

    /**
     * Unlike field(), this takes the class that declares the field.
     */
    private static Object fieldOf(Class<?> c, Object o, String name) throws Exception
    {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void aChosenSongPlaysOnTheLocalPlayerAndTheControlScreenFollowsIt() throws Exception
    {
        songs(540);
        startApp();
        allSongs();
        tap("Naima");
        host.settle(3);
        ControlScreen c = screen(ControlScreen.class);
        assertPlaying(naima);
        assertEquals("This device", c.getTitle().toString());
        assertEquals("Naima\nColtrane", ((TextView) field(c, "textArea")).getText().toString());
        // 540 s shows as 00:09:00.
        assertEquals("00:09:00", ((TextView) field(c, "durationLabel")).getText().toString());
        // After the settles, playback has moved on by between 1 and 9 seconds.
        assertTrue(((TextView) field(c, "positionLabel")).getText().toString().matches("00:00:0[1-9]"));
        assertEquals(View.VISIBLE, ((SeekBar) field(c, "volumeSlider")).getVisibility());
        // While playing, the button shows the pause icon.
        assertEquals(R.mipmap.ic_action_pause, image(field(c, "playPauseButton")));
        // Naima is the middle song, so both neighbours exist and both buttons are enabled.
        assertTrue(((ImageButton) field(c, "previousButton")).isEnabled());
        assertTrue(((ImageButton) field(c, "nextButton")).isEnabled());
    }

    @Test
    public void losingWiFiWhileTheControlScreenShowsSuspendsThePlayer() throws Exception
    {
        songs(540);
        startApp();
        allSongs();
        tap("Naima");
        host.settle(2);
        screen(ControlScreen.class);
        assertPlaying(naima);
        host.disconnect();
        host.settle(1);
        assertTrue(ShadowToast.showedToast("No Wi-Fi connection"));
        // Losing Wi-Fi shows a toast and sets the local player's private suspended flag.
        assertTrue((Boolean) field(GizmootMgr.localMediaPlayer, "suspended"));
    }

    @Test
    public void theControlsActOnTheLocalPlayer() throws Exception
    {
        songs(540);
        startApp();
        allSongs();
        tap("Naima");
        host.settle(2);
        ControlScreen c = screen(ControlScreen.class);
        ImageButton playPause = field(c, "playPauseButton");
        playPause.performClick();
        host.settle(1);
        // The first press pauses and switches the icon to play; the busy indicator is hidden.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals(R.mipmap.ic_action_play, image(playPause));
        assertEquals(View.GONE, ((View) field(c, "activityIndicator")).getVisibility());
        playPause.performClick();
        host.settle(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        stopSlider(field(c, "positionSlider"), 50);
        // A slider at 50 of 100 seeks to half of 540000 ms, so the position must be at least
        // 270000.
        assertTrue(player().getCurrentPositionRaw() >= 270000);
        stopSlider(field(c, "volumeSlider"), 100);
        // Volume 100 gives a left volume of 1.0, and mute then sets it to 0.
        assertEquals(1.0f, player().getLeftVolume(), 0.001f);
        ((ImageButton) field(c, "muteButton")).performClick();
        host.settle(1);
        assertEquals(0.0f, player().getLeftVolume(), 0.001f);
        ((ImageButton) field(c, "nextButton")).performClick();
        host.settle(2);
        // Next from Naima plays Paranoid, and previous then goes back to Naima.
        assertPlaying(paranoid);
        ((ImageButton) field(c, "previousButton")).performClick();
        host.settle(2);
        assertPlaying(naima);
        ((ImageButton) field(c, "stopButton")).performClick();
        host.settle(1);
        // Stop pauses the player and moves it back to position 0.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals(0, player().getCurrentPositionRaw());
    }

    @Test
    public void whenASongEndsTheNextPlaysLoopWrapsAndShuffleDraws() throws Exception
    {
        songs(12);
        startApp();
        allSongs();
        tap("Naima");
        // Settling 13 runs one second past a 12-second song, so Naima ends and Paranoid starts.
        // The next 13 ends Paranoid, the last song.
        host.settle(13);
        assertPlaying(paranoid);
        host.settle(13);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player().getState());
        ControlScreen c = screen(ControlScreen.class);
        // With Loop off, the last song has no next.
        assertFalse(((ImageButton) field(c, "nextButton")).isEnabled());
        mgr.setLoopOn(true);
        host.settle(1);
        // Turning Loop on enables next at the last song. Pressing play and letting it run wraps
        // round to the first song, Blue Train.
        assertTrue(((ImageButton) field(c, "nextButton")).isEnabled());
        ((ImageButton) field(c, "playPauseButton")).performClick();
        host.settle(13);
        assertPlaying(blue);
        mgr.setLoopOn(false);
        mgr.setShuffleOn(true);
        host.settle(13);
        // With Shuffle on, the next song may be any of the three.
        assertTrue(Arrays.asList(DataSource.toDataSource(app, blue), DataSource.toDataSource(app, naima),
                                 DataSource.toDataSource(app, paranoid)).contains(player().getDataSource()));
    }

    @Test
    public void aSongThatEndedPlaysAgainWhenTheEngineResumesIt() throws Exception
    {
        songs(12);
        startApp();
        allSongs();
        tap("Paranoid");
        host.settle(14);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player().getState());
        // Asking the manager to play on the local player starts the finished song again.
        mgr.AMPDoOperation(GizmootMgr.E_GMT_MUSIC, GizmootMgr.GOB_PLAY, null, null, 0, true, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0);
        host.settle(1);
        assertPlaying(paranoid);
    }

    // The neighbours of the first and last items, with and without Loop
    @Test
    public void theFirstHasNoPreviousAndTheLastNoNextUnlessLoopIsOn() throws Exception
    {
        songs(300);
        startApp();
        allSongs();
        tap("Blue Train");
        host.settle(2);
        ControlScreen c = screen(ControlScreen.class);
        // The first song has no previous while Loop is off.
        assertFalse(((ImageButton) field(c, "previousButton")).isEnabled());
        assertTrue(((ImageButton) field(c, "nextButton")).isEnabled());
        mgr.setLoopOn(true);
        host.settle(1);
        ((ImageButton) field(c, "previousButton")).performClick();
        host.settle(2);
        assertPlaying(paranoid);
        mgr.setLoopOn(false);
        host.settle(1);
        // With Loop off again, the last song has a previous but no next.
        assertTrue(((ImageButton) field(c, "previousButton")).isEnabled());
        assertFalse(((ImageButton) field(c, "nextButton")).isEnabled());
    }

    @Test
    public void withNoPlayerTheControlScreenShowsItsBlankText() throws Exception
    {
        startApp();
        menu(R.id.control);
        ControlScreen c = screen(ControlScreen.class);
        host.settle(1);
        assertEquals("Control", c.getTitle().toString());
        // With no player chosen, the text area shows the app's name and version line and the
        // position slider is hidden.
        assertEquals("Gizmoot v1.0\nSample-Vendor", ((TextView) field(c, "textArea")).getText().toString());
        assertEquals(View.GONE, ((SeekBar) field(c, "positionSlider")).getVisibility());
    }

    @Test
    public void alwaysSelectDeviceAsksForThePlayerThenPlays() throws Exception
    {
        songs(300);
        startApp();
        mgr.setAlwaysSelectDeviceOn(true);
        allSongs();
        tap("Naima");
        SelectDeviceScreen s = screen(SelectDeviceScreen.class);
        assertEquals("Select player", s.getTitle().toString());
        // The only player listed is the local one, under its default name.
        assertEquals(Arrays.asList("This device"), rows());
        tap("This device");
        host.settle(2);
        screen(ControlScreen.class);
        assertPlaying(naima);
    }

    @Test
    public void selectDeviceListsThePlayersUnderTheirAliases() throws Exception
    {
        songs(300);
        startApp();
        mgr.setDevAliasOn(true);
        // With aliases on, the local player is listed and titled by its alias instead of "This
        // device".
        mgr.setDevAlias(1, GizmootMgr.E_GVST_ANY, "Kitchen");
        menu(R.id.control);
        menu(R.id.select_device);
        assertEquals("Select device", screen(SelectDeviceScreen.class).getTitle().toString());
        assertEquals(Arrays.asList("Kitchen"), rows());
        tap("Kitchen");
        ControlScreen c = screen(ControlScreen.class);
        host.settle(1);
        assertEquals("Kitchen", c.getTitle().toString());
    }

    @Test
    public void aPhotoShowsFullSizeAndTheSlideshowMovesOn() throws Exception
    {
        addPhoto("Beach", 7, "Holiday", 1000L);
        addPhoto("Dunes", 7, "Holiday", 2000L);
        startApp();
        // The slideshow interval is given as text.
        mgr.setSlideshowInterval("3");
        mgr.setSlideshowOn(true);
        tap("Media library");
        tap("Photos");
        tap("Holiday");
        tap("Beach");
        host.settle(1);
        ControlScreen c = screen(ControlScreen.class);
        ImageView art = field(c, "imageArea");
        assertEquals(View.VISIBLE, art.getVisibility());
        // The full-size photo replaces the generic photo icon; the image file used for photos is
        // 96 pixels wide.
        assertNotEquals(R.drawable.ic_photo_media, image(art));
        assertEquals(96, ((android.graphics.drawable.BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        assertTrue(((TextView) field(c, "textArea")).getText().toString().startsWith("Beach"));
        // Polls for up to 20 rounds of 250 ms, about 5 s plus settles, for the slideshow's
        // 3-second step to Dunes.
        for (int i = 0; i < 20 && !((TextView) field(c, "textArea")).getText().toString().startsWith("Dunes"); i++)
        {
            Thread.sleep(250);
            host.settle(1);
        }
        assertTrue(((TextView) field(c, "textArea")).getText().toString().startsWith("Dunes"));
    }
}
