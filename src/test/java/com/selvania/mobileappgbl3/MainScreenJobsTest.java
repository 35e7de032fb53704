/*
 * Covers the main screen and what it opens: the splash delay, the licence dialog in several
 * locales, the printer and scanner cards and their periodic polling, files handed in by other
 * apps, and the drawer's rows. Tests build MainActivity directly. They move the main looper's
 * clock or pump it with settle and waitFor, then check the next started activity, the latest
 * dialog and the prefs. A test that needs the first-run dialog removes or resets the licence flag
 * that the base set-up writes.
 */
package com.selvania.mobileappgbl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.SplashScreen.Activity_SplashScreen;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;

/** Jobs 1-4 and 23-25: launch, licence, device cards, files from other apps, settings, about, drawer. */
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MainScreenJobsTest extends AppTestBase {

    private static void clickNavigation(Toolbar bar) {
        // The toolbar's navigation icon is an ImageButton child. The first one found is clicked,
        // and a toolbar without one fails the test.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) { bar.getChildAt(i).performClick(); return; }
        throw new AssertionError("no navigation button");
    }

    /** Lets the drawer's slide animation run: the looper's clock moves on and the window is drawn. */
    private static void frames(Activity a) {
        // The canvas size does not matter, only the draw calls do; eight rounds of 100 ms give the
        // animation 800 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private static String nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Gives the class name for an explicit intent, the action for an implicit one such as the
        // permission request, and null when nothing started. The intent is removed from the queue.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    private static String asset(String name) throws Exception {
        // Trailing newlines are stripped, so the comparison ignores how the asset file ends. The
        // path is resolved from the working directory.
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), "UTF-8").replaceAll("\n+$", "");
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Job 1: the splash draws its picture, then after 2 s MainActivity starts and the splash closes. */
    @Test
    public void launchShowsSplashThenMain() {
        Activity_SplashScreen splash = Robolectric.buildActivity(Activity_SplashScreen.class).setup().get();
        splash.onWindowFocusChanged(true);
        ImageView image = splash.findViewById(R.id.splash_screen_imageView);
        BitmapDrawable drawn = (BitmapDrawable) image.getDrawable();
        // The splash sizes its bitmap to the image view, so the drawn bitmap matches the view's
        // width and height.
        assertEquals(image.getWidth(), drawn.getBitmap().getWidth());
        assertEquals(image.getHeight(), drawn.getBitmap().getHeight());
        // At 1900 ms nothing has started. peek leaves any intent in place, while nextStarted below
        // removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // 100 ms more reaches 2000 ms, when the main screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), nextStarted(splash));
        assertTrue(splash.isFinishing());
    }

    /** Job 2: first run shows the EULA; Accept stores the flag; later opens show OK only, by locale; Deny ends the process. */
    @Test
    public void licenceAgreement() throws Exception {
        // Removing the flag that the base set-up wrote makes this start a first run.
        Model_GlobalVariable.getSharedPreferences(context).edit().remove("License Check").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog eula = latestDialog();
        assertTrue(eula.isShowing());
        assertEquals(asset("eula_en.txt"), text(eula, R.id.eula_tv));
        assertEquals("Decline", eula.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Accept closes the dialog and stores 1 under License Check.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertFalse(eula.isShowing());
        assertEquals(1, Model_GlobalVariable.Read_Int_spEditor(context, "License Check", 0));

        // Accepted: a new start shows no dialog; the drawer's License row shows the OK-only form, in the phone's language.
        RuntimeEnvironment.setQualifiers("ja");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No new dialog appears: the latest one is still the accepted EULA.
        assertEquals(eula, latestDialog());
        main.findViewById(R.id.draw_License_Ly).performClick();
        AlertDialog again = latestDialog();
        assertTrue(again != eula && again.isShowing());
        assertEquals(asset("eula_ja.txt"), text(again, R.id.eula_tv));
        // In this form the positive button is hidden and the negative one reads OK.
        assertEquals(View.GONE, again.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("OK", again.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertFalse(again.isShowing());
        // A simplified-Chinese locale picks the zh_cn asset.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.draw_License_Ly).performClick();
        assertEquals(asset("eula_zh_cn.txt"), text(latestDialog(), R.id.eula_tv));

        // Deny on a first run: the process is killed and System.exit(1) is called (trapped here).
        RuntimeEnvironment.setQualifiers("en");
        // Resetting the flag to 0 makes the next start a first run again.
        Model_GlobalVariable.Write_Int_spEditor(context, "License Check", 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        Button deny = latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
        // An array, so the anonymous class can write the exit status; -1 means exit was never
        // reached.
        int[] exit = {-1};
        SecurityManager before = System.getSecurityManager();
        try {
            System.setSecurityManager(new SecurityManager() {
                // checkPermission allows everything, so only exit is intercepted. checkExit
                // records the status and throws, which stops System.exit.
                @Override public void checkPermission(Permission p) { }
                @Override public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit trapped"); }
            });
        } catch (UnsupportedOperationException noTrap) {
            return; // a JVM newer than 17 refuses the trap: Deny stays unclicked (its button was checked above)
        }
        try {
            deny.performClick();
            idle();
        } catch (SecurityException expected) {
        } finally {
            // The earlier security manager is restored even if the click fails in some other way.
            System.setSecurityManager(before);
        }
        assertEquals(1, exit[0]);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Job 3: no device gives the "no device" cards; with the stand-in chosen, the cards show its status and polling runs. */
    @Test
    public void deviceCardsShowStatusFromDevice() throws Exception {
        // The controller is kept so the test can pause and resume the screen.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // With no device stored, the cards show "No device selected" and the IP line is hidden.
        settle(400);
        assertEquals("No device selected", text(main, R.id.device_card_print_device_name_tv));
        assertEquals("No device selected", text(main, R.id.device_card_scan_device_name_tv));
        assertEquals("Tap here to find a device", text(main, R.id.device_card_print_device_status_tv));
        assertEquals(View.GONE, main.findViewById(R.id.device_card_print_device_ip_tv).getVisibility());

        // The device is set to Stopped with MediaJam before it is chosen, so the first status read
        // sees that state.
        device.printerState = "Stopped";
        device.printerStateReason = "MediaJam";
        chooseDevice(true, true);
        // Pausing and resuming makes the screen read the newly stored devices.
        c.pause().resume();
        waitFor("the scanner status", 15000, () -> "Ready".equals(text(main, R.id.device_card_scan_device_status_tv)));
        assertEquals("Stand-in Printer", text(main, R.id.device_card_print_device_name_tv));
        assertEquals("http://127.0.0.1", text(main, R.id.device_card_print_device_ip_tv));
        // The MediaJam reason shows as Paper jam and stores status level 1.
        assertEquals("Paper jam", text(main, R.id.device_card_print_device_status_tv));
        assertEquals(1, Model_GlobalVariable.Read_Int_spEditor(context, "Print Device Status Level", -1));
        assertEquals("Stand-in Scanner", text(main, R.id.device_card_scan_device_name_tv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_card_print_device_icon3).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_card_scan_device_icon1).getVisibility());
        // Both pollers run while the screen is resumed. Pausing stops them and clears the static
        // fields.
        assertTrue(wsdThread("thread_UpdatePeriodicPrinter").isAlive());
        assertTrue(wsdThread("thread_UpdatePeriodicScanner").isAlive());
        c.pause();
        assertNull(wsdThread("thread_UpdatePeriodicPrinter"));
        assertNull(wsdThread("thread_UpdatePeriodicScanner"));
    }

    /** Job 3: the 30 s polls ask each device at its own address; a silent scanner leaves the printer card alone. */
    @Test
    public void pollingKeepsPrinterAndScannerApart() {
        chooseDevice(true, false);
        Model_GlobalVariable.Write_String_spEditor(context, "Scan Device IP", "http://127.0.0.2:80");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        try {
            waitFor("the scanner status", 15000, () -> "Offline".equals(text(main, R.id.device_card_scan_device_status_tv)));
            assertEquals("Ready", text(main, R.id.device_card_print_device_status_tv));
            device.printerState = "Stopped";
            device.printerStateReason = "DoorOpen";
            // Waits up to 40 s because the polls come every 30 s; the first printer poll after the
            // state change reports it.
            waitFor("the first poll", 40000, () -> !"Ready".equals(text(main, R.id.device_card_print_device_status_tv)));
            settle(1000);   // the scanner's poll, started later, is answered too
            // The printer card shows the DoorOpen reason as Door open and the scanner card stays
            // Offline, so neither poll wrote to the other card.
            assertEquals("Door open", text(main, R.id.device_card_print_device_status_tv));
            assertEquals("Offline", text(main, R.id.device_card_scan_device_status_tv));
        } finally {
            // Pausing in the finally stops the pollers even when an assertion fails.
            c.pause();
        }
    }

    /** Job 4: a JPEG and a PDF from another app (VIEW/SEND, file:// and content://) open print settings on that file. */
    @Test
    public void fileFromOtherAppOpensPrintSettings() throws Exception {
        File sdcard = Environment.getExternalStorageDirectory();
        // Robolectric's external storage directory may not exist yet, so it is created.
        sdcard.mkdirs();
        File jpg = jpeg("photo.jpg", 64, 48);
        File localJpg = new File(sdcard, "photo.jpg");
        Files.copy(jpg.toPath(), localJpg.toPath());
        File shared = new File(context.getFilesDir(), "_scan_file");
        shared.mkdirs();
        File pdf = new File(shared, "doc.pdf");
        // A two-page PDF, so the end page stored for it is "2".
        try (PDDocument d = new PDDocument()) { d.addPage(new PDPage()); d.addPage(new PDPage()); d.save(pdf); }
        // getUriForFile needs a path its provider declares; the shared files are placed under
        // _scan_file in the files dir.
        Uri pdfContent = FileProvider.getUriForFile(context, "com.selvania.mobileappgbl3", pdf);
        Uri jpgContent = FileProvider.getUriForFile(context, "com.selvania.mobileappgbl3", copy(jpg, new File(shared, "shot.jpg")));

        Object[][] cases = {
                {Intent.ACTION_VIEW, "image/jpeg", Uri.fromFile(localJpg), "photo.jpg"},
                {Intent.ACTION_SEND, "image/jpeg", jpgContent, "shot.jpg"},
                {Intent.ACTION_VIEW, "application/pdf", pdfContent, "doc.pdf"},
                {Intent.ACTION_SEND, "application/pdf", Uri.fromFile(copy(pdf, new File(sdcard, "local.pdf"))), "local.pdf"},
        };
        for (Object[] k : cases) {
            Intent in = new Intent((String) k[0]).setType((String) k[1]);
            // VIEW carries the uri as data and SEND carries it in EXTRA_STREAM.
            if (k[0].equals(Intent.ACTION_VIEW)) in.setDataAndType((Uri) k[2], (String) k[1]);
            else in.putExtra(Intent.EXTRA_STREAM, (Uri) k[2]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, in).setup().get();
            Activity_PrintSettings ps = follow(main, Activity_PrintSettings.class);
            String name = (String) k[3];
            assertEquals(name, Model_GlobalVariable.Read_String_spEditor(context, "pickedFilename", null));
            assertTrue(text(ps, R.id.PrintSettings_FileTitle_tv).contains(name));
            boolean isPdf = k[1].equals("application/pdf");
            // A PDF's path is stored under OriginalPDF and an image's under pickedFile.
            String path = Model_GlobalVariable.Read_String_spEditor(context, isPdf ? "OriginalPDF" : "pickedFile", null);
            File copied = "content".equals(((Uri) k[2]).getScheme()) ? new File(context.getFilesDir(), "_tmp_intent") : sdcard;
            assertEquals(new File(copied, name).getPath(), path);
            assertTrue(new File(path).length() > 0);
            if (isPdf) assertEquals("2", Model_GlobalVariable.Read_String_spEditor(context, "end", null));
        }
    }

    private static File copy(File from, File to) throws Exception {
        // Files.copy fails if the target already exists.
        Files.copy(from.toPath(), to.toPath());
        return to;
    }

    /** Job 23: the drawer's Settings row opens Settings; the toolbar's back returns to the main screen. */
    @Test
    public void settingsOpensAndReturns() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.draw_Settings_Ly).performClick();
        Activity_Settings settings = follow(main, Activity_Settings.class);
        assertEquals("Settings", text(settings, R.id.tv_toolbar_title));
        clickNavigation(settings.findViewById(R.id.base_toolbar));
        assertTrue(settings.isFinishing());
        // The back button finishes Settings and starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK,
        // so the main screen becomes the only activity left in the task.
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Job 24: the drawer's About row opens About with the manifest's version. */
    @Test
    public void aboutShowsManifestVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.draw_About_Ly).performClick();
        Activity_About about = follow(main, Activity_About.class);
        assertEquals("About", text(about, R.id.tv_toolbar_title));
        // Checked against the text built from the manifest's version name.
        assertEquals("Version v1.0", text(about, R.id.About_Version_tv));
    }

    /** Job 25: the toolbar button opens and closes the drawer; each row opens its screen once storage access is granted. */
    @Test
    public void drawerOpensScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        Toolbar bar = main.findViewById(R.id.tb_main_toolbar);
        clickNavigation(bar);
        // The drawer slides open, so frames run before its state is checked.
        frames(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        clickNavigation(bar);
        frames(main);
        // isDrawerVisible is false only once the drawer is fully closed, which is stricter than
        // checking that it is not open.
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        // Without storage access a row asks for it and opens nothing.
        main.findViewById(R.id.draw_Image_Ly).performClick();
        // Without storage access, the Images row starts the permission request rather than a
        // screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(main));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Granting both storage permissions on the application lets every row open its screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Object[][] rows = {
                {R.id.draw_Image_Ly, Activity_Images.class},
                {R.id.draw_StoredDocument_Ly, Activity_StoredDocuments.class},
                {R.id.draw_MFPQRCode_Ly, Activity_PrintSettings.class},
                {R.id.draw_Scan_Ly, Activity_ScanSettings.class},
                {R.id.draw_Settings_Ly, Activity_Settings.class},
                {R.id.draw_About_Ly, Activity_About.class},
        };
        // Each round opens the drawer, clicks the row and lets the drawer close, then checks that
        // the row's screen started and the drawer is closed.
        for (Object[] row : rows) {
            clickNavigation(bar);
            frames(main);
            main.findViewById((Integer) row[0]).performClick();
            frames(main);
            assertEquals(((Class<?>) row[1]).getName(), nextStarted(main));
            assertFalse(drawer.isDrawerVisible(Gravity.START));
        }
        // The License row shows a dialog rather than starting a screen.
        main.findViewById(R.id.draw_License_Ly).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
