/*
 * Drives the app's print path under Robolectric. A file goes to PrintFile.toPrintFile from a
 * MainActivity, and the password, department-code and error dialogs are answered by pressing their
 * positive buttons. The job that reaches the device is read back from device.lastPrintFile. The
 * helpers build encrypted PDFs with PDFBox, wait for a dialog newer than the last one seen, and
 * find the JPEG inside a printed PJL job. Tests share the lazily built host activity and the app's
 * shared preferences, so a static dialog field and the stored device status are cleared before
 * each use.
 */
package com.selvania.mobileappgbl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 16, 18, 19 and 20: protected PDFs, department code, print errors and the MFP QR code. */
public class PrintRulesTest extends AppTestBase {

    /** A new process: no print job left running by an earlier test (Robolectric keeps the app's statics). */
    @Before
    public void noJobRunning() throws Exception {
        // PrintingDialog is a static field of Activity_PrintSettings that is not public, so
        // reflection is used to reach it and set it to null before every test.
        Field f = Activity_PrintSettings.class.getDeclaredField("PrintingDialog");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Job 16: password prompt, bad password, right password -> print settings; a PDF that forbids printing. */
    @Test
    public void encryptedPdfAsksForItsPassword() throws Exception {
        // The main screen is the activity that starts the print settings, so shadowOf(main) is
        // where the next started intent is looked for.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrintFile.toPrintFile(main, pdf("locked.pdf", "secret", true), false);
        // The first dialog is the password prompt; a wrong password must give an error dialog and
        // start no activity.
        enter(ShadowDialog.getLatestDialog(), R.id.PdfPassword_Et, "wrong");
        Dialog bad = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.str_bad_password), text(bad, R.id.error_message_Tv));
        assertNull(shadowOf(main).getNextStartedActivity());
        press(bad);                                     // try again: the prompt returns
        enter(ShadowDialog.getLatestDialog(), R.id.PdfPassword_Et, "secret");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_PrintSettings.class.getName(), next.getComponent().getClassName());
        // After the right password the key "end" reads "2", the page count of the two-page PDF
        // that pdf() always builds.
        assertEquals("2", Model_GlobalVariable.Read_String_spEditor(context, "end", null));

        // Empty user password: the file opens without a prompt, but its permissions forbid
        // printing, so the error dialog shows str_no_print_allowed and nothing is started.
        PrintFile.toPrintFile(main, pdf("noprint.pdf", "", false), false);
        assertEquals(context.getString(R.string.str_no_print_allowed), text(ShadowDialog.getLatestDialog(), R.id.error_message_Tv));
        assertNull(shadowOf(main).getNextStartedActivity());
        // AccessPermission(0) clears every permission bit, so Check_PDF_Print_Flg must give false
        // even though the empty password opens the file.
        assertFalse(PrintFile.Check_PDF_Print_Flg(context, pdf("nothing.pdf", "", null).getPath(), ""));   // permissions 0
    }

    /** Job 18: the device asks for a code; 5 digits only, verified over SNMP; a rejected one is asked again, no job. */
    @Test
    public void departmentCodeIsVerifiedBeforeTheJob() throws Exception {
        // The department-code flag the device reports is turned on, so the print settings must
        // show the code row.
        device.depCodeEnabled = true;
        Activity_PrintSettings ps = open(jpeg("photo.jpg", 64, 48));
        assertEquals(View.VISIBLE, ps.findViewById(R.id.PrintSettings_DepartmentCode_LinearLayout).getVisibility());
        ps.findViewById(R.id.PrintSettings_fab).performClick();
        // The fab opens the code prompt instead of sending a job.
        Dialog ask = nextDialog(null);
        EditText code = (EditText) ask.findViewById(R.id.setting_value);
        View ok = ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button stays off until exactly five digits are in: "1234" keeps it off, and
        // "543210" is cut to its first five digits, 54321, which turns it on.
        assertFalse(ok.isEnabled());
        code.setText("1234");
        assertFalse(ok.isEnabled());
        code.setText("543210");
        assertEquals("54321", code.getText().toString());
        assertTrue(ok.isEnabled());
        // 54321 is not device.depCode, so the verify is refused, the prompt appears again and no
        // print ticket is recorded.
        press(ask);
        Dialog again = nextDialog(ask);                 // rejected by the device
        assertNull(device.lastPrintTicket);
        enter(again, R.id.setting_value, "12345");
        // The accepted code travels in the PJL header as ACCESSCODE=12345, and a JPEG file is sent
        // with LANGUAGE=JPEG.
        String job = printed();
        assertTrue(job, job.contains("ACCESSCODE=12345\n") && job.contains("LANGUAGE=JPEG\n"));
    }

    /** Job 19: printer stopped -> no job; file over 20 MB -> size dialog; device gone after the status -> error dialog. */
    @Test
    public void printErrorsStopTheJob() throws Exception {
        // Stopped with AttentionRequired must make the status card show str_devicestatus_fetal and
        // grey the fab.
        device.printerState = "Stopped";
        device.printerStateReason = "AttentionRequired";
        Activity_PrintSettings ps = open(jpeg("small.jpg", 64, 48));
        assertEquals(context.getString(R.string.str_devicestatus_fetal), text(ps, R.id.device_card_print_device_status_tv));
        View fab = ps.findViewById(R.id.PrintSettings_fab);
        assertFalse(fab.isEnabled());
        fab.performClick();                             // a click that beats the greying still sends nothing
        // Even that click ends in the str_print_error dialog and not in a job.
        assertEquals(context.getString(R.string.str_print_error), shownError(null));

        // The printer is set to Idle again, so in the size case only the file size makes the job
        // fail.
        device.printerState = "Idle";
        File big = jpeg("big.jpg", 64, 48);
        // setLength pads the JPEG to 20 × 1024 × 1024 + 1 = 20971521 bytes, one byte past the
        // limit that the dialog names.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(20L * 1024 * 1024 + 1); }
        // This dialog is remembered so that shownError waits for a newer one.
        Dialog offline = ShadowDialog.getLatestDialog();
        open(big).findViewById(R.id.PrintSettings_fab).performClick();
        assertTrue(shownError(offline).contains(" 20 MB"));

        ps = open(jpeg("small2.jpg", 64, 48));
        // The device stops only after status() saw the status text, so the failure must come from
        // the job requests themselves.
        device.stop();
        Dialog size = ShadowDialog.getLatestDialog();
        ps.findViewById(R.id.PrintSettings_fab).performClick();
        assertEquals(context.getString(R.string.str_print_error), shownError(size));
        // No CreatePrintJob reached the device in any of the three cases.
        assertNull(device.lastPrintTicket);
    }

    /** Job 20: the MFP QR code row prints a JPEG whose QR code reads the printer's address; no printer -> print settings. */
    @Test
    public void mfpQrCodePrintsThePrinterAddress() throws Exception {
        // Storage read permission is granted before the main screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no printer chosen yet, the row goes to the print settings and stores "QRCode flg"
        // as 1.
        main.findViewById(R.id.Main_MFPQRCode_Ly).performClick();
        assertEquals(Activity_PrintSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Model_GlobalVariable.Read_Int_spEditor(context, "QRCode flg", 0));

        // A printer is chosen now, so the second tap leads to settings that can print the
        // generated image.
        chooseDevice(true, false);
        main.findViewById(R.id.Main_MFPQRCode_Ly).performClick();
        status(follow(main, Activity_PrintSettings.class)).findViewById(R.id.PrintSettings_fab).performClick();
        // ISO-8859-1 maps each char back to the one byte it came from, so the JPEG bytes come out
        // as sent.
        byte[] job = printed().getBytes(StandardCharsets.ISO_8859_1);
        int start = jpegStart(job);                     // after the PJL header
        Bitmap b = BitmapFactory.decodeByteArray(job, start, job.length - start);
        assertNotNull(b);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals("http://127.0.0.1", read);
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity host;

    /** The file through PrintFile.toPrintFile from the main screen (shown before the printer is set): its print settings, once they have the printer's status. */
    private Activity_PrintSettings open(File f) {
        // One MainActivity is built on first use and reused for every open() in a test.
        if (host == null) host = Robolectric.buildActivity(MainActivity.class).setup().get();
        chooseDevice(true, false);
        // The stored status is cleared so that the status text awaited next belongs to this file's
        // settings and not to an earlier open().
        Model_GlobalVariable.Write_String_spEditor(context, "Print Device Status", null);
        PrintFile.toPrintFile(host, f, false);
        return status(follow(host, Activity_PrintSettings.class));
    }

    /**
     * The status text view turning non-empty, within 10000 ms, is taken as the sign that the
     * status has arrived.
     */
    private static Activity_PrintSettings status(Activity_PrintSettings ps) {
        waitFor("the printer status", 10000, () -> !text(ps, R.id.device_card_print_device_status_tv).isEmpty());
        return ps;
    }

    /** Waits for the job the stand-in receives and for the printing dialog to close; the received fileData part. */
    private String printed() throws Exception {
        // A job counts as done only when the device has written a file and the latest dialog, the
        // printing one, is no longer showing.
        waitFor("the job", 20000, () -> device.lastPrintFile != null && !ShadowDialog.getLatestDialog().isShowing());
        // One char per byte, so the PJL header can be searched as text and the document bytes
        // rebuilt from it.
        return new String(Files.readAllBytes(device.lastPrintFile.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** canPrint null: no permission bits at all. */
    private File pdf(String name, String user, Boolean canPrint) throws Exception {
        // The file is written under the test's temporary folder.
        File f = new File(tmp.getRoot(), name);
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.addPage(new PDPage());
            // With canPrint null every bit is cleared; otherwise the default permissions are used,
            // with only the print flag set as asked.
            AccessPermission ap = canPrint == null ? new AccessPermission(0) : new AccessPermission();
            if (canPrint != null) ap.setCanPrint(canPrint);
            // Owner password "owner" and the given user password; an empty user password lets the
            // file open without a prompt.
            StandardProtectionPolicy p = new StandardProtectionPolicy("owner", user, ap);
            p.setEncryptionKeyLength(128);
            d.protect(p);
            d.save(f);
        }
        return f;
    }

    private static Dialog nextDialog(Dialog previous) {
        // A dialog counts only if it differs from previous and is showing; null for previous
        // accepts any showing dialog.
        waitFor("a dialog", 10000, () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the next error dialog shown (a PrintJob dialog with an error_message). */
    private static String shownError(Dialog previous) {
        waitFor("an error dialog", 15000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog with an error_message view counts, so progress or prompt dialogs shown
            // in between are passed over.
            return d != previous && d != null && d.isShowing() && d.findViewById(R.id.error_message) != null;
        });
        return text(ShadowDialog.getLatestDialog(), R.id.error_message);
    }

    private static void enter(Dialog d, int id, String value) {
        // Pending main-looper work runs first, so the dialog is fully shown before its field is
        // filled.
        idle();
        ((EditText) d.findViewById(id)).setText(value);
        press(d);
    }

    private static void press(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handlers, and any dialog they open, run before the caller looks at the
        // result.
        idle();
    }


    private static int jpegStart(byte[] a) {
        // Scans for the JPEG start marker FF D8: for a job whose PJL header ends at byte 120, it
        // returns 120. With no marker it returns a.length - 1, or 0 for an empty array.
        int i = 0;
        while (i + 1 < a.length && !(a[i] == (byte) 0xFF && a[i + 1] == (byte) 0xD8)) i++;
        return i;
    }
}
