package com.jalleza.gizmootlib;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        BrowseScreen b = Robolectric.buildActivity(BrowseScreen.class).setup().get();
        System.out.println("TITLE " + b.getTitle());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        GizmootMgr m = GizmootMgr.getMgr(b);
        for (int i = 0; i < 100 && !m.initialised; i++) Thread.sleep(50);
        System.out.println("INIT " + m.initialised);
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("TITLE " + b.getTitle() + " items " + m.getNumberOfBrowseItems());
        for (int i = 0; i < m.getNumberOfBrowseItems(); i++) System.out.println(m.getBrowseItemName(i) + " / " + m.getBrowseItemDetail(i));
        System.out.println(m.diagText);
    }
}
