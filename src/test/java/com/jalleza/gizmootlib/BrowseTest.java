/*
 * Tests browsing through the UI. Each test fills the media store, starts the app, taps down from
 * "Media library", and checks screen titles and row order. The tests cover back, Up and refresh,
 * the busy indicator during a query, listings by song, artist, album, genre and playlist, an empty
 * listing, photo albums, results merged from both storage volumes, and search with its saved
 * texts.
 */
package com.jalleza.gizmootlib;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// Browsing the levels and the device's library, and searching it
public class BrowseTest extends AppTestBase
{
    /**
     * Three songs: two share an artist, two share the album "Giant Steps", and the genres are Jazz
     * and Rock.
     */
    private void songs()
    {
        addSong("Blue Train", "Coltrane", "Blue Train", "Jazz", 300);
        addSong("Naima", "Coltrane", "Giant Steps", "Jazz", 261);
        addSong("Paranoid", "Sabbath", "Giant Steps", "Rock", 170);
    }

    @Test
    public void selectingGoesDownBackAndUpGoUpRefreshRequeries() throws Exception
    {
        songs();
        startApp();
        tap("Media library");
        tap("Music");
        assertEquals("Music", host.top().getTitle().toString());
        // Sends the raw back key and settles, just as back() does.
        host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle(1);
        assertEquals("Media library", host.top().getTitle().toString());
        assertEquals(Arrays.asList("Music", "Photos"), rows());
        // The home item acts as Up and goes straight to the root level, titled "Browse".
        menu(android.R.id.home);
        assertEquals("Browse", host.top().getTitle().toString());
        tap("Media library");
        tap("Music");
        tap("All songs");
        assertEquals(Arrays.asList("Blue Train", "Naima", "Paranoid"), rows());
        // This song is added after the list is shown, so it only appears once refresh runs the
        // query again. Sorted by title it then comes first.
        addSong("Angel", "Sabbath", "Giant Steps", "Rock", 200);
        menu(R.id.refresh);
        awaitList();
        assertEquals(Arrays.asList("Angel", "Blue Train", "Naima", "Paranoid"), rows());
    }

    @Test
    public void busyIndicatorShowsWhileAQueryRuns() throws Exception
    {
        songs();
        startApp();
        tap("Media library");
        tap("Music");
        // The indicator is read by reflection before the click so its visibility can be checked at
        // once.
        ProgressBar busy = field(screen(BrowseScreen.class), "activityIndicator");
        // click() is bypassed here, so the wait that stops the list dropping a second tap is done
        // by hand.
        Thread.sleep(260);
        // The click and the first check both happen while this thread holds host.mediaStore's
        // monitor. The indicator must already be visible then, and awaitList only waits for the
        // artist rows after the block ends.
        synchronized (host.mediaStore)
        {
            row("All artists").performClick();
            host.settle(1);
            assertEquals(View.VISIBLE, busy.getVisibility());
        }
        awaitList();
        assertEquals(View.GONE, busy.getVisibility());
        assertEquals(Arrays.asList("Coltrane", "Sabbath"), rows());
    }

