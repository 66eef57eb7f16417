/*
 * Tests favorites, the recent list and the play queue through the UI. Each test first stores two
 * 12-second songs and plays one from All songs, then moves between the control screen and the
 * browse levels.
 */
package com.jalleza.gizmootlib;

import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Favorites, recent items and the play queue
public class CollectionsTest extends AppTestBase
{
    /**
     * Set by playFromAllSongs so that assertPlaying can name the expected song.
     */
    private Uri blue, naima;

    /**
     * Both songs are 12 seconds long, so a later settle of 12 can run past the end of one.
     */
    private void playFromAllSongs(String title) throws Exception
    {
        blue = addSong("Blue Train", "Coltrane", "Blue Train", "Jazz", 12);
        naima = addSong("Naima", "Coltrane", "Giant Steps", "Jazz", 12);
        startApp();
        tap("Media library");
        tap("Music");
        tap("All songs");
        tap(title);
        host.settle(1);
    }

    /**
     * Relies on every back lowering the browse level; otherwise the loop would not end.
     */
    private void toTop()
    {
        while (mgr.getCurrentBrowseTreeLevel() > 0) back();
    }

    @Test
    public void theFavoriteButtonAddsThePlayingItemToAFolderWhichPlaysLikeAnyList() throws Exception
    {
        playFromAllSongs("Naima");
        ControlScreen c = screen(ControlScreen.class);
        ((ImageButton) field(c, "favButton")).performClick();
        host.settle(1);
        ValueScreen v = screen(ValueScreen.class);
        assertTrue(texts(v.getWindow().getDecorView()).contains("Add to favorites folder"));
        find(v.getWindow().getDecorView(), EditText.class).setText("Chill");
        find(v.getWindow().getDecorView(), Button.class).performClick();
        host.settle(1);
        // Submitting the folder name adds the playing item and shows this toast.
        assertTrue(ShadowToast.showedToast("Added to favorites"));
        ((ImageButton) field(screen(ControlScreen.class), "stopButton")).performClick();
        ((ImageButton) field(screen(ControlScreen.class), "favButton")).performClick();
        host.settle(1);
        assertEquals(Arrays.asList("Chill"), rows());
        host.top().finish();
        host.settle(1);
        menu(R.id.browse);
        toTop();
        tap("Favorites");
        assertEquals(Arrays.asList("Chill"), rows());
        tap("Chill");
        assertEquals(Arrays.asList("Naima"), rows());
        // The favorite folder reports its container as editable (value 1).
        assertEquals(1, mgr.getIntValue(GizmootMgr.E_GVT_BROWSE_CONTAINER_EDITABLE, null, 0, 0));
        tap("Naima");
        host.settle(1);
        screen(ControlScreen.class);
        assertPlaying(naima);
    }

    @Test
    public void playedItemsAreRecentAndItemsChosenWhilePlayingAreQueued() throws Exception
    {
        playFromAllSongs("Blue Train");
        menu(R.id.browse);
        tap("Naima");
        // A song chosen while another plays is queued, not played: the toast appears and Blue
        // Train keeps playing.
        assertTrue(ShadowToast.showedToast("Added to play queue"));
        screen(BrowseScreen.class);
        assertPlaying(blue);
        toTop();
        tap("Play queue");
        assertEquals(Arrays.asList("Naima"), rows());
        // Settling 12 covers what is left of Blue Train's 12 seconds, so the queue moves on to
        // Naima and leaves the queue empty.
        host.settle(12);
        assertPlaying(naima);
        assertEquals(Collections.emptyList(), rows());
        toTop();
        tap("Recent");
        // Most recent first: Naima played after Blue Train.
        assertEquals(Arrays.asList("Naima", "Blue Train"), rows());
        menu(R.id.edit);
        // In edit mode a row's delete button removes it from Recent.
        click(find(row("Blue Train"), ImageButton.class));
        assertEquals(Arrays.asList("Naima"), rows());
    }
}
