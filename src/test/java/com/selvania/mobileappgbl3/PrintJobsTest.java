/*
 * Robolectric tests that open a file through PrintFile.toPrintFile, drive the print settings, page
 * range and preview screens, and check what reaches the device. open launches
 * Activity_PrintSettings from the intent PrintFile starts and waits until the printer status
 * preference is written; pickRange goes through Activity_PageRange and resumes the settings
 * screen. print clears device.lastPrintFile, presses a print button and waits for both the file
 * and the completion snackbar. received then splits that file into the PJL header, kept in pjl,
 * and the document bytes between the ENTER LANGUAGE line and the EOJ trailer, which widths and
 * tiffWidths decode.
 */
package com.selvania.mobileappgbl3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.ortiz.touch.TouchImageView;

/** Jobs 12-15 and 17: print settings, page range, printing a JPEG and a PDF, print preview. */
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PrintJobsTest extends AppTestBase {
    /**
     * PJL trailer that every received job must end with; received cuts exactly this many
     * characters off the end.
     */
    private static final String EOJ = "\u001B%-12345X@PJL EOJ\n\u001B%-12345X\r\n";
    /**
     * Set by received to everything up to and including the ENTER LANGUAGE line, so job14 can
     * inspect the header after printing.
     */
    private String pjl;

    @Test
    public void job12_printSettingsShowsTheFileAndTheSettings() throws Exception {
        chooseDevice(true, false);
        Activity_PrintSettings s = open(pdf("three.pdf", 595, 842, 396, 612, 612, 792)).get();
        assertEquals("three.pdf", text(s, R.id.PrintSettings_FileTitle_tv));
        ViewPager pager = (ViewPager) s.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // ViewPager builds only the current page and its neighbour at first, so two of the three
        // pages exist while page 1 is shown.
        waitFor("the preview pages", 5000, () -> pager.getChildCount() == 2);
        // Pages 1 and 2 rendered at 98 dpi: 808 x 1144 and 536 x 832 pixels.
        assertEquals(808 / 1144f, aspect(pager.getChildAt(0)), 0.01f);
        assertEquals(536 / 832f, aspect(pager.getChildAt(1)), 0.01f);
        assertEquals("1/3", text(s, R.id.PrintSettings_Page_tv));
        assertEquals("1", text(s, R.id.PrintSettings_Copies_Value_tv));
        assertEquals(View.VISIBLE, s.findViewById(R.id.PrintSettings_PageRange_LinearLayout).getVisibility());
        assertEquals("1 - 3", text(s, R.id.PrintSettings_PageRange_Item_tv));
        waitFor("the printer card", 15000, () -> text(s, R.id.device_card_print_device_name_tv).equals(device.printerName)
                && !text(s, R.id.device_card_print_device_status_tv).isEmpty());
        s.findViewById(R.id.PrintSettings_ColorMode_LinearLayout).performClick();
        AlertDialog colour = (AlertDialog) ShadowDialog.getLatestDialog();
        // The colour mode dialog lists grayscale as its first choice.
        assertEquals(s.getString(R.string.str_grayscale), colour.getListView().getAdapter().getItem(0));

        // A page file that is there but does not decode gives no page, not a crash.
        Files.write(new File(Model_GlobalVariable.GetShowImagePath(s).get(2)).toPath(), new byte[] {1, 2, 3});
        // Position 2 reads the third page file, just overwritten with three bytes.
        assertNull(pager.getAdapter().instantiateItem(new FrameLayout(s), 2));
    }

    @Test
    public void job13_pageRangeKeepsOnlyTheChosenPages() throws Exception {
        chooseDevice(true, false);
        float[] sizes = new float[20];
        // Page i+1 is 300 + 10i points wide and 500 high, so widths identify pages: pages 2 to 4
        // are 310, 320 and 330.
        for (int i = 0; i < 10; i++) { sizes[2 * i] = 300 + 10 * i; sizes[2 * i + 1] = 500; }
        ActivityController<Activity_PrintSettings> c = open(pdf("ten.pdf", sizes));
        Activity_PrintSettings s = c.get();
        // The range screen first shows the whole document, 1-10.
        assertEquals("1-10", pickRange(c, "2", "4"));
        assertEquals(1, Model_GlobalVariable.Read_Int_spEditor(context, "mode", 0));
        assertEquals("2", Model_GlobalVariable.Read_String_spEditor(context, "start", null));
        assertEquals("4", Model_GlobalVariable.Read_String_spEditor(context, "end", null));
        assertEquals("2 - 4", text(s, R.id.PrintSettings_PageRange_Item_tv));
        print(s, R.id.PrintSettings_fab);
        assertEquals(Arrays.asList(310f, 320f, 330f), widths(received("PDF")));
    }

    @Test
    public void job13_pageRangeKeepsTheStoredRangeForInvalidInput() throws Exception {
        chooseDevice(true, false);
        ActivityController<Activity_PrintSettings> c = open(pdf("three.pdf", 595, 842, 396, 612, 612, 792));
        // Each pair must be rejected: start after end, end past the three pages, empty start and
        // zero start; the row must still read 1 - 3.
        for (String[] bad : new String[][] {{"3", "2"}, {"2", "4"}, {"", "2"}, {"0", "2"}}) {
            pickRange(c, bad[0], bad[1]);
            assertEquals(bad[0] + "-" + bad[1], "1 - 3", text(c.get(), R.id.PrintSettings_PageRange_Item_tv));
        }
    }

    @Test
    public void job14_printsAJpeg() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Local time 15:xx, so a 12-hour TIMESTAMP would read 03.
            int offset = Math.floorMod(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
            chooseDevice(true, false);
            File photo = jpeg("photo.jpg", 320, 240);
            Activity_PrintSettings s = open(photo).get();
            assertEquals("photo.jpg", text(s, R.id.PrintSettings_FileTitle_tv));
            // An image has no pages, so the page range row is hidden.
            assertEquals(View.GONE, s.findViewById(R.id.PrintSettings_PageRange_LinearLayout).getVisibility());
            s.findViewById(R.id.PrintSettings_Copies_LinearLayout).performClick();
            AlertDialog copies = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) copies.findViewById(R.id.setting_value)).setText("2");
            copies.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the copies", 2000, () -> text(s, R.id.PrintSettings_Copies_Value_tv).equals("2"));
            print(s, R.id.PrintSettings_fab);
            assertArrayEquals(Files.readAllBytes(photo.toPath()), received("JPEG"));
            // QTY follows the 2 typed into the copies dialog, and the job name is the file name.
            assertTrue(pjl, pjl.startsWith("\u001B%-12345X@PJL") && pjl.contains("@PJL SET QTY=2\n")
                    && pjl.contains("@PJL JOB NAME=\"photo.jpg\"\n"));
            Matcher time = Pattern.compile("@PJL SET TIMESTAMP=\\d{4}/\\d\\d/\\d\\d (\\d\\d):\\d\\d:\\d\\d\n").matcher(pjl);
            // Accepts 16 as well in case the hour rolls over before printing; a 12-hour clock
            // would give 03 or 04 instead.
            assertTrue(pjl, time.find() && time.group(1).matches("1[56]"));
            assertTrue(device.lastPrintTicket.contains("JobDescription"));
        } finally {
            // Restores the zone so later tests see the JVM default again.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void job15_printsAPdfAsPdfOrAsATiffOfRenderedPages() throws Exception {
        chooseDevice(true, false);
        File doc = pdf("three.pdf", 595, 842, 396, 612, 612, 792);
        // A PDF-capable device receives the PDF itself, all three pages at their own widths.
        print(open(doc).get(), R.id.PrintSettings_fab);
        assertEquals(Arrays.asList(595f, 396f, 612f), widths(received("PDF")));

        device.pdfCapable = false;
        // Clearing the status makes open wait for a fresh one, written after pdfCapable was turned
        // off.
        Model_GlobalVariable.Write_String_spEditor(context, "Print Device Status", null);
        ActivityController<Activity_PrintSettings> c = open(doc);
        pickRange(c, "2", "3");
        print(c.get(), R.id.PrintSettings_fab);
        // 140 x 216 mm and Letter paper at 300 dpi, rounded to multiples of 8.
        assertEquals(Arrays.asList(1648, 2552), tiffWidths(received("TIFF")));
    }

    @Test
    public void job17_previewShowsThePagesAndPrints() throws Exception {
        chooseDevice(true, false);
        Activity_PrintSettings s = open(pdf("three.pdf", 595, 842, 396, 612, 612, 792)).get();
        ViewPager pager = (ViewPager) s.findViewById(R.id.view_pager);
        waitFor("the preview pages", 5000, () -> pager.getChildCount() > 0);
        // Tapping a preview page opens Activity_Print_Preview, which must show the same three
        // pages.
        pager.getChildAt(0).performClick();
        Activity_Print_Preview p = follow(s, Activity_Print_Preview.class);
        ViewPager pages = (ViewPager) p.findViewById(R.id.PrintPreview_view_pager);
        waitFor("the zoomable pages", 5000, () -> pages.getChildCount() > 0);
        assertEquals(3, pages.getAdapter().getCount());
        assertTrue(pages.getChildAt(0) instanceof TouchImageView && ((TouchImageView) pages.getChildAt(0)).getDrawable() != null);
        assertEquals("1/3", text(p, R.id.PrintPreview_Page_tv));
        pages.setCurrentItem(2);
        waitFor("the counter", 2000, () -> text(p, R.id.PrintPreview_Page_tv).equals("3/3"));
        print(p, R.id.PrintPreview_fab);
        assertEquals(Arrays.asList(595f, 396f, 612f), widths(received("PDF")));
    }

    // ---------------------------------------------------------------- helpers

    /** A PDF whose pages have the sizes given (width, height pairs, in points). */
    private File pdf(String name, float... sizes) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < sizes.length; i += 2) d.addPage(new PDPage(new PDRectangle(sizes[i], sizes[i + 1])));
            d.save(f);
        }
        return f;
    }

    /** PrintFile.toPrintFile from an activity, as the images and stored documents screens call it; waits for the printer status. */
    private ActivityController<Activity_PrintSettings> open(File f) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity hosts the call, so the next started intent is the one PrintFile sends.
        PrintFile.toPrintFile(host, f, false);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(Activity_PrintSettings.class.getName(), next.getComponent().getClassName());
        ActivityController<Activity_PrintSettings> c = Robolectric.buildActivity(Activity_PrintSettings.class, next).setup();
        // Every caller waits here, up to 15 seconds, until some printer status has been stored.
        waitFor("the printer status", 15000, () -> Model_GlobalVariable.Read_String_spEditor(context, "Print Device Status", null) != null);
        return c;
    }

    /** Presses the print button and waits for the job to reach the stand-in and the "job complete" snackbar. */
    private void print(Activity a, int fab) {
        // Cleared first so the wait below sees this job's file, not an earlier one.
        device.lastPrintFile = null;
        a.findViewById(fab).performClick();
        waitFor("the print job", 90000, () -> device.lastPrintFile != null);
        String done = a.getString(R.string.str_print_job_complete);
        waitFor("the job complete snackbar", 10000, () -> shows(a.getWindow().getDecorView(), done));
    }

    /** The document the stand-in received after the PJL header that enters the language given; the header goes to pjl. */
    private byte[] received(String language) throws Exception {
        byte[] data = Files.readAllBytes(device.lastPrintFile.toPath());
        String all = new String(data, StandardCharsets.ISO_8859_1), enter = "@PJL ENTER LANGUAGE=" + language + "\n";
        // If the line is missing, indexOf gives -1 and start is enter.length() - 1; if it sits at
        // offset 0, start equals enter.length(); both fail the check below.
        int start = all.indexOf(enter) + enter.length();
        // On failure the message shows up to the first 800 characters of what arrived.
        assertTrue(all.substring(0, Math.min(all.length(), 800)), start > enter.length() && all.endsWith(EOJ));
        pjl = all.substring(0, start);
        return Arrays.copyOfRange(data, start, data.length - EOJ.length());
    }

    private static List<Float> widths(byte[] pdf) throws Exception {
        List<Float> w = new ArrayList<>();
        try (PDDocument d = Loader.loadPDF(pdf)) {
            for (PDPage page : d.getPages()) w.add(page.getMediaBox().getWidth());
        }
        return w;
    }

    /** ImageWidth of each page of a little-endian TIFF whose strips are JPEGs. */
    private static List<Integer> tiffWidths(byte[] t) {
        ByteBuffer b = ByteBuffer.wrap(t).order(ByteOrder.LITTLE_ENDIAN);
        // The low three bytes must hold II and 42, the little-endian TIFF signature.
        assertEquals(0x2A4949, b.getInt(0) & 0xFFFFFF);
        List<Integer> widths = new ArrayList<>();
        // Starts at the first IFD offset in bytes 4 to 7 and follows each directory's next-IFD
        // link until it reads 0.
        for (int ifd = b.getInt(4); ifd != 0; ) {
            int n = b.getShort(ifd) & 0xFFFF, width = 0, strip = 0;
            // Each entry is 12 bytes with the tag at +0 and the value at +8; tag 256 is ImageWidth
            // and 273 is StripOffsets, both read as 32-bit values.
            for (int e = ifd + 2; e < ifd + 2 + 12 * n; e += 12) {
                int tag = b.getShort(e) & 0xFFFF;
                if (tag == 256) width = b.getInt(e + 8);
                if (tag == 273) strip = b.getInt(e + 8);
            }
            // The first strip must begin with the JPEG start-of-image marker FF D8, which reads
            // little-endian as 0xD8FF.
            assertEquals(0xD8FF, b.getShort(strip) & 0xFFFF);
            widths.add(width);
            // The next-IFD offset sits right after the n entries.
            ifd = b.getInt(ifd + 2 + 12 * n);
        }
        return widths;
    }

    /** Page range row -> Activity_PageRange, the range typed in, toolbar back, print settings resumed; returns the range it showed first. */
    private static String pickRange(ActivityController<Activity_PrintSettings> c, String from, String to) {
        c.get().findViewById(R.id.PrintSettings_PageRange_LinearLayout).performClick();
        Activity_PageRange range = follow(c.get(), Activity_PageRange.class);
        EditText start = (EditText) range.findViewById(R.id.et_pagerange_start), end = (EditText) range.findViewById(R.id.et_pagerange_end);
        // Read before typing, so it reports the range the screen started with.
        String shown = start.getText() + "-" + end.getText();
        start.setText(from);
        end.setText(to);
        ViewGroup bar = (ViewGroup) range.findViewById(R.id.base_toolbar);
        // Clicks every ImageButton in the toolbar; the range screen must be finishing afterwards.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        assertTrue(range.isFinishing());
        // Pausing and resuming the settings screen mimics returning from Activity_PageRange, so
        // the screen can refresh its page range on resume.
        c.pause().resume();
        return shown;
    }

    private static float aspect(View page) {
        android.graphics.drawable.Drawable d = ((ImageView) page.findViewById(R.id.pager_item_imageView)).getDrawable();
        // Ratio of the page image's intrinsic size, compared in job12 with the expected pixel
        // ratios.
        return d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
    }

    private static boolean shows(View v, String s) {
        // Depth-first search for any TextView whose text equals s exactly; print uses it to find
        // the snackbar anywhere in the decor view.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }
}
