package com.selvania.mobileappgbl3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.selvania.mobileappgbl3.SplashScreen.Activity_SplashScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import android.content.Intent;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTmpTest {
    @Test
    public void launch() {
        ActivityController<Activity_SplashScreen> c = Robolectric.buildActivity(Activity_SplashScreen.class).setup();
        c.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MAIN OK " + m.get().getWindow().getDecorView());
    }
}
