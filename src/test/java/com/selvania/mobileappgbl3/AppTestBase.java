/*
 * Base class for the Robolectric job tests. Before each test it starts a DeviceStandIn that writes
 * printed files to a temporary folder, and it marks the licence as accepted. After each test it
 * stops WSD_JOB's periodic pollers, waits for WSD_JOB's threads, then stops the device. Tests use
 * chooseDevice to store the device's address, follow to launch the activity a screen started, and
 * waitFor or settle to pump the main looper while the device answers on other threads.
 */
package com.selvania.mobileappgbl3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.WSD.WSD_JOB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.device.DeviceStandIn;

/** Shared set-up for the job tests: the device stand-in on 127.0.0.1 and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Stored as both the printer and the scanner address by chooseDevice. The tests compare the
     * stored prefs against it, port included.
     */
    public static final String DEVICE = "http://127.0.0.1:80";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected DeviceStandIn device;
    protected Context context;

    @Before
    public void startDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        device = new DeviceStandIn();
        // Set before start. The TemporaryFolder rule removes the folder after each test.
        device.printFolder = tmp.newFolder("printed");
        device.start();
        // The licence was accepted on an earlier run.
        Model_GlobalVariable.Write_Int_spEditor(context, "License Check", 1);
    }

    /** A screen that a test leaves open is never paused, so its status pollers (WSD_JOB's static threads) would poll
     *  on into the next test: they are stopped here as a pause stops them, and WSD_JOB's threads are let end. */
    @After
    public void stopDevice() throws Exception {
        // The threads are read before the cancel calls. After a pause these fields are null, as
        // the main-screen test shows, so reading them afterwards could lose the threads that still
        // need joining.
        Thread[] threads = {wsdThread("thread_UpdatePeriodicPrinter"), wsdThread("thread_UpdatePeriodicScanner"), wsdThread("thread_job")};
        // A WSD_JOB is built here only to reach its cancel method. The threads are held in static
        // fields, so any instance reaches them.
        WSD_JOB job = new WSD_JOB(context, null);
        job.do_thread_UpdatePeriodic_Cancel(1);
        job.do_thread_UpdatePeriodic_Cancel(2);
        // Each join waits at most 10 s, so one thread that does not end cannot hold up the suite;
        // a null field is skipped.
        for (Thread t : threads) if (t != null) t.join(10000);
        device.stop();
    }

    /** One of WSD_JOB's static threads, by field name. */
    protected static Thread wsdThread(String name) throws Exception {
        // A wrong name throws NoSuchFieldException and fails the test. setAccessible lets a
        // private field be read, and get(null) works because the field is static.
        Field f = WSD_JOB.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Thread) f.get(null);
    }

    /** Runs what is queued on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, or fails after the time given. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        // The deadline is checked only after the condition, so the condition always gets one more
        // check once the time has passed. With 15000 ms the loop runs roughly 300 rounds before
        // failing.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Sleeping on the test thread gives the app's worker threads and the device time to
            // answer. The idle at the start of the next round then runs the callbacks they posted.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper for the time given. */
    public static void settle(long millis) {
        // Unlike waitFor, settle has no condition and never fails. It pumps the looper every 50 ms
        // until the time is used up, so settle(100) gives about two rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * A missing id gives a NullPointerException and a view that is not text gives a
     * ClassCastException; either one fails the test.
     */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Stores the stand-in as the chosen printer and scanner, as a discovery would. */
    protected void chooseDevice(boolean printer, boolean scanner) {
        // Writes the same pref keys that a discovery stores, so a screen opened afterwards reads
        // the device from the prefs. The names come from the device object, so tests can compare
        // against them.
        if (printer) {
            Model_GlobalVariable.Write_String_spEditor(context, "Print Device IP", DEVICE);
            Model_GlobalVariable.Write_String_spEditor(context, "Print Device Name", device.printerName);
        }
        if (scanner) {
            Model_GlobalVariable.Write_String_spEditor(context, "Scan Device IP", DEVICE);
            Model_GlobalVariable.Write_String_spEditor(context, "Scan Device Name", device.scannerName);
        }
    }

    /** The activity the given one started last, launched for real. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so a second follow for the
        // same start finds nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + next);
        // The recorded intent is replayed into buildActivity, so the new activity sees the same
        // extras and data its starter put in.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** A JPEG of the given size, with real pixels. */
    protected File jpeg(String name, int w, int h) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Every pixel is opaque. Red rises from left to right, green from top to bottom, and blue
        // stays at 0x40. For example, in a 64x48 image the pixel at x=32 has red 32*255/64 = 127.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, 0xFF000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x40);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return f;
    }

    /** Draws the activity's window into a PNG and returns its path. */
    protected static File screenshot(View root, File out) throws Exception {
        // Math.max(1, ...) keeps the bitmap size above zero when the window has not been laid out;
        // createBitmap rejects a zero width or height.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (FileOutputStream o = new FileOutputStream(out)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return out;
    }
}
