/*
 * Runs the app from the splash screen to the main screen under Robolectric and prints what the
 * main screen shows. The test stores the DeviceStandIn as both printer and scanner and gives the
 * splash window focus. It then moves the main looper's clock by 2000 ms so the splash's delayed
 * start fires, builds the activity that was started, and waits until the scanner status text is
 * filled in. collect walks the view tree depth-first and gathers the visible, non-empty texts, and
 * the decor view is also drawn into target/main-screen.png.
 */
package com.selvania.mobileappgbl3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvania.mobileappgbl3.SplashScreen.Activity_SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/**
 * The start (mvn -B test -Dtest=AppStart): the device stand-in on 127.0.0.1 as the chosen printer and
 * scanner, the splash screen for its 2 s, then the main screen, printed as text and as a PNG.
 */
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        chooseDevice(true, true);
        Activity_SplashScreen splash = Robolectric.buildActivity(Activity_SplashScreen.class).setup().get();
        splash.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        MainActivity main = follow(splash, MainActivity.class);
        waitFor("the device status", 15000, () -> !text(main, R.id.device_card_scan_device_status_tv).isEmpty());
        View root = main.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        collect(root, screen);
        System.out.println("=== Main screen ===\n" + screen);
        System.out.println("Screenshot: " + screenshot(root, new File("target/main-screen.png")).getAbsolutePath());
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree, so text inside a GONE or
        // INVISIBLE group is left out.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