    @Test
    public void musicListingsComeFromTheLibrary() throws Exception
    {
        songs();
        addSong("Ringtone", "Phone", "System", "Other", 5);
        // The id of the new playlist "Road" is the last path segment of the URI the insert
        // returns.
        long road = Long.parseLong(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                                                   values(MediaStore.Audio.Playlists.NAME, "Road")).getLastPathSegment());
        // AUDIO_ID 3 is expected to be the third song inserted, Paranoid, which is the playlist's
        // only row at the end.
        ContentValues member = values(MediaStore.Audio.Playlists.Members.AUDIO_ID, 3);
        member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
        app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", road), member);
        startApp();
        tap("Media library");
        tap("Music");
        tap("All songs");
        // The 5-second Ringtone is not in All songs, yet its artist, album and genre do appear in
        // the listings below.
        assertEquals(Arrays.asList("Blue Train", "Naima", "Paranoid"), rows());
        // The second text is the artist and the duration as m:ss, so 300 s shows as 5:00.
        assertEquals(Arrays.asList("Blue Train", "Coltrane \u00b7 5:00"), texts(row("Blue Train")));
        back();
        tap("All artists");
        assertEquals(Arrays.asList("Coltrane", "Phone", "Sabbath"), rows());
        tap("Coltrane");
        assertEquals(Arrays.asList("Blue Train", "Naima"), rows());
        // Two backs leave the artist's songs and then the artist list, which returns to Music.
        back();
        back();
        tap("All albums");
        assertEquals(Arrays.asList("Blue Train", "Giant Steps", "System"), rows());
        tap("Giant Steps");
        assertEquals(Arrays.asList("Naima", "Paranoid"), rows());
        back();
        back();
        tap("Genres");
        assertEquals(Arrays.asList("Jazz", "Other", "Rock"), rows());
        tap("Rock");
        assertEquals(Arrays.asList("Paranoid"), rows());
        back();
        back();
        tap("Playlists");
        tap("Road");
        assertEquals(Arrays.asList("Paranoid"), rows());
    }

    @Test
    public void anEmptyListingIsAnEmptyListNotAnError() throws Exception
    {
        startApp();
        tap("Media library");
        tap("Music");
        tap("Genres");
        assertEquals("Genres", host.top().getTitle().toString());
        // An empty genre listing still opens its own level, with zero rows.
        assertEquals(0, list().getAdapter().getCount());
        // No tone has been played, so the empty result is not reported as an error.
        assertTrue(org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void photoAlbumsListTheirPhotosWithThumbnails() throws Exception
    {
        addPhoto("Beach", 7, "Holiday", 1000L);
        addPhoto("Dunes", 7, "Holiday", 2000L);
        addPhoto("Cake", 9, "Birthday", 3000L);
        startApp();
        tap("Media library");
        tap("Photos");
        // Albums are listed Holiday then Birthday, which is not alphabetical order.
        assertEquals(Arrays.asList("Holiday", "Birthday"), rows());
        tap("Holiday");
        assertEquals(Arrays.asList("Beach", "Dunes"), rows());
        // The first photo has a thumbnail and a non-empty detail text from the manager.
        assertNotNull(mgr.getThumbnailImageAtIndex(0));
        assertTrue(mgr.getBrowseItemDetail(0).length() > 0);
    }

    // Both storage volumes are asked in turn; their results make one list
    @Test
    public void internalAndExternalResultsMakeOneList() throws Exception
    {
        songs();
        // A song on the internal volume, with no genre or MIME type. values stores it as strings,
        // which put then extends.
        ContentValues v = values(MediaStore.Audio.Media.TITLE, "Alarm");
        v.put(MediaStore.Audio.Media.ARTIST, "Phone");
        v.put(MediaStore.Audio.Media.ALBUM, "System");
        v.put(MediaStore.Audio.Media.DURATION, 30000);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
        startApp();
        tap("Media library");
        tap("Music");
        tap("All songs");
        // The internal song sorts in among the external songs as one list.
        assertEquals(Arrays.asList("Alarm", "Blue Train", "Naima", "Paranoid"), rows());
    }

    @Test
    public void searchListsMatchesAndKeepsEarlierSearchTexts() throws Exception
    {
        songs();
        startApp();
        tap("Media library");
        tap("Music");
        tap("Search Artist");
        ValueScreen value = screen(ValueScreen.class);
        // The input screen shows a prompt for the chosen search field.
        assertTrue(texts(value.getWindow().getDecorView()).contains("Enter artist search text"));
        EditText text = find(value.getWindow().getDecorView(), EditText.class);
        text.setText("sab");
        find(value.getWindow().getDecorView(), Button.class).performClick();
        host.settle(1);
        awaitList();
        screen(BrowseScreen.class);
        // The new level's title joins the field name and the text typed.
        assertEquals("Search Artist: sab", host.top().getTitle().toString());
        // The lower-case "sab" matches the artist Sabbath, so only that artist's song is found.
        assertEquals(Arrays.asList("Paranoid"), rows());
        back();
        tap("Search Artist");
        // Opening the same search again lists the earlier text as a row instead of asking for new
        // text.
        assertEquals(Arrays.asList("sab"), rows());
        menu(R.id.edit);
        // In edit mode each row has a delete button; deleting the only saved text leaves the list
        // empty.
        click(find(row("sab"), ImageButton.class));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void leavingASearchWithoutATextRunsNoSearch() throws Exception
    {
        songs();
        startApp();
        tap("Media library");
        tap("Music");
        // Saved so the Music rows can be compared after the searches are left.
        List<String> music = rows();
        tap("Search Songs");
        find(host.top().getWindow().getDecorView(), EditText.class).setText("naima");
        find(host.top().getWindow().getDecorView(), Button.class).performClick();
        host.settle(1);
        awaitList();
        back();
        // This opens the search again, now a list of saved texts, and backing out of it must not
        // run a search.
        tap("Search Songs");
        back();
        awaitList();
        assertEquals("Music", host.top().getTitle().toString());
        assertEquals(music, rows());
        tap("Search Songs");
        // Text of only a space counts as no text: the app stays on Music with the same rows.
        find(host.top().getWindow().getDecorView(), EditText.class).setText(" ");
        find(host.top().getWindow().getDecorView(), Button.class).performClick();
        host.settle(1);
        awaitList();
        assertEquals("Music", host.top().getTitle().toString());
        assertEquals(music, rows());
    }

    /**
     * Stores value.toString(), so numbers are kept as strings; for example AUDIO_ID 3 is put as
     * "3".
     */
    private static ContentValues values(String key, Object value)
    {
        ContentValues v = new ContentValues();
        v.put(key, value.toString());
        return v;
    }
}
