/*
 * The start: runs the app under Robolectric, which stands for the device, the way Android starts
 * a launcher activity. It starts the content server stand-in, has AndroidHost launch the
 * manifest's launcher activity and connect the device to Wi-Fi, runs the looper until GizmootMgr
 * is initialised, and prints what the screen shows: its title and list rows. The app's own
 * classes do the rest.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

public final class AppLauncher
{
    public static void main(String[] args) throws Exception
    {
        ContentServer.start();
        Result r = new JUnitCore().run(Device.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device
    {
        @Test
        public void run() throws Exception
        {
            AndroidHost host = AndroidHost.start();
            print(host.top());
            host.connectWifi("Home", "192.168.1.20", "255.255.255.0");
            host.awaitInitialised();
            print(host.top());
            host.endProcess();
        }
    }

    // The screen's title, then one line a list row with the texts it shows
    static void print(Activity screen)
    {
        System.out.println("[" + screen.getTitle() + "]");
        ListView list = find(screen.getWindow().getDecorView(), ListView.class);
        if (list == null) return;
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
        {
            List<String> texts = new ArrayList<>();
            collect(a.getView(i, null, list), texts);
            System.out.println("  " + String.join(" | ", texts));
        }
    }

    static <T extends View> T find(View v, Class<T> type)
    {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void collect(View v, List<String> texts)
    {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView)
        {
            String s = ((TextView) v).getText().toString();
            if (!s.isEmpty() && !s.equals(">")) texts.add(s);
        }
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
