/*
 * Runs the scan flow against the device. Activity_ScanSettings sends the chosen file type, colour,
 * resolution and duplex in a CreateScanJob ticket, and pages come back from device.scanPages into
 * the app's files/_scan_file folder. Activity_ScanCompletion then shows, rotates, shares and saves
 * them. Helpers wait until the scanner status enables fab_scan, pick items in choice dialogs, and
 * build the completion screen from the intent the scan started. Checks compare stored pages byte
 * for byte with the source files and read shared URIs back through the content resolver.
 * Reflection reaches FileProvider and ActivityChooserModel state that is not public.
 */
package com.selvania.mobileappgbl3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import tw.com.ortiz.touch.ExtendedViewPager;
import tw.com.ortiz.touch.TouchImageView;

/** Jobs 21 (scan) and 22 (scan completion). */
public class ScanJobsTest extends AppTestBase {

    @Before
    public void scanner() throws Exception {
        // FileProvider keeps the files folder of the first test run in this class loader.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a static map that FileProvider fills once per authority; emptying it makes the
        // next lookup build its roots from this test's files folder.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        chooseDevice(false, true);
        // Both storage permissions are granted, so saving to external storage goes ahead without a
        // prompt.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Scan settings with the scanner's status in: the rows and fab_scan are unlocked. */
    private Activity_ScanSettings settings() {
        Activity_ScanSettings a = Robolectric.buildActivity(Activity_ScanSettings.class).setup().get();
        // fab_scan turning enabled, within 15000 ms, is taken as the sign that the scanner status
        // has arrived.
        waitFor("the scanner status", 15000, () -> a.findViewById(R.id.fab_scan).isEnabled());
        return a;
    }

    /** Taps a settings row and picks an item of the choice dialog it opens. */
    private static void choose(Activity a, int row, int item) {
        a.findViewById(row).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** Taps fab_scan and waits for the completion screen's intent. */
    private static Intent scan(Activity a) {
        a.findViewById(R.id.fab_scan).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can then
        // take it and check its target.
        waitFor("the scan completion screen", 30000, () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_ScanCompletion.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A scan of the given file type (0 JPG, 1 PDF) through to the completion screen, focused. */
    private Activity_ScanCompletion completion(int fileType) {
        Activity_ScanSettings a = settings();
        choose(a, R.id.ll_scansettings_filetype, fileType);
        // Robolectric only records the started intent and does not launch it, so the completion
        // screen is built from that intent here.
        Activity_ScanCompletion c = Robolectric.buildActivity(Activity_ScanCompletion.class, scan(a)).setup().get();
        // Robolectric gives no window focus, so it is granted by hand; whatever the screen does on
        // gaining focus has then run before the checks.
        c.onWindowFocusChanged(true);
        return c;
    }

    private File[] scanned(String ext) {
        // Only files in files/_scan_file with the given ending, sorted by name so pages come in
        // name order.
        File[] f = new File(context.getFilesDir(), "_scan_file").listFiles((d, n) -> n.endsWith(ext));
        Arrays.sort(f);
        return f;
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** A PDF of the given number of pages, each with a filled rectangle; page n is 200 + 40n wide, 400 high. */
    private File pdf(String name, int pages) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // Page i, counted from 0, is 240 + 40i points wide: 240, 280, 320 and so on, so
                // each page has its own aspect, such as 280/400 = 0.7 for index 1.
                PDPage p = new PDPage(new PDRectangle(240 + 40 * i, 400));
                d.addPage(p);
                try (PDPageContentStream s = new PDPageContentStream(d, p)) {
                    // The rectangle grows 20 points taller on each page, so the pages differ in
                    // content as well as size.
                    s.addRect(20, 20, 100, 100 + 20 * i);
                    s.fill();
                }
            }
            d.save(f);
        }
        return f;
    }

    /** The intent the toolbar's share item offers. */
    private static Intent shareIntent(Activity a) throws Exception {
        Toolbar bar = a.findViewById(R.id.base_toolbar);
        Object provider = MenuItemCompat.getActionProvider(bar.getMenu().findItem(R.id.menu_share));
        assertTrue(provider instanceof android.support.v7.widget.ShareActionProvider);
        // ActivityChooserModel is not public, so get and getIntent are called through reflection;
        // share_history.xml is ShareActionProvider's default history file name, so this finds the
        // model the share item uses.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Method intent = model.getDeclaredMethod("getIntent");
        intent.setAccessible(true);
        return (Intent) intent.invoke(get.invoke(null, a, "share_history.xml"));
    }

    private byte[] read(Uri uri) throws Exception {
        // The URI must come from the app's own FileProvider authority, its package name.
        assertEquals("com.selvania.mobileappgbl3", uri.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** A finger's tap on the view (touch down and up at its centre): a view that takes no taps ignores it. */
    private static void tap(View v) {
        // Down at time 0 and up 50 ms later at the same point, well inside the long-press timeout,
        // so the view sees a tap.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Width over height of the page image that the viewer's pager shows at the given position. */
    private static float shownAspect(ExtendedViewPager pager, int position) {
        // instantiateItem into a detached FrameLayout makes the adapter build the page view for
        // that position without the pager showing it; the TouchImageView's bitmap is the rendered
        // page.
        Bitmap b = ((BitmapDrawable) ((TouchImageView) pager.getAdapter().instantiateItem(new FrameLayout(pager.getContext()), position)).getDrawable()).getBitmap();
        // A 280 by 400 page gives 0.7, and the same page turned a quarter gives 400 / 280 ≈ 1.43.
        return (float) b.getWidth() / b.getHeight();
    }

    /** Taps the latest dialog's button. */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void scanStoresSettingsAndRetrievesEveryPage() throws Exception {
        // One portrait page (400×560) and one landscape page (560×400), so their order and any
        // rotation can be told apart.
        File p1 = jpeg("p1.jpg", 400, 560), p2 = jpeg("p2.jpg", 560, 400);
        // Each page must be over 4096 bytes, so the app has to join more than one 4096-byte read
        // to get a whole page.
        assertTrue(p1.length() > 4096 && p2.length() > 4096);
        // setScanPages takes the .jpg files just written to the temporary folder, in name order:
        // p1, then p2.
        device.setScanPages(tmp.getRoot());
        Activity_ScanSettings a = settings();
        // Item indexes: file type 0, colour mode 1 and resolution 1; the ticket check below shows
        // that they become jfif, Grayscale8 and 300.
        choose(a, R.id.ll_scansettings_filetype, 0);
        choose(a, R.id.ll_scansettings_colormode, 1);
        choose(a, R.id.ll_scansettings_resolution, 1);
        // The switch is flipped by touch events, as a user's tap would flip it.
        tap(a.findViewById(R.id.sw_scansettings_duplex));

        Intent next = scan(a);
        assertEquals(0, next.getIntExtra("BUNDLE_SCANFILETYPE", -1));
        assertEquals(1, next.getIntExtra("BUNDLE_SCANRES", -1));
        String t = device.lastScanTicket;
        // Each choice shows up as element text in the ticket: >jfif<, >ADFDuplex<, >Grayscale8<
        // and >300<.
        assertTrue(t, t.contains(">jfif<") && t.contains(">ADFDuplex<") && t.contains(">Grayscale8<") && t.contains(">300<"));
        // The same indexes are kept in shared preferences under the ScanSetting_ keys.
        SharedPreferences sp = Model_GlobalVariable.getSharedPreferences(context);
        assertEquals(0, sp.getInt("ScanSetting_FileType", -1));
        assertEquals(1, sp.getInt("ScanSetting_ColorMode", -1));
        assertEquals(1, sp.getInt("ScanSetting_Resolution", -1));
        assertTrue(sp.getBoolean("ScanSetting_Duplex", false));
        // Each RetrieveImage hands out one page, so two stored pages mean the app kept asking
        // until none were left; they match p1 and p2 byte for byte, in order.
        File[] pages = scanned(".jpg");
        assertEquals(2, pages.length);
        assertArrayEquals(bytes(p1), bytes(pages[0]));
        assertArrayEquals(bytes(p2), bytes(pages[1]));
    }

    @Test
    public void emptyAdfRetriesOnThePlatenAndPdfPagesArrive() throws Exception {
        File p = pdf("scan.pdf", 2);
        device.setScanPages(tmp.getRoot());
        // adfEmpty makes the device fault any CreateScanJob whose InputSource starts with ADF; the
        // last recorded ticket must show the Platen retry.
        device.adfEmpty = true;
        Activity_ScanSettings a = settings();
        choose(a, R.id.ll_scansettings_filetype, 1);
        Intent next = scan(a);
        assertTrue(device.lastScanTicket, device.lastScanTicket.contains(">Platen<") && device.lastScanTicket.contains(">pdf<"));
        assertEquals(1, next.getIntExtra("BUNDLE_SCANFILETYPE", -1));
        // BUNDLE_SCANPDFRAW names the stored PDF.
        byte[] raw = bytes(new File(next.getStringExtra("BUNDLE_SCANPDFRAW")));
        // Only the first raw.length bytes of the source are compared, so any bytes the source has
        // after its last %%EOF are allowed to be missing from the copy.
        assertArrayEquals(Arrays.copyOf(bytes(p), raw.length), raw);   // copied up to its %%EOF
        assertTrue(new String(raw, "ISO-8859-1").endsWith("%%EOF"));
        assertEquals(1, scanned(".pdf").length);
        assertEquals(2, scanned(".TMP").length);   // the pages rendered for the viewer
    }

    @Test
    public void deviceFaultShowsTheErrorDialog() throws Exception {
        Activity_ScanSettings a = settings();
        // The device stops only after its status enabled fab_scan, so the failure must come from
        // the scan requests.
        device.stop();
        a.findViewById(R.id.fab_scan).performClick();
        waitFor("the error dialog", 30000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.error_message) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.str_scanjob_error_msg), ((TextView) d.findViewById(R.id.error_message)).getText().toString());
        // No completion screen was started.
        assertTrue(shadowOf(a).peekNextStartedActivity() == null);
    }

    @Test
    public void scanWithNoPagesFreesTheScreen() throws Exception {
        Activity_ScanSettings a = settings();   // the stand-in has no pages to give
        // scanPages is empty, so the very first RetrieveImage is answered with
        // ClientErrorNoImagesAvailable.
        a.findViewById(R.id.fab_scan).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is the latest one right after the click; once it closes, the screen
        // must be free again with no completion screen started.
        waitFor("the progress dialog to close", 15000, () -> !progress.isShowing());
        assertTrue(shadowOf(a).peekNextStartedActivity() == null);

        // The completion screen with no stored pages shares nothing and does not crash.
        Model_GlobalVariable.getSharedPreferences(context).edit().remove("ScanSetting_ImageStringSet").commit();
        // File type 0 (JPG) with no ScanSetting_ImageStringSet key leaves no pages; the test
        // passes if setup and gaining focus do not throw.
        Intent jpg = new Intent(context, Activity_ScanCompletion.class).putExtra("BUNDLE_SCANFILETYPE", 0);
        Robolectric.buildActivity(Activity_ScanCompletion.class, jpg).setup().get().onWindowFocusChanged(true);
    }

    @Test
    public void completionShowsRotatesSharesAndSavesJpegPages() throws Exception {
        File p1 = jpeg("p1.jpg", 400, 560), p2 = jpeg("p2.jpg", 560, 400);
        device.setScanPages(tmp.getRoot());
        // File type 0 is JPG, so the pager holds p1 and p2.
        Activity_ScanCompletion c = completion(0);
        ExtendedViewPager pager = c.findViewById(R.id.evp_image);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(((TouchImageView) pager.getChildAt(0)).getDrawable() != null);
        // The paging text is position + 1 over the page count: 1/2, then 2/2 after moving to index
        // 1.
        assertEquals("1/2", text(c, R.id.tv_paging_instruction));
        pager.setCurrentItem(1);
        idle();
        assertEquals("2/2", text(c, R.id.tv_paging_instruction));

        File[] pages = scanned(".jpg");
        // Rotate acts on the current page, index 1, the 560×400 landscape page.
        c.findViewById(R.id.item_rotate).performClick();
        idle();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are decoded, so the stored file's size is read without loading its
        // pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pages[1].getPath(), o);
        // A quarter turn swaps the sides, 560×400 becomes 400×560, and the page that was not shown
        // stays byte-equal to p1.
        assertEquals(400, o.outWidth);
        assertEquals(560, o.outHeight);
        assertArrayEquals(bytes(p1), bytes(pages[0]));

        Intent share = shareIntent(c);
        // Two JPEG pages are shared as SEND_MULTIPLE with one content URI per page, in page order,
        // each matching the stored file after the rotation.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertArrayEquals(bytes(pages[0]), read(uris.get(0)));
        assertArrayEquals(bytes(pages[1]), read(uris.get(1)));

        // Back before saving asks; No stays.
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.str_scanjob_exit_msg), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(c.isFinishing());

        // fab_save opens a name prompt, which must be a different dialog from the exit question.
        c.findViewById(R.id.fab_save).performClick();
        idle();
        Dialog name = ShadowDialog.getLatestDialog();
        assertNotSame(ask, name);
        ((EditText) name.findViewById(R.id.setting_value)).setText("MyScan");
        press(AlertDialog.BUTTON_POSITIVE);
        // JPG pages are saved as name_page.jpg, counted from 1, in eBRIDGE/Scan under external
        // storage: MyScan_1.jpg and MyScan_2.jpg.
        File dir = new File(Environment.getExternalStorageDirectory(), "eBRIDGE/Scan");
        assertArrayEquals(bytes(pages[0]), bytes(new File(dir, "MyScan_1.jpg")));
        assertArrayEquals(bytes(pages[1]), bytes(new File(dir, "MyScan_2.jpg")));

        // Saved: back leaves at once.
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(c.isFinishing());
        // No new dialog is shown: the latest is still the name prompt.
        assertTrue(ShadowDialog.getLatestDialog() == name);
    }

    @Test
    public void completionRotatesAPdfPageAndSavesThePdf() throws Exception {
        // Eleven pages, so that indexes 1 and 10 both exist, 280 and 640 points wide.
        pdf("scan.pdf", 11);
        device.setScanPages(tmp.getRoot());
        Activity_ScanCompletion c = completion(1);
        assertEquals("1/11", text(c, R.id.tv_paging_instruction));
        // The one stored .pdf is the raw scan that rotate, share and save act on.
        File raw = scanned(".pdf")[0];
        ExtendedViewPager pager = c.findViewById(R.id.evp_image);
        pager.setCurrentItem(1);
        idle();
        assertEquals("2/11", text(c, R.id.tv_paging_instruction));
        // Index 1 is 280×400, aspect 0.7 within 0.02; index 10 at 640×400 would give 1.6.
        assertEquals(280f / 400, shownAspect(pager, 1), 0.02);   // page 2, not page 10

        c.findViewById(R.id.item_rotate).performClick();
        idle();
        // In the stored PDF only page 2 (index 1) now has rotation 90; the other ten stay 0.
        try (PDDocument d = Loader.loadPDF(raw)) {
            for (int i = 0; i < 11; i++) assertEquals("page " + (i + 1), i == 1 ? 90 : 0, d.getPage(i).getRotation());
        }
        assertEquals(400f / 280, shownAspect(pager, 1), 0.02);   // the viewer's page was rendered again, turned

        Intent share = shareIntent(c);
        // A PDF result is shared as one application/pdf stream holding the stored file, rotation
        // included.
        assertEquals("application/pdf", share.getType());
        assertArrayEquals(bytes(raw), read(share.getParcelableExtra(Intent.EXTRA_STREAM)));

        c.findViewById(R.id.fab_save).performClick();
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.setting_value)).setText("MyPdf");
        press(AlertDialog.BUTTON_POSITIVE);
        // A PDF is saved as name.pdf in the same folder, equal to the rotated raw file.
        assertArrayEquals(bytes(raw), bytes(new File(Environment.getExternalStorageDirectory(), "eBRIDGE/Scan/MyPdf.pdf")));

        // A save whose file has gone fails, without a crash, so back asks again.
        assertTrue(raw.delete());
        c.findViewById(R.id.fab_save).performClick();
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.setting_value)).setText("Again");
        press(AlertDialog.BUTTON_POSITIVE);
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // The screen not finishing shows that the failed save left the result unsaved.
        assertFalse(c.isFinishing());
    }
}
