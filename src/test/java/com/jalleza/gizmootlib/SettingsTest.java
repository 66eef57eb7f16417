/*
 * Robolectric tests that drive the settings screen through its expandable list and check that each
 * setting reaches the manager, survives a process restart, and changes what other screens show.
 * The helpers find a row by asking the list's adapter for every child of every group, not only the
 * ones in view, and read the value shown beside a row as that row's second text. Each test starts
 * the app, opens settings from the menu, and then acts either on the widgets or directly on mgr.
 * It calls host.settle so the looper and any screen changes run before it asserts. Helpers such as
 * menu, screen, find, texts, rows, tap, click and field are inherited.
 */
package com.jalleza.gizmootlib;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Settings, saved values, value screens, aliases, diagnostics and the IP configuration
public class SettingsTest extends AppTestBase
{
    /**
     * Labels of the switch rows flipped by the round-trip test. Each one must match the first text
     * of a row that holds a Switch, or child fails.
     */
    private static final String[] SWITCHES = {
        "Loop", "Shuffle", "Play queue", "Slideshow", "Control volume", "Share photos", "Share music", "Share favorites",
        "Share player", "Show artwork", "Sound effects", "Remember devices", "Always select device", "Device aliases",
        "Language filter", "Genre filter", "Extra internet list", "Extra feed" };

    private void openSettings() throws Exception
    {
        menu(R.id.settings);
        screen(SettingsScreen.class);
    }

