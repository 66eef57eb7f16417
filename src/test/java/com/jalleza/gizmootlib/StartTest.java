/*
 * Robolectric tests of the app's start, its browse top level, menus that wait for the manager, the
 * exit path, and the diagnostics line format. Before startApp only a Loading row shows and the
 * settings menu does nothing. After it, the manager has written its resource files to the cache
 * and the browse list is filled. The exit tests install a SecurityManager that records the status
 * passed to System.exit and then blocks the call.
 */
package com.jalleza.gizmootlib;

import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.ExpandableListAdapter;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The start, the browse menu, Exit, and diagnostics
public class StartTest extends AppTestBase
{
    @Test
    public void startShowsLoadingUntilTheNetworkIsKnownThenTheTopLevel() throws Exception
    {
        // Before startApp the list holds only the Loading row.
        assertEquals(Arrays.asList("Loading"), rows());
        startApp();
        assertTrue(mgr.adsEnabled());
        // At start the app copies its resource files and version into the cache.
        File res = new File(app.getCacheDir(), "res");
        assertTrue(new File(res, "ms_device_description.xml").exists());
        assertTrue(new File(res, "mr_rendering_control.xml").exists());
        assertEquals("1.0", new String(Files.readAllBytes(new File(res, "app_version.txt").toPath()), "UTF-8"));
        assertEquals("Browse", host.top().getTitle().toString());
        assertEquals(Arrays.asList("Media library", "Internet media", "News feed", "Favorites", "Recent", "Play queue"), rows());
        tap("Media library");
        assertEquals(Arrays.asList("Music", "Photos"), rows());
    }

    @Test
    public void settingsAndControlOpenOnlyOnceInitialised() throws Exception
    {
        // Before the manager is initialised, the settings menu leaves browse on top.
        menu(R.id.settings);
        assertTrue(host.top() instanceof BrowseScreen);
        startApp();
        menu(R.id.settings);
        ExpandableListView groups = find(screen(SettingsScreen.class).getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter a = groups.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // Group titles are read from each group view's first text.
        for (int i = 0; i < a.getGroupCount(); i++) names.add(texts(a.getGroupView(i, false, null, groups)).get(0));
        assertEquals(Arrays.asList("Control", "Share", "Appearance", "Device", "Filters", "Extra", "IP configuration",
                                   "Diagnostics", "Feedback"), names);
        menu(R.id.browse);
        menu(R.id.control);
        screen(ControlScreen.class);
    }

    // Exit stops the manager, whose admin thread then ends the process
    private static final class ExitTrap extends SecurityManager
    {
        /**
         * Written by the thread that calls System.exit and polled by the test thread, hence
         * volatile.
         */
        volatile Integer status = null;

        @Override
        public void checkExit(int s)
        {
            status = s;
            // Throwing blocks the exit, so the JVM running the tests survives.
            throw new SecurityException("exit " + s);
        }

        /**
         * Left empty so every other permission check passes, including the one that removes this
         * trap afterwards.
         */
        @Override
        public void checkPermission(Permission perm)
        {
        }
    }

    private void assertExits(Runnable exit) throws Exception
    {
        startApp();
        BrowseScreen browse = screen(BrowseScreen.class);
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try
        {
            exit.run();
            assertTrue(browse.isFinishing());
            host.settle();
            // Waits up to 200 × 25 ms, which is 5 seconds, for exit to be called.
            for (int i = 0; i < 200 && trap.status == null; i++) Thread.sleep(25);
            assertEquals(Integer.valueOf(0), trap.status);
            assertFalse(mgr.initialised);
        }
        finally
        {
            // Removed even when an assertion fails, so later tests run without the trap.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void exitFromTheMenuEndsTheProcess() throws Exception
    {
        assertExits(() -> org.robolectric.Shadows.shadowOf(host.top()).clickMenuItem(R.id.exit));
    }

    @Test
    public void homeKeyEndsTheProcess() throws Exception
    {
        assertExits(() -> host.top().onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
    }

    @Test
    public void diagnosticsBecomeTimestampedLines() throws Exception
    {
        startApp();
        mgr.logDiag(GizmootMgr.E_GDT_WARNING, "Disk '%s' is full", "sd0");
        host.settle(1);
        // The last line must end in a time such as 12:05:09, then ": " and the formatted message.
        // (?s) lets the optional prefix span earlier lines.
        assertTrue(mgr.diagText.toString(), mgr.diagText.toString().matches("(?s)(.*\n)?[^\n]*\\d+:\\d\\d:\\d\\d[^\n]*: Disk 'sd0' is full\n"));
    }
}
