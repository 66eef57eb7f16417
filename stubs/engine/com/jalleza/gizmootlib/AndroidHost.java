/*
 * Stand-in for the Android system that hosts the app, under Robolectric, which stands for the
 * device. It does the system's part only: it starts the manifest's launcher activity as Android
 * does, connects the device to Wi-Fi and sends the connectivity broadcast, runs the main looper,
 * builds each screen the app asks for with startActivity and stops and destroys screens in
 * Android's order, and ends the process (which clears the app's static state). It also gives the
 * device its media store (MediaStoreProvider).
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    // Intents the app handed to other apps (a mail app, say)
    public final List<Intent> otherApps = new ArrayList<>();
    public MediaStoreProvider mediaStore;

    // Starts the device: its media store, then the app as the launcher starts it
    public static AndroidHost start() throws Exception
    {
        AndroidHost host = new AndroidHost();
        host.mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The media store's thumbnail maker, as Robolectric stands for it: one small picture
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        host.launch();
        return host;
    }

    // The user starts the app from the launcher
    public void launch()
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        main.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        open(main);
    }

    // The device joins a Wi-Fi network and announces it with the connectivity broadcast
    public void connectWifi(String ssid, String ip, String netmask) throws Exception
    {
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                                                       true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ni);
        WifiManager wm = app.getSystemService(WifiManager.class);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("\"" + ssid + "\"");
        shadowOf(wi).setMacAddress("02:00:00:00:00:01");
        shadowOf(wm).setConnectionInfo(wi);
        DhcpInfo di = new DhcpInfo();
        di.ipAddress = packed(ip);
        di.netmask = packed(netmask);
        di.gateway = packed(ip.substring(0, ip.lastIndexOf('.')) + ".1");
        di.dns1 = di.gateway;
        shadowOf(wm).setDhcpInfo(di);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    // The device loses its network
    public void disconnect()
    {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
    }

    // DhcpInfo's packing of an IPv4 address: the first number in the lowest byte
    private static int packed(String ip) throws Exception
    {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    // Runs the main looper until the manager has initialised and handled what it was told
    public GizmootMgr awaitInitialised() throws Exception
    {
        GizmootMgr mgr = GizmootMgr.mgr;
        for (int i = 0; i < 400 && !mgr.initialised; i++)
        {
            Thread.sleep(25);
        }
        if (!mgr.initialised) throw new IllegalStateException("The manager did not initialise");
        return settle(4);
    }

    // Lets the given seconds pass, one timer tick a second, doing the system's part after each
    public GizmootMgr settle(int seconds)
    {
        settle();
        for (int i = 0; i < seconds; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
        return GizmootMgr.mgr;
    }

    public void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Activity top()
    {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    // The system's part after the app acted: screens asked for are built, a finished screen goes
    // and the one below it comes back, in Android's order of pause, start, stop and destroy
    public Activity settle()
    {
        boolean changed = true;
        while (changed)
        {
            idle();
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null)
            {
                if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName()))
                {
                    otherApps.add(next);
                }
                else
                {
                    open(next);
                }
                changed = true;
                continue;
            }
            for (int i = screens.size() - 1; i >= 0; i--)
            {
                ActivityController<? extends Activity> c = screens.get(i);
                if (c.get().isFinishing())
                {
                    boolean wasTop = i == screens.size() - 1;
                    if (wasTop) c.pause();
                    screens.remove(i);
                    if (wasTop && !screens.isEmpty()) screens.get(screens.size() - 1).restart().resume();
                    c.stop().destroy();
                    changed = true;
                    break;
                }
            }
        }
        return top();
    }

    private void open(Intent intent) throws RuntimeException
    {
        Class<? extends Activity> cls;
        try
        {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
        {
            // The screens above an existing one of this kind, and that one, are closed first
            for (int i = 0; i < screens.size(); i++)
            {
                if (cls.isInstance(screens.get(i).get()))
                {
                    while (screens.size() > i)
                    {
                        ActivityController<? extends Activity> c = screens.remove(screens.size() - 1);
                        c.get().finish();
                        c.pause().stop().destroy();
                    }
                    break;
                }
            }
        }
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) below.pause();
        screens.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null)
        {
            below.stop();
            if (below.get().isFinishing())
            {
                below.destroy();
                screens.remove(below);
            }
        }
    }

    // The process ends: the manager's admin stops, and the app's static state goes with it
    public void endProcess() throws Exception
    {
        GizmootMgr mgr = GizmootMgr.mgr;
        while (!screens.isEmpty())
        {
            ActivityController<? extends Activity> c = screens.remove(screens.size() - 1);
            c.pause().stop().destroy();
        }
        if (mgr != null)
        {
            mgr.stopAdmin(false);
            Field state = GizmootMgr.class.getDeclaredField("adminState");
            state.setAccessible(true);
            for (int i = 0; i < 400 && state.get(mgr) != GizmootMgr.eAdminState.E_AS_STOPPED; i++)
            {
                Thread.sleep(25);
            }
        }
        GizmootMgr.mgr = null;
        GizmootMgr.networkMgr = null;
        GizmootMgr.imageCache = null;
        GizmootMgr.localMediaPlayer = null;
        GizmootMgr.localMediaSystem = null;
        SettingsListAdapter.lastExpandedGroup = -1;
    }
}