    // A row of the settings list as the list builds it: a switch row or another row
    private View child(String label, boolean isSwitch)
    {
        // The list is taken from the current top screen, so these helpers only work while settings
        // is on top.
        ExpandableListView list = find(host.top().getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
        {
            for (int c = 0; c < a.getChildrenCount(g); c++)
            {
                // Each child view is built fresh by the adapter with no view to reuse. The tests
                // rely on its Switch acting on the manager just as the row on screen would.
                View v = a.getChildView(g, c, false, null, list);
                // Some labels, "Device aliases" for one, name both a switch row and a row that
                // opens a screen. The Switch check tells them apart: isSwitch true takes the row
                // holding a Switch, false takes the other.
                if (texts(v).get(0).equals(label) && (find(v, Switch.class) != null) == isSwitch) return v;
            }
        }
        // No matching row in any group fails the test and names the label.
        throw new AssertionError("no row " + label);
    }

    private Switch switchOf(String label)
    {
        return find(child(label, true), Switch.class);
    }

    private boolean bold(String label)
    {
        View v = child(label, false);
        TextView title = find(v, TextView.class);
        // A dependent row that can be opened is drawn bold. A null typeface counts as not bold.
        return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
    }

    private void reopenSettings() throws Exception
    {
        // Going to browse first means settings is built anew from the manager's stored values, not
        // from the toggled widgets.
        menu(R.id.browse);
        openSettings();
    }

    /**
     * Types into the value screen's text field, presses the Button that find returns, and lets one
     * second pass so the value reaches the settings list.
     */
    private void enter(String text) throws Exception
    {
        ValueScreen v = screen(ValueScreen.class);
        find(v.getWindow().getDecorView(), EditText.class).setText(text);
        find(v.getWindow().getDecorView(), Button.class).performClick();
        host.settle(1);
    }

    @Test
    public void everySwitchShowsTheEngineValueAndTheChangeIsKept() throws Exception
    {
        startApp();
        openSettings();
        // Insertion order keeps the failure messages in switch order.
        Map<String, Boolean> changed = new LinkedHashMap<>();
        for (String s : SWITCHES)
        {
            Switch sw = switchOf(s);
            // The expected state is recorded before the flip.
            changed.put(s, !sw.isChecked());
            sw.setChecked(!sw.isChecked());
        }
        // Loop starts off and Share music starts on, so after the flip the manager must report
        // true and false. This shows each switch writes through to the manager, not just to its
        // widget.
        assertTrue(mgr.getLoopOn());
        assertFalse(mgr.getShareMusicOn());
        reopenSettings();
        for (String s : SWITCHES) assertEquals(s, changed.get(s), switchOf(s).isChecked());
    }

    @Test
    public void dependentRowsFollowTheirSwitchAndOpenOnlyWhenItIsOn() throws Exception
    {
        startApp();
        openSettings();
        // Each pair is a switch and the row it enables. For "Device aliases" both rows share a
        // label, and child tells them apart.
        String[][] pairs = { { "Slideshow", "Slideshow interval" }, { "Device aliases", "Device aliases" },
                             { "Language filter", "Language settings" }, { "Genre filter", "Genre settings" },
                             { "Extra internet list", "Extra internet list URL" }, { "Extra feed", "Extra feed URL" } };
        for (String[] p : pairs)
        {
            // Every switch starts off, so no dependent row is bold yet.
            assertFalse(p[1], bold(p[1]));
        }
        // Clicking a dependent row while its switch is off must leave settings on top.
        click(child("Language settings", false));
        screen(SettingsScreen.class);
        for (String[] p : pairs)
        {
            // Rows are rebuilt after each switch turns on, so the bold state reflects the new
            // value.
            switchOf(p[0]).setChecked(true);
            assertTrue(p[1], bold(p[1]));
        }
        click(child("Language settings", false));
        screen(LangSettingsScreen.class);
    }

    @Test
    public void controlVolumeShowArtworkAndSoundEffectsAreActedOn() throws Exception
    {
        addSong("Naima", "Coltrane", "Giant Steps", "Jazz", 300);
        startApp();
        menu(R.id.refresh);
        // A refresh plays tones while sound effects are on, and this count is the baseline.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        assertTrue(tones > 0);
        // Turned off through the manager, so a second refresh must add no tone.
        mgr.setSoundEffectsOn(false);
        menu(R.id.refresh);
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
        tap("Media library");
        tap("Music");
        tap("All songs");
        tap("Naima");
        host.settle(1);
        ControlScreen c = screen(ControlScreen.class);
        // The control screen's private views are read by reflection.
        assertEquals(View.VISIBLE, ((SeekBar) field(c, "volumeSlider")).getVisibility());
        assertEquals(View.VISIBLE, ((View) field(c, "imageArea")).getVisibility());
        // Both are changed while the control screen stays open. After a second both views are
        // gone, so the screen follows the manager rather than reading the values only when it is
        // created.
        mgr.setControlVolumeOn(false);
        mgr.setShowArtworkOn(false);
        host.settle(1);
        assertEquals(View.GONE, ((SeekBar) field(c, "volumeSlider")).getVisibility());
        assertEquals(View.GONE, ((View) field(c, "imageArea")).getVisibility());
    }

    @Test
    public void savedValuesAreShownAfterARestart() throws Exception
    {
        startApp();
        openSettings();
        switchOf("Loop").setChecked(true);
        switchOf("Remember devices").setChecked(false);
        // These three are set on the manager, not the screen, and must still come back after the
        // restart.
        mgr.setSlideshowInterval("7");
        mgr.setDiagTypeOn(2, false);
        mgr.setDevAlias(1, GizmootMgr.E_GVST_ANY, "Kitchen");
        // endProcess clears the manager and the other static state, so only stored values can
        // reappear.
        host.endProcess();
        host = AndroidHost.start();
        startApp();
        openSettings();
        assertTrue(switchOf("Loop").isChecked());
        assertFalse(switchOf("Remember devices").isChecked());
        assertEquals("7", texts(child("Slideshow interval", false)).get(1));
        assertFalse(mgr.getDiagTypeOn(2));
        assertEquals("Kitchen", mgr.getDevAlias(1, GizmootMgr.E_GVST_ANY));
    }

    @Test
    public void slideshowIntervalIsEnteredOnANumericKeyboardOrChosen() throws Exception
    {
        startApp();
        openSettings();
        switchOf("Slideshow").setChecked(true);
        click(child("Slideshow interval", false));
        ValueScreen v = screen(ValueScreen.class);
        EditText text = find(v.getWindow().getDecorView(), EditText.class);
        // The interval field opens a numeric keyboard and shows the current default of 5.
        assertEquals(InputType.TYPE_CLASS_NUMBER, text.getInputType());
        assertEquals("5", text.getText().toString());
        assertEquals(Arrays.asList("3", "5", "10", "30"), rows());
        // Tapping a choice only fills the field; nothing is saved until enter presses the button.
        click(row("10"));
        assertEquals("10", text.getText().toString());
        enter("12");
        screen(SettingsScreen.class);
        assertEquals("12", texts(child("Slideshow interval", false)).get(1));
        click(child("Slideshow interval", false));
        // Blank input is not accepted, so the interval stays at 12.
        enter("  ");
        assertEquals("12", texts(child("Slideshow interval", false)).get(1));
    }

    @Test
    public void extraListUrlsKeepTheUrlsEnteredBeforeAndDeleteThemInEditMode() throws Exception
    {
        startApp();
        openSettings();
        switchOf("Extra internet list").setChecked(true);
        click(child("Extra internet list URL", false));
        EditText text = find(screen(ValueScreen.class).getWindow().getDecorView(), EditText.class);
        // URL rows use a text keyboard with the URI variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, text.getInputType());
        assertEquals("http://localhost:8765/extra_list.txt", text.getText().toString());
        enter("http://localhost:8765/other.txt");
        assertEquals("http://localhost:8765/other.txt", texts(child("Extra internet list URL", false)).get(1));
        click(child("Extra internet list URL", false));
        // The list holds both URLs entered so far, the newest first.
        assertEquals(Arrays.asList("http://localhost:8765/other.txt", "http://localhost:8765/extra_list.txt"), rows());
        // Edit mode gives each row a delete button.
        menu(R.id.edit);
        click(find(row("http://localhost:8765/extra_list.txt"), ImageButton.class));
        assertEquals(Arrays.asList("http://localhost:8765/other.txt"), rows());
    }

    @Test
    public void anAliasIsChosenForADeviceAndShownInItsPlace() throws Exception
    {
        startApp();
        openSettings();
        switchOf("Device aliases").setChecked(true);
        click(child("Device aliases", false));
        screen(SelectDeviceScreen.class);
        // The devices offered for an alias.
        assertEquals(Arrays.asList("Media library", "This device"), rows());
        tap("This device");
        screen(ValueScreen.class);
        enter("Kitchen");
        screen(SettingsScreen.class);
        menu(R.id.control);
        menu(R.id.select_device);
        // The device list shows the alias in place of the device's own name.
        assertEquals(Arrays.asList("Kitchen"), rows());
    }

    // Messages reach the text only when their type and category are switched on
    @Test
    public void diagnosticSettingsFilterTheMessages() throws Exception
    {
        startApp();
        openSettings();
        click(child("Diagnostics settings", false));
        screen(DiagSettingsScreen.class);
        assertEquals(Arrays.asList("Error", "Warning", "Information", "Application", "Media", "Network"), rows());
        // Row 2 is the Information switch. Turning it off must clear diagnostic type 2 in the
        // manager.
        find(list().getAdapter().getView(2, null, list()), Switch.class).setChecked(false);
        assertFalse(mgr.getDiagTypeOn(2));
        mgr.logDiag(GizmootMgr.E_GDT_INFO, "info %s", "dropped");
        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "error %s", "kept");
        // With category 0 off, even an error is dropped, so a message needs both its type and its
        // category on.
        mgr.setDiagCategoryOn(0, false);
        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "app error %s", "dropped");
        // Logged messages reach diagText through the looper, so time is let pass before reading
        // it.
        host.settle(1);
        String text = mgr.diagText.toString();
        assertTrue(text.contains(": error kept\n"));
        assertFalse(text.contains("dropped"));
    }

    @Test
    public void diagnosticMessagesAreShownClearedAndEmailed() throws Exception
    {
        startApp();
        openSettings();
        click(child("Diagnostics messages", false));
        DiagMsgScreen d = screen(DiagMsgScreen.class);
        // Logged after the screen opened; after a second the open screen shows it.
        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Something %s", "broke");
        host.settle(1);
        TextView shown = field(d, "textView");
        assertTrue(shown.getText().toString().contains("Something broke"));
        menu(R.id.email);
        // The last intent handed to another app is the mail the screen started.
        Intent mail = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The messages are also written to a cache file that goes with the mail.
        File attached = new File(app.getCacheDir(), "email.txt");
        assertTrue(new String(Files.readAllBytes(attached.toPath()), "UTF-8").contains("Something broke"));
        click(child("Diagnostics messages", false));
        menu(R.id.clear);
        assertEquals("", ((TextView) field(screen(DiagMsgScreen.class), "textView")).getText().toString());
        // From here Robolectric refuses intents no installed activity resolves, so sending mail
        // fails and the app logs that no mail app exists.
        shadowOf(app).checkActivities(true);
        menu(R.id.email);
        host.settle(1);
        assertTrue(mgr.diagText.toString().contains("No email App installed on device."));
    }

    @Test
    public void sendFeedbackWritesToTheFeedbackAddress() throws Exception
    {
        startApp();
        openSettings();
        click(child("Send feedback", false));
        // Send feedback starts the mail directly, with no screen of its own.
        Intent mail = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void ipConfigurationShowsTheNetworkAndFollowsItsChanges() throws Exception
    {
        startApp();
        openSettings();
        ExpandableListView list = find(host.top().getWindow().getDecorView(), ExpandableListView.class);
        // Group 6 is IP configuration, expanded before its rows are read.
        list.expandGroup(6);
        assertEquals("Home", texts(child("SSID", false)).get(1));
        assertEquals("192.168.1.200", texts(child("IP address", false)).get(1));
        assertEquals("255.255.255.128", texts(child("Netmask", false)).get(1));
        assertEquals("192.168.1.1", texts(child("Gateway", false)).get(1));
        assertEquals("Wi-Fi", texts(child("Network type", false)).get(1));
        assertEquals("OK", texts(child("Internet connection", false)).get(1));
        // A new network and its broadcast. The test waits until the app's toast says the address
        // changed.
        host.connectWifi("Office", "10.1.2.3", "255.0.0.0");
        until(() -> ShadowToast.showedToast("IP address has changed"));
        screen(SettingsScreen.class);
        assertEquals("10.1.2.3", texts(child("IP address", false)).get(1));
        // Losing the network shows a toast, and the network type becomes None.
        host.disconnect();
        host.settle(1);
        assertTrue(ShadowToast.showedToast("No Wi-Fi connection"));
        assertEquals("None", texts(child("Network type", false)).get(1));
    }
}
