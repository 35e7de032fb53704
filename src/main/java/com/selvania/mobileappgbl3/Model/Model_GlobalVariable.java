/*
 * Holds the app-wide constants and a set of static helpers that the screens share: key names for
 * one private SharedPreferences file, folder paths in app-private and external storage, file
 * copying, WSD handler IDs, and filling of the print and scan device cards. Device and job
 * settings pass between screens through that preferences file. For example, Update_Printer_Status
 * writes device values that init_Print_Device_card and CanDoPrintJob later read back under the
 * same SP_ keys. The constants are instance fields, so static methods reach them through the
 * single instance from g(), which also carries the job-cancel flag. Page images named with
 * PDF_PREFIX and the .TMP suffix in the debug folder are listed by GetShowImagePath and removed by
 * DeleteTmpFile.
 */
package com.selvania.mobileappgbl3.Model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvania.mobileappgbl3.R;
import com.selvania.mobileappgbl3.WSD.WSD_Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @file Model_GlobalVariable.java
 * @brief The global settings and shared helper functions
 */

public class Model_GlobalVariable {

    /**
     * Created on the first g() call and reused afterwards; the static helpers below reach the
     * instance constants through it.
     */
    private static Model_GlobalVariable _instance = null;
    /**
     * Job-cancel flag, false until setJobCancel. Because it lives on the single instance, a set
     * made in one place is seen by every later getJobCancelStatus call until clearJobCancel runs.
     */
    private boolean flag_JobCancel;

    // =======================Debug=======================
    public final static boolean DEBUGMODE = false;
    /**
     * Both debug switches are static final booleans, so any test of them is fixed when the code is
     * compiled.
     */
    public final static boolean DEBUGTOLOG = false;


    // =======================Main=======================
    public final String DEF_TITLE_MAIN = "e-BRIDGE Print & Capture Entry";
    public final String DEF_QRCODE_NAME = "MFPQRCODE";
    public final String DEF_TEMP_FOLDER_NAME = "debug";
    /**
     * Message box IDs sit in the 301–303 range, so their values don't overlap the WSD handler IDs
     * 1–13 below.
     */
    public static final int MESSAGEBOX_PRINTING_ENABLE_ITEM = 301;
    public static final int MESSAGEBOX_PRINTING_DISABLE_ITEM = 302;
    public static final int MESSAGEBOX_PRINT_JOB = 303;
    /**
     * This name also ends in DEF_TMP_FILE_SUFFIX, so if such a file sits in the debug folder,
     * DeleteTmpFile removes it along with the page images.
     */
    public final String DEF_PDF_NAME = "pdftmp.TMP";
    /**
     * Every file ending in it in the debug folder is deleted by DeleteTmpFile.
     */
    public final String DEF_TMP_FILE_SUFFIX = ".TMP";
    public final String DEF_OUTPUT_TIFF = "output.tif";
    /**
     * Holds the same text as PDF_PREFIX, which GetShowImagePath uses to name page images.
     */
    public final String DEF_PDF_CONVERTED_PREFIX = "pdf_page";
    public final String DEF_FOLDER_NAME = "eBRIDGE";
    /**
     * Keys for bundle extras, kept separate from the SP_ preference keys below.
     */
    public final String DEF_KEY_BUNDLE_DISCOVERY = "BUNDLE_DISCOVERY";
    public final String DEF_KEY_BUNDLE_SCANFILETYPE = "BUNDLE_SCANFILETYPE";
    public final String DEF_KEY_BUNDLE_SCANFILEPDF = "BUNDLE_SCANPDFRAW";
    public final String DEF_KEY_BUNDLE_SCANRES = "BUNDLE_SCANRES";
    // ====================== WSD ===========================
    public final String DEF_WSD_DEFAULT_PORT = "80";
    /**
     * Handler IDs for WSD NORMAL
     */
    public static final int DEF_WSD_DISCOVERY_FINISH = 1;
    /**
     * Finish IDs run 1–7 and error IDs 8–11, with 12 and 13 for the department-code check result;
     * all 13 values are distinct.
     */
    public static final int DEF_WSD_GETPRINTERELEMENT_FINISH = 2;
    public static final int DEF_WSD_GETSCANNERELEMENT_FINISH = 3;
    public static final int DEF_WSD_PRINTJOB_FINISH = 4;
    public static final int DEF_WSD_SCANJOB_FINISH = 5;
    public static final int DEF_WSD_SCANJOB_NO_COMPLETE = 6;
    public static final int DEF_WSD_UPDATERECENT_ENTRY_FINISH = 7;
    /**
     * Handler IDs for WSD ERROR
     */
    public static final int DEF_WSD_DISCOVERY_ERROR = 8;
    public static final int DEF_WSD_GETPRINTERELEMENT_ERROR = 9;
    public static final int DEF_WSD_GETSCANNERELEMENT_ERROR = 10;
    public static final int DEF_WSD_JOB_ERROR = 11;
    public static final int DEF_WSD_VERIFY_DEPCODE_OK = 12;
    public static final int DEF_WSD_VERIFY_DEPCODE_NG = 13;
    /**
     * Job types for WSD
     */
    public static final int DEF_WSDJOB_PRINT = 1;
    /**
     * Job-type values reuse 1 and 2, which also appear as handler IDs; they are a separate set of
     * values, not message IDs.
     */
    public static final int DEF_WSDJOB_SCAN = 2;

    // ====================== end WSD =======================


    // ===================== Log ================================
    /**
     * INFO and ERROR are the Type argument of LOG.
     */
    public static final int INFO = 0;
    public static final int ERROR = 1;
    // ===================== end Log ================================


    // ===================== Print & Scan ====================
    public final float DEF_PDF_Size_Limit = 90;
    public final float DEF_JPEG_Size_Limit = 20;

    /**
     * Keys into the single preferences file from getSharedPreferences. The printer and scanner
     * status, level and capability flags are written by Update_Printer_Status and
     * Update_Scanner_Status and read by the device-card helpers and CanDoPrintJob. Changing a
     * key's text makes values already saved under the old key unreachable.
     */
    public final String SP_PICKER_FILE = "pickedFile";
    public final String SP_Original_PDF = "OriginalPDF";
    public final String SP_PREVIEW_TOTAL_PAGE = "Preview Total Page";
    public final String SP_IMAGE_TYPE = "ImageType";
    public final String SP_PAGE_RANGE_MODE = "mode";
    public final String SP_PAGE_RANGE_START = "start";
    public final String SP_PAGE_RANGE_END = "end";
    public final String SP_PREVIEW_SELECT_PAGE = "preview select page";
    public final String SP_COPIES = "Copies";
    public final String SP_PICKER_FILE_NAME = "pickedFilename";
    public final String SP_DEPARTMENT_CODE = "Department Code";
    public final String SP_PRINT_DEVICE_NAME = "Print Device Name";
    public final String SP_PRINT_DEVICE_IP = "Print Device IP";
    public final String SP_PRINT_DEVICE_STATUS = "Print Device Status";
    public final String SP_PRINT_DEVICE_STATUS_LEVEL = "Print Device Status Level";
    public final String SP_PRINT_DEVICE_PDF = "Print Device Pdf";
    public final String SP_PRINT_DEVICE_DUPLEX = "Print Device Duplex";
    public final String SP_PRINT_DEVICE_COLOR = "Print Device Color";
    public final String SP_SCAN_DEVICE_NAME = "Scan Device Name";
    public final String SP_SCAN_DEVICE_IP = "Scan Device IP";
    public final String SP_SCAN_DEVICE_STATUS = "Scan Device Status";
    public final String SP_SCAN_DEVICE_STATUS_LEVEL = "Scan Device Status Level";
    public final String SP_SCAN_DEVICE_PDF = "Scan Device Pdf";
    public final String SP_SCAN_DEVICE_DUPLEX = "Scan Device Duplex";
    public final String SP_SCAN_DEVICE_COLOR = "Scan Device Color";
    public final String SP_SCAN_PDF_CONVERT_CNT = "Scan PDF Convert Count";
    public final String SP_LICENSE_CHECK = "License Check";
    public final String SP_QRCODE_FLG = "QRCode flg";
    public final String SP_PRINT_RES = "Print Resolution";
    public final String SP_BYPASS_PDF = "Bypass PDF";
    public final String SP_PDF_PASSWORD = "PDF PW";

    /**
     * GetShowImagePath names PDF page images PDF_PREFIX, then the page number, then
     * DEF_TMP_FILE_SUFFIX, so page 2 is pdf_page2.TMP.
     */
    public final String PDF_PREFIX = "pdf_page";
    public final String FILE_SAVED_FOLDER_NAME = "Scan";
    public final int DEF_QRCODE_OUTPUT_WIDTH = 808;
    public final int DEF_QRCODE_OUTPUT_HEIGHT = 1144;
    public final int DEF_PDF_PREVIEW_RESOLUTION = 98;
    /**
     * Values stored under SP_IMAGE_TYPE. GetShowImagePath treats JPEG as a single picked file and
     * any other value as paged PDF images; Main_SetDefaultPrintSetting resets the type to JPEG.
     */
    public final int JPEG = 1;
    public final int PDF = 2;
    public final int TOTAL = 0;
    public final int RANGE = 1;

    public final int DPI_200 = 200;
    public final int DPI_300 = 300;
    public final int DPI_400 = 400;
    public final int DPI_200_ITEM = 0;
    public final int DPI_300_ITEM = 1;
    public final int DPI_400_ITEM = 2;
    public final int BYPASS_PDF_ON = 0;
    public final int BYPASS_PDF_OFF = 1;


    // ===================== end Print & Scan ================

    private Model_GlobalVariable() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Model_GlobalVariable g() {
        if (_instance == null) _instance = new Model_GlobalVariable();
        return _instance;
    }

    /**
     * Upper-cases the name and tests only its last three characters. So "scan.pdf" and "SCAN.PDF"
     * are true, and so is a name like "mypdf" with no dot. A null name throws
     * NullPointerException.
     */
    public static boolean isPDF(String fileName) {
        return fileName.toUpperCase().endsWith("PDF");
    }

    /**
     * ===============================
     * to get the folder path
     *
     * @param cx
     * @return folderpath.
     */

    public static String getLogFolderPath(String FolderName, Context cx) {
        // Builds the external storage root, then DEF_FOLDER_NAME, then FolderName, with a trailing
        // slash so callers can append a file name directly.
        final String FUNCTION_TAG = "==getFolderPath==";
        String mFolderPath =
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/" + g().DEF_FOLDER_NAME +"/"+ FolderName + "/";
        LOG(FUNCTION_TAG, "mFolderPath = " + mFolderPath, INFO);
        File dirFile = new File(mFolderPath);
        if (!dirFile.exists()) {
            LOG(FUNCTION_TAG, "mFolderPath is not exist !" + mFolderPath, INFO);
            // mkdir makes only the last directory, so the DEF_FOLDER_NAME folder must already
            // exist. If creation fails, the failure is only logged and the path is returned
            // anyway, and later writes into it then fail.
            if (!dirFile.mkdir()) {
                LOG(FUNCTION_TAG, "mFolderPath is mkdir fail !!" + mFolderPath, ERROR);
            }
        }
        return mFolderPath;
    }

    public static String getFolderPath(String FolderName, Context cx) {
        final String FUNCTION_TAG = "==getFolderPath==";

        // Path in app-private storage with a trailing slash: FolderName "debug" gives
        // "<filesDir>/debug/". GetShowImagePath, DeleteTmpFile and the intent copy append file
        // names to it directly.
        String mFolderPath = cx.getFilesDir().toString() + "/" + FolderName + "/";
        LOG(FUNCTION_TAG, "mFolderPath = " + mFolderPath, INFO);

        // The File is built from parent and child, so the existence check doesn't depend on the
        // trailing slash. mkdir is enough because getFilesDir itself exists; a failure is logged,
        // but the path is still returned.
        File dirFile = new File(cx.getFilesDir().toString(), FolderName);
        if (!dirFile.exists()) {
            LOG(FUNCTION_TAG, "mFolderPath is not exist !" + mFolderPath, INFO);
            if (!dirFile.mkdir()) {
                LOG(FUNCTION_TAG, "mFolderPath is mkdir fail !!" + mFolderPath, ERROR);
            }
        }
        return mFolderPath;
    }

    /* basic stream copy of files */
    public static void copy_old(File src, File dst) throws IOException {
        // dst is created or truncated as soon as its output stream opens, before the first byte is
        // read.
        final String FUNCTION_TAG = "==copy==";
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        LOG(FUNCTION_TAG, "src Path = " + src.getAbsolutePath(), INFO);
        LOG(FUNCTION_TAG, "dst Path = " + dst.getAbsolutePath(), INFO);
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file, which ends the loop; only the len bytes actually read
        // are written from the 1 KB buffer.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.flush();
        out.close();
    }

    /**
     * Copies the whole file through channels in one transferFrom call that starts at position 0.
     * dest is created or truncated when its stream opens, and the finally block closes each
     * channel that was opened.
     */
    public static void copy(File source, File dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            // inputChannel.size() is read once here, so bytes appended to the source after this
            // point are not copied.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            // A channel that failed to open is null, and the open error is what is thrown.
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }
    }


    /**
     * ===============================
     * functions for SharedPreferences
     * ===============================
     *
     */

    public static SharedPreferences getSharedPreferences(Context context) {
        // Every read and write helper here goes through this one private file, so all SP_ keys
        // share one namespace. Reading a key with a different type than it was written with throws
        // ClassCastException.
        return context.getSharedPreferences("MOBILEAPPGBL3", Context.MODE_PRIVATE);
    }

    @SuppressLint("LongLogTag")
    public static void Write_String_spEditor(Context context, String Index, String Value) {
        final String FUNCTION_TAG = "==Write_String_spEditor==";
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        LOG(FUNCTION_TAG, "Index = " + Index + ", Value = " + Value, INFO);
        spEditor.putString(Index, Value);
        // commit blocks the calling thread until the value is saved; its boolean result is not
        // checked.
        spEditor.commit();
    }

    // ======================= Number =======================
    public static void Write_Int_spEditor(Context context, String Index, int Value) {
        final String FUNCTION_TAG = "==Write_Int_spEditor==";
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        LOG(FUNCTION_TAG, "Index = " + Index + ", Value = " + String.valueOf(Value), INFO);
        // Same synchronous commit as Write_String_spEditor; the value is stored as an int, so it
        // must be read back with Read_Int_spEditor.
        spEditor.putInt(Index, Value);
        spEditor.commit();
    }
    // ======================= end NUmber =======================

    // ======================= Bool =========================
    public static void Write_Bool_spEditor(Context context, String Index, boolean Value) {
        final String FUNCTION_TAG = "==Write_Bool_spEditor==";
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        LOG(FUNCTION_TAG, "Index = " + Index + ", Value = " + String.valueOf(Value), INFO);
        spEditor.putBoolean(Index, Value);
        // Stored as a boolean; reading the same key through the String or Int reader throws
        // ClassCastException.
        spEditor.commit();
    }

    /**
     * Returns DefaultValue when the key was never written. The device helpers pass null as the
     * default, so null means no device IP or name was ever saved.
     */
    @SuppressLint("LongLogTag")
    public static String Read_String_spEditor(Context context, String Index, String DefaultValue) {
        final String FUNCTION_TAG = "==Read_String_spEditor==";

        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String tmp = sharedPreferences.getString(Index, DefaultValue);
        LOG(FUNCTION_TAG, "Index = " + Index + ", DefaultValue = " + DefaultValue + ", Get = " + tmp, INFO);
        return tmp;
    }

    /**
     * A missing key returns DefaultValue: SP_PREVIEW_TOTAL_PAGE falls back to 1, and the status
     * levels fall back to DEF_WSD_STATUS_LEVEL_BLACK.
     */
    public static int Read_Int_spEditor(Context context, String Index, int DefaultValue) {
        final String FUNCTION_TAG = "==Read_Int_spEditor==";

        SharedPreferences sharedPreferences = getSharedPreferences(context);
        int tmp = sharedPreferences.getInt(Index, DefaultValue);
        LOG(FUNCTION_TAG, "Index = " + Index + ", DefaultValue = " + Integer.toString(DefaultValue) + ", Get = " + String.valueOf(tmp), INFO);
        return tmp;
    }

    /**
     * A missing key returns DefaultValue. The scan colour flag is read with true, and the print
     * PDF and duplex flags with false. So a set device whose flags were never saved shows colour
     * scanning and single-sided, non-PDF printing.
     */
    public static boolean Read_Bool_spEditor(Context context, String Index, boolean DefaultValue) {
        final String FUNCTION_TAG = "==Read_Bool_spEditor==";

        SharedPreferences sharedPreferences = getSharedPreferences(context);
        boolean tmp = sharedPreferences.getBoolean(Index, DefaultValue);
        LOG(FUNCTION_TAG, "Index = " + Index + ", DefaultValue = " + String.valueOf(DefaultValue) + ", Get = " + String.valueOf(tmp), INFO);
        return tmp;
    }

    /**
     * ===============================
     * Image display or processing, we compute the image paths from the image type and the total page
     * ===============================
     *
     */
    public static List<String> GetShowImagePath(Context context) {
        final String FUNCTION_TAG = "==GetShowImagePath==";
        List<String> result = new ArrayList<String>();
        // The private debug folder, created here if it is missing.
        String FolderPath = g().getFolderPath(g().DEF_TEMP_FOLDER_NAME, context);
        // The type defaults to JPEG, so with nothing saved the result is one entry holding the
        // SP_PICKER_FILE default.
        int mCurrentImageType = Read_Int_spEditor(context, g().SP_IMAGE_TYPE, g().JPEG);
        String FilePath = Read_String_spEditor(context, g().SP_PICKER_FILE, "");
        // TotalPage defaults to 1. With 0 or a negative value the loop below adds nothing, and an
        // empty list is returned in the PDF case.
        int TotalPage = Read_Int_spEditor(context, g().SP_PREVIEW_TOTAL_PAGE, 1);

        result.clear();
        if (mCurrentImageType == g().JPEG) {
            LOG(FUNCTION_TAG, "GetShowImagePath: " + FilePath, INFO);
            result.add(FilePath);
        } else {
            // Pages are numbered from 1: TotalPage 3 gives <filesDir>/debug/pdf_page1.TMP,
            // pdf_page2.TMP and pdf_page3.TMP. Only the paths are built; the files are not checked
            // for existence.
            for (int i = 1; i <= TotalPage; i++) {
                String s = g().PDF_PREFIX + String.valueOf(i);
                String ImagePath = FolderPath + s + g().DEF_TMP_FILE_SUFFIX;
                LOG(FUNCTION_TAG, "GetShowImagePath: " + ImagePath, INFO);
                result.add(ImagePath);
            }
        }

        return result;
    }



    /**
     * External storage root plus DEF_FOLDER_NAME and a slash; unlike getLogFolderPath, it neither
     * creates the folder nor logs.
     */
    public String Get_File_Saved_Folder_Path() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + g().DEF_FOLDER_NAME + "/";
        return path;
    }

    /**
     * App-private "_scan_file" folder from getFolderPath, created if missing, with a trailing
     * slash.
     */
    public String Get_File_Saved_Tmp_Folder_Path(Context cx) {
        return getFolderPath("_scan_file", cx);
    }

    public File Get_FILE_from_URI_for_rx_intent(Context cx, Uri uri, boolean isPDF) {
        final String FUNCTION_TAG = "==GetFILEfromURIforRXIntent==";
        File f = null;
        if (uri == null) {
            LOG(FUNCTION_TAG, "URI is null !", ERROR);
        } else if (uri.toString().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            LOG(FUNCTION_TAG, "URI is local !", INFO);
            f = new File(uri.getPath());
        } else if (uri.toString().contains("content://")) {
            LOG(FUNCTION_TAG, "URI is Content Provider !", INFO);
            try {
                InputStream is = cx.getContentResolver().openInputStream(uri);
                if (is == null) {
                    LOG(FUNCTION_TAG, "openInputStream is null !", ERROR);
                    return null;
                }
                // Copy target folder, created if missing; the chosen file name is appended to it
                // below.
                String fullPath = getFolderPath("_tmp_intent", cx);
                String filename = null;
                String[] projection = {OpenableColumns.DISPLAY_NAME};
                // DISPLAY_NAME is the name the provider shows for the content. A null cursor, no
                // row or a null column leaves filename null.
                Cursor metaCursor = cx.getContentResolver().query(uri, projection, null, null, null);
                if (metaCursor != null) {
                    try {
                        if (metaCursor.moveToFirst()) {
                            filename = metaCursor.getString(0);
                        }
                    } finally {
                        metaCursor.close();
                    }
                }
                LOG(FUNCTION_TAG, "filename = " + filename, INFO);

                // contains is case-sensitive and looks anywhere in the name. With isPDF,
                // "scan.pdf" keeps its name, but "SCAN.PDF" or a null name becomes
                // "_tmp_intent.pdf". For images only names containing ".jpg" are kept, so
                // "photo.png" becomes "_tmp_intent.jpg". A fixed name means each such copy
                // overwrites the previous one.
                if (isPDF && (filename == null || !filename.contains(".pdf"))) {
                    fullPath += "_tmp_intent.pdf";
                } else if (!isPDF && (filename == null || !filename.contains(".jpg"))) {
                    fullPath += "_tmp_intent.jpg";
                } else fullPath += new File(filename).getName();
                LOG(FUNCTION_TAG, "fullPath = " + fullPath, INFO);

                // FileOutputStream creates the target file or truncates an existing one of the
                // same name.
                FileOutputStream os = new FileOutputStream(fullPath);

                byte[] buffer = new byte[4096];
                int count;
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                while ((count = is.read(buffer)) > 0) {
                    os.write(buffer, 0, count);
                }

                os.close();
                is.close();
                f = new File(fullPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LOG(FUNCTION_TAG, "err: FileNotFoundException", ERROR);
            } catch (IOException e) {
                e.printStackTrace();
                LOG(FUNCTION_TAG, "err: IOException", ERROR);
            }
        } else {
            LOG(FUNCTION_TAG, "URI is not support !", ERROR);
        }
        return f;
    }

    /**
     * Logging hook, output is disabled in this build
     *
     * @param Type INFO or ERROR
     */
    @SuppressLint("LongLogTag")
    public static void LOG(String TAG, String Value, int Type) {
    }

    /**
     * Saves the typed start and end pages as strings under SP_PAGE_RANGE_START and
     * SP_PAGE_RANGE_END. It saves only when both are nonzero, start is not greater than end, and
     * neither exceeds the saved total page count. In every other case the stored range is left as
     * it was.
     */
    public static void ToSetPageRange(final Context context, final EditText start, final EditText end){
        final String FUNCTION_TAG = "==ToSetPageRange==";
        int page_range_start_value = 0;
        int page_range_end_value = 0;
        // Text of 10 or more characters is ignored and leaves the value at 0. Nine digits at most
        // (999999999) always fit in an int, so parseInt cannot overflow here, though non-numeric
        // text still makes it throw NumberFormatException.
        if(!start.getText().toString().isEmpty() && start.getText().toString().length() <10) {
            page_range_start_value = Integer.parseInt(start.getText().toString());
        }
        if (!end.getText().toString().isEmpty() && end.getText().toString().length() <10){
            page_range_end_value = Integer.parseInt(end.getText().toString());
        }

        // The total page count defaults to 1 when none was saved, so only the range 1–1 can pass.
        int TotalPage = Read_Int_spEditor(context, g().SP_PREVIEW_TOTAL_PAGE, 1);

        LOG(FUNCTION_TAG, "page_range_start_str = " + String.valueOf(page_range_start_value), INFO);
        LOG(FUNCTION_TAG, "page_range_end_str = " + String.valueOf(page_range_end_value), INFO);

        // Example with TotalPage 8: "2" and "5" are saved, "6" and "3" fail the
        // start-not-above-end test, and "3" and "9" fail the total check. An empty field stays 0,
        // so nothing is saved.
        if(page_range_start_value != 0 && page_range_end_value != 0){
            if (page_range_start_value > page_range_end_value) {
            } else if ((page_range_start_value > TotalPage) || (page_range_end_value > TotalPage)) {
            }else{
                Write_String_spEditor(context, g().SP_PAGE_RANGE_START, String.valueOf(page_range_start_value));
                Write_String_spEditor(context, g().SP_PAGE_RANGE_END, String.valueOf(page_range_end_value));
            }
        }
    }

    /**
     * Returns the first dotted IPv4 address that Patterns.IP_ADDRESS finds anywhere in the text,
     * so a scheme, port or path around it is dropped. Null input gives null, and text with no
     * address gives an empty string.
     */
    public static String get_IP(String WSD_IP_Text) {
        String str_pure_ip = "";
        if (WSD_IP_Text == null) {
            str_pure_ip = null;
        } else {
            Pattern pattern = Patterns.IP_ADDRESS;
            Matcher matcher = pattern.matcher(WSD_IP_Text);
            // find, not matches, is what lets the address sit inside a longer text.
            if (matcher.find()) {
                str_pure_ip = matcher.group();
            }
        }
        return str_pure_ip;
    }

    public static String get_HTTP_IP(String WSD_IP_Text) {
        if (WSD_IP_Text == null) return null;
        else {
            return "http://" + get_IP(WSD_IP_Text);
        }
    }

    /**
     * Fills the print device card from saved preferences. context must be an Activity whose
     * content holds all the device_card_print_* views; otherwise the cast fails or a lookup
     * returns null.
     */
    public static void init_Print_Device_card(Context context) {
        final String FUNCTION_TAG = "==init_Print_Device_card==";
        boolean pdf_flg = Read_Bool_spEditor(context, g().SP_PRINT_DEVICE_PDF, false);
        boolean duplex_flg = Read_Bool_spEditor(context, g().SP_PRINT_DEVICE_DUPLEX, false);
        String Print_Device_Name = Read_String_spEditor(context, g().SP_PRINT_DEVICE_NAME, null);
        // Null only when no IP was ever saved, and that null is what switches the card to the
        // no-device state below.
        String Print_Device_IP = get_HTTP_IP(Read_String_spEditor(context, g().SP_PRINT_DEVICE_IP, null));
        String Print_Device_Status = Read_String_spEditor(context, g().SP_PRINT_DEVICE_STATUS, null);
        int Print_Device_Status_Level = Read_Int_spEditor(context, g().SP_PRINT_DEVICE_STATUS_LEVEL, WSD_Device.DEF_WSD_STATUS_LEVEL_BLACK);


        LOG(FUNCTION_TAG, "pdf_flg = " + String.valueOf(pdf_flg), INFO);
        LOG(FUNCTION_TAG, "duplex_flg = " + String.valueOf(duplex_flg), INFO);
        LOG(FUNCTION_TAG, "Print_Device_Name = " + Print_Device_Name, INFO);
        LOG(FUNCTION_TAG, "Print_Device_IP = " + Print_Device_IP, INFO);
        LOG(FUNCTION_TAG, "Print_Device_Status = " + Print_Device_Status, INFO);
        LOG(FUNCTION_TAG, "Print_Device_Status_Level = " + String.valueOf(Print_Device_Status_Level), INFO);

        ImageView PrintIcon = (ImageView) ((Activity) context).findViewById(R.id.device_card_print_device_icon);
        ImageView PrintSelectIcon = (ImageView) ((Activity) context).findViewById(R.id.device_card_selected_print_device_icon);
        TextView Print_Device_Name_tv = (TextView) ((Activity) context).findViewById(R.id.device_card_print_device_name_tv);
        TextView Print_Device_IP_tv = (TextView) ((Activity) context).findViewById(R.id.device_card_print_device_ip_tv);
        TextView Print_Device_Status_tv = (TextView) ((Activity) context).findViewById(R.id.device_card_print_device_status_tv);
        ImageView PrintCapIcon1 = (ImageView) ((Activity) context).findViewById(R.id.device_card_print_device_icon1);
        ImageView PrintCapIcon2 = (ImageView) ((Activity) context).findViewById(R.id.device_card_print_device_icon2);
        ImageView PrintCapIcon3 = (ImageView) ((Activity) context).findViewById(R.id.device_card_print_device_icon3);


        // All capability icons and the selection mark start hidden, so the branches below only
        // need to show what applies.
        PrintCapIcon1.setVisibility(View.GONE);
        PrintCapIcon2.setVisibility(View.GONE);
        PrintCapIcon3.setVisibility(View.GONE);
        PrintSelectIcon.setVisibility(View.GONE);

        if (Print_Device_IP != null) {
            Print_Device_Name_tv.setText(Print_Device_Name);
            Print_Device_IP_tv.setText(Print_Device_IP);
            Print_Device_IP_tv.setVisibility(View.VISIBLE);
            Print_Device_Status_tv.setText(Print_Device_Status);
            // The status level picks the icon: RED shows d_mfp_warning, YELLOW shows d_mfp_error,
            // and any other level, including the BLACK default, shows d_mfp_normal.
            if (Print_Device_Status_Level == WSD_Device.DEF_WSD_STATUS_LEVEL_RED) {
                PrintIcon.setImageResource(R.mipmap.d_mfp_warning);
            } else if (Print_Device_Status_Level == WSD_Device.DEF_WSD_STATUS_LEVEL_YELLOW) {
                PrintIcon.setImageResource(R.mipmap.d_mfp_error);
            } else PrintIcon.setImageResource(R.mipmap.d_mfp_normal);

            // Icon1 shows the PDF capability and Icon2 one- or two-sided printing; Icon3 gets
            // d_black_large whenever a device is set.
            if (pdf_flg == true) {
                PrintCapIcon1.setVisibility(View.VISIBLE);
                PrintCapIcon1.setImageResource(R.mipmap.sd_pdf);
            } else {
                PrintCapIcon1.setVisibility(View.VISIBLE);
                PrintCapIcon1.setImageResource(R.mipmap.d_nopdf_large);
            }

            if (duplex_flg == true) {
                PrintCapIcon2.setVisibility(View.VISIBLE);
                PrintCapIcon2.setImageResource(R.mipmap.d_2side_large);
            } else {
                PrintCapIcon2.setVisibility(View.VISIBLE);
                PrintCapIcon2.setImageResource(R.mipmap.d_1side_large);
            }

            PrintCapIcon3.setVisibility(View.VISIBLE);
            PrintCapIcon3.setImageResource(R.mipmap.d_black_large);
        } else {
            // No device: the title and message come from string resources, and the IP line is set
            // to GONE so it takes no space.
            Print_Device_Name_tv.setText(context.getResources().getString(R.string.str_no_device_title));
            Print_Device_IP_tv.setText("");
            PrintIcon.setImageResource(R.mipmap.d_mfp_notselected);
            Print_Device_IP_tv.setVisibility(View.GONE);
            Print_Device_Status_tv.setText(context.getResources().getString(R.string.str_no_device_msg));

            PrintCapIcon1.setVisibility(View.GONE);
            PrintCapIcon2.setVisibility(View.GONE);
            PrintCapIcon3.setVisibility(View.GONE);
        }
    }

    /**
     * Scan-card counterpart of init_Print_Device_card, with the same Activity and layout
     * requirements. Only Icon1 is used, for colour; Icon2 and Icon3 stay hidden in both branches.
     */
    public static void init_Scan_Device_card(Context context) {
        final String FUNCTION_TAG = "==init_Scan_Device_card==";
        String Scan_Device_Name = Read_String_spEditor(context, g().SP_SCAN_DEVICE_NAME, null);
        String Scan_Device_IP = get_HTTP_IP(Read_String_spEditor(context, g().SP_SCAN_DEVICE_IP, null));
        String Scan_Device_Status = Read_String_spEditor(context, g().SP_SCAN_DEVICE_STATUS, null);
        // Colour defaults to true, so a scanner whose colour flag was never saved shows
        // d_fullcolor_large.
        boolean color_flg = Read_Bool_spEditor(context, g().SP_SCAN_DEVICE_COLOR, true);
        int Scan_Device_Status_Level = Read_Int_spEditor(context, g().SP_SCAN_DEVICE_STATUS_LEVEL, WSD_Device.DEF_WSD_STATUS_LEVEL_BLACK);


        LOG(FUNCTION_TAG, "color_flg = " + String.valueOf(color_flg), INFO);
        LOG(FUNCTION_TAG, "Scan_Device_Name = " + Scan_Device_Name, INFO);
        LOG(FUNCTION_TAG, "Scan_Device_IP = " + Scan_Device_IP, INFO);
        LOG(FUNCTION_TAG, "Scan_Device_Status = " + Scan_Device_Status, INFO);
        LOG(FUNCTION_TAG, "Scan_Device_Status_Level = " + String.valueOf(Scan_Device_Status_Level), INFO);

        ImageView ScanIcon = (ImageView) ((Activity) context).findViewById(R.id.device_card_scan_device_icon);
        ImageView ScanSelectIcon = (ImageView) ((Activity) context).findViewById(R.id.device_card_selected_scan_device_icon);
        TextView Scan_Device_Name_tv = (TextView) ((Activity) context).findViewById(R.id.device_card_scan_device_name_tv);
        TextView Scan_Device_IP_tv = (TextView) ((Activity) context).findViewById(R.id.device_card_scan_device_ip_tv);
        TextView Scan_Device_Status_tv = (TextView) ((Activity) context).findViewById(R.id.device_card_scan_device_status_tv);
        ImageView ScanCapIcon1 = (ImageView) ((Activity) context).findViewById(R.id.device_card_scan_device_icon1);
        ImageView ScanCapIcon2 = (ImageView) ((Activity) context).findViewById(R.id.device_card_scan_device_icon2);
        ImageView ScanCapIcon3 = (ImageView) ((Activity) context).findViewById(R.id.device_card_scan_device_icon3);


        ScanCapIcon1.setVisibility(View.GONE);
        ScanCapIcon2.setVisibility(View.GONE);
        ScanCapIcon3.setVisibility(View.GONE);
        ScanSelectIcon.setVisibility(View.GONE);

        if (Scan_Device_IP != null) {
            Scan_Device_Name_tv.setText(Scan_Device_Name);
            Scan_Device_IP_tv.setText(Scan_Device_IP);
            Scan_Device_IP_tv.setVisibility(View.VISIBLE);
            Scan_Device_Status_tv.setText(Scan_Device_Status);
            // Same level-to-icon mapping as the print card: RED to d_mfp_warning, YELLOW to
            // d_mfp_error, anything else to d_mfp_normal.
            if (Scan_Device_Status_Level == WSD_Device.DEF_WSD_STATUS_LEVEL_RED) {
                ScanIcon.setImageResource(R.mipmap.d_mfp_warning);
            } else if (Scan_Device_Status_Level == WSD_Device.DEF_WSD_STATUS_LEVEL_YELLOW) {
                ScanIcon.setImageResource(R.mipmap.d_mfp_error);
            } else ScanIcon.setImageResource(R.mipmap.d_mfp_normal);

            if (color_flg == false) {
                ScanCapIcon1.setVisibility(View.VISIBLE);
                ScanCapIcon1.setImageResource(R.mipmap.d_black_large);
            } else {
                ScanCapIcon1.setVisibility(View.VISIBLE);
                ScanCapIcon1.setImageResource(R.mipmap.d_fullcolor_large);
            }
        } else {
            Scan_Device_Name_tv.setText(context.getResources().getString(R.string.str_no_device_title));
            Scan_Device_IP_tv.setText("");
            ScanIcon.setImageResource(R.mipmap.d_mfp_notselected);
            Scan_Device_IP_tv.setVisibility(View.GONE);
            Scan_Device_Status_tv.setText(context.getResources().getString(R.string.str_no_device_msg));

            ScanCapIcon1.setVisibility(View.GONE);
            ScanCapIcon2.setVisibility(View.GONE);
            ScanCapIcon3.setVisibility(View.GONE);
        }
    }


    /**
     * Packs a dotted IPv4 string into an int, with the first part in the top byte. Parts 192, 168,
     * 1 and 10 give 0xC0A8010A, which as a signed int is -1062731510. A part that is not a number
     * throws NumberFormatException.
     */
    public int get_IpAddrValue(String ip_addr) {
        final String ACTIVITY_TAG = "==get_IpAddrValue==";
        int result = 0;
        for (String part : ip_addr.split(Pattern.quote("."))) {
            // Shifting before the OR moves each earlier part up one byte for every later part, so
            // after four parts the first sits in bits 24–31.
            result <<= 8;
            result |= Integer.parseInt(part);
        }
        LOG(ACTIVITY_TAG, "IP String: " + ip_addr + " = " + String.valueOf(result), INFO);
        return result;
    }

    /**
     * Inverse of get_IpAddrValue: -1062731510 gives back the parts 192, 168, 1 and 10 joined with
     * dots.
     */
    public String get_IpAddrString(int ip_val) {
        final String ACTIVITY_TAG = "==get_IpAddrString==";
        // The & 0xff after each shift drops the sign bits that >> copies in for negative values,
        // so the top byte 0xC0 prints as 192, not -64.
        String result = String.format("%d.%d.%d.%d",
                (ip_val >> 24) & 0xff,
                (ip_val >> 16) & 0xff,
                (ip_val >> 8) & 0xff,
                ip_val & 0xff);
        LOG(ACTIVITY_TAG, "get IP String: " + result, INFO);
        return result;
    }


    /**
     * True when any print device IP string was saved, whatever its status level.
     */
    public static boolean IsSelectPrintDevice(Context context) {
        boolean result = false;
        String Print_Device_IP = Read_String_spEditor(context, g().SP_PRINT_DEVICE_IP, null);

        if (Print_Device_IP != null) {
            result = true;
        }
        return result;
    }

    /**
     * Needs a saved print IP and a status level other than RED. YELLOW and BLACK still allow
     * printing, and with no saved level the BLACK default applies.
     */
    public static boolean CanDoPrintJob(Context context) {
        boolean result = false;

        String Print_Device_IP = Read_String_spEditor(context, g().SP_PRINT_DEVICE_IP, null);
        int Print_Device_Status_Level = Read_Int_spEditor(context, g().SP_PRINT_DEVICE_STATUS_LEVEL, WSD_Device.DEF_WSD_STATUS_LEVEL_BLACK);

        if (Print_Device_IP != null) {
            result = true;
        }
        // RED overrides the IP check, so a selected device in the RED state returns false.
        if (Print_Device_Status_Level == WSD_Device.DEF_WSD_STATUS_LEVEL_RED)
            result = false;

        return result;
    }

    /**
     * Deletes every file in the private debug folder whose upper-cased name ends in ".TMP", so
     * "pdf_page1.tmp" is removed too; other files are only logged. getFolderPath creates the
     * folder first, so when that succeeds the listing is of an existing directory.
     */
    public static void DeleteTmpFile(Context context) {
        final String TAG = "==DeleteTmpFile==";

        String TmpFolderPath = getFolderPath(g().DEF_TEMP_FOLDER_NAME,context);
        File directory = new File(TmpFolderPath);
        File[] files = directory.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().toUpperCase().endsWith(g().DEF_TMP_FILE_SUFFIX) == true) {
                // Rebuilt from the folder path, which already ends in "/", plus the name, so it
                // points to the same file as files[i].
                File file = new File(TmpFolderPath + files[i].getName());
                file.delete();//delete

                // delete's return value isn't used; existence is checked afterwards to decide
                // which result is logged.
                if (!file.exists()) {  //check
                    LOG(TAG, "Delete " + TmpFolderPath + files[i].getName() + " SUCCESS", g().INFO);
                } else {
                    LOG(TAG, "Delete " + TmpFolderPath + files[i].getName() + " ERROR", g().ERROR);
                }
            }
            LOG(TAG, "FileName: " + files[i].getName(), g().INFO);
        }
    }

    /**
     * Redirects all later System.out output of the process to the given file, creating missing
     * parent folders. An existing file is truncated because the stream doesn't append. A failure
     * is printed before setOut is reached, so System.out is left unchanged.
     */
    public static void logtoText(String logfile) {
        File file = new File(logfile);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            PrintStream printStream = new PrintStream(fileOutputStream);
            System.setOut(printStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the licence text for the device language in a dialog that can't be cancelled. Before
     * acceptance (SP_LICENSE_CHECK 0) it offers accept, which stores 1, and deny, which ends the
     * app. Once accepted, it shows one OK button that also stores 1. context must be an Activity.
     */
    public static void DisplayLicenseDialog(final Context context) {
        final Activity activity = (Activity) context;
        final LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.messagebox_eula, null);
        View promptsTitleView = li.inflate(R.layout.ga_toggle, null);
        final LinearLayout TopLy, BottomLt;
        final ScrollView scrollView;
        final TextView EULA_Tv, Title;
        Title = (TextView) promptsTitleView.findViewById(R.id.title);
        scrollView = (ScrollView) promptsView.findViewById(R.id.SCROLLER_ID);
        TopLy = (LinearLayout) promptsView.findViewById(R.id.widget_frame_Top);
        BottomLt = (LinearLayout) promptsView.findViewById(R.id.widget_frame_Bottom);
        EULA_Tv = (TextView) promptsView.findViewById(R.id.eula_tv);

        Title.setText(context.getResources().getString(R.string.str_license_agreement));

        String EULA_filename;

        // Only zh with country CN gets the Chinese file, and ja with any country gets Japanese.
        // Every other locale, including zh with another country, falls back to eula_en.txt.
        Locale current = context.getResources().getConfiguration().locale;
        if (current.getLanguage().equals("zh") && current.getCountry().equals("CN")) {
            EULA_filename = "eula_zh_cn.txt";
        } else if (current.getLanguage().equals("ja")) {
            EULA_filename = "eula_ja.txt";
        } else {
            EULA_filename = "eula_en.txt";
        }
        LOG("DisplayLicenseDialog", "Locale = " + current.getLanguage() + "-" + current.getCountry(), g().INFO);

        // load_assets_txt_string returns an empty string on a read error, so a missing asset shows
        // no text rather than stopping the dialog.
        EULA_Tv.setText(load_assets_txt_string(context, EULA_filename));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // use the EULA layout as the content of the alertdialog builder
        alertDialogBuilder.setView(promptsView);
        // Any stored value other than 0, not just 1, counts as accepted and takes the OK-only
        // branch.
        if (Read_Int_spEditor(context, g().SP_LICENSE_CHECK, 0) == 0) {
            // license not accepted yet: accept or deny
            alertDialogBuilder
                    .setCustomTitle(promptsTitleView)
                    .setCancelable(false)
                    .setPositiveButton(context.getResources().getString(R.string.str_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The acceptance is committed before the dialog closes, so the next
                            // call shows the OK-only form.
                            Write_Int_spEditor(context, g().SP_LICENSE_CHECK, 1);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.str_deny), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Moves the task to the back, then kills the process; System.exit runs
                            // only if killProcess returns.
                            activity.moveTaskToBack(true);
                            Process.killProcess(Process.myPid());
                            System.exit(1);
                        }
                    });
        } else {
            // The OK button sits in the negative slot, so onShow gives it the accent colour like
            // the deny button.
            alertDialogBuilder
                    .setCustomTitle(promptsTitleView)
                    .setCancelable(false)
                    .setNegativeButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Write_Int_spEditor(context, g().SP_LICENSE_CHECK, 1);
                            dialog.cancel();
                        }
                    });
        }


        final AlertDialog alertDialog = alertDialogBuilder.create();

        // The dialog's buttons are created when it is shown, so their text colours are set in
        // onShow rather than on the builder.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button Nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Nbutton.setTextColor(context.getResources().getColor(R.color.colorAccent));

                Button Pbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Pbutton.setTextColor(context.getResources().getColor(R.color.colorAccent));
            }
        });

        alertDialog.show();
        // These starting colours match the listener's at-top case: top panel white, bottom panel
        // gray.
        TopLy.setBackgroundColor(context.getResources().getColor(R.color.white));
        BottomLt.setBackgroundColor(context.getResources().getColor(R.color.gray));
        // Three states by scroll position. At the top, the top panel is white and the bottom gray.
        // At the very bottom, where scrollY equals the content height minus the visible height,
        // this is reversed. Anywhere between, both are gray.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (scrollView.getScrollY() == 0) {
                    TopLy.setBackgroundColor(context.getResources().getColor(R.color.white));
                    BottomLt.setBackgroundColor(context.getResources().getColor(R.color.gray));
                } else if (scrollView.getScrollY() == (scrollView.getChildAt(0).getHeight() - scrollView.getMeasuredHeight())) {
                    TopLy.setBackgroundColor(context.getResources().getColor(R.color.gray));
                    BottomLt.setBackgroundColor(context.getResources().getColor(R.color.white));
                } else {
                    TopLy.setBackgroundColor(context.getResources().getColor(R.color.gray));
                    BottomLt.setBackgroundColor(context.getResources().getColor(R.color.gray));
                }
            }
        });
    }

    /**
     * Resets the picked-file state to a one-page JPEG with range 1–1 and the QR flag at 0. It then
     * deletes the .TMP files in the debug folder, so GetShowImagePath afterwards returns just the
     * cleared picked path.
     */
    public static void Main_SetDefaultPrintSetting(Context context) {
        Write_String_spEditor(context, g().SP_PICKER_FILE_NAME, "");
        Write_String_spEditor(context, g().SP_PICKER_FILE, "");
        Write_Int_spEditor(context, g().SP_PREVIEW_TOTAL_PAGE, 1);
        Write_Int_spEditor(context, g().SP_IMAGE_TYPE, g().JPEG);
        Write_String_spEditor(context, g().SP_PAGE_RANGE_START, "1");
        Write_String_spEditor(context, g().SP_PAGE_RANGE_END, "1");
        Write_Int_spEditor(context, g().SP_QRCODE_FLG, 0);
        // Runs after the preference writes; DeleteTmpFile needs only the folder, not the saved
        // type.
        DeleteTmpFile(context);
    }

    /**
     * Copies the printer's status text, level and colour, PDF and duplex flags into preferences,
     * where init_Print_Device_card and CanDoPrintJob read them. A null device writes nothing and
     * keeps the old values.
     */
    public static void Update_Printer_Status(Context context, WSD_Device w_print) {
        final String TAG = "==Update_Printer_Status==";
        if (w_print == null) {
            LOG(TAG, "w_print is null, can't update status !!", g().ERROR);
        } else {
            Write_String_spEditor(context, g().SP_PRINT_DEVICE_STATUS, w_print.getStatus());
            Write_Int_spEditor(context, g().SP_PRINT_DEVICE_STATUS_LEVEL, w_print.getStatusLevel());
            Write_Bool_spEditor(context, g().SP_PRINT_DEVICE_COLOR, w_print.getColorPrint());
            Write_Bool_spEditor(context, g().SP_PRINT_DEVICE_PDF, w_print.getPDFPrint());
            Write_Bool_spEditor(context, g().SP_PRINT_DEVICE_DUPLEX, w_print.getDuplexPrint());

            LOG(TAG, "w_print.getStatus() = " + w_print.getStatus(), g().INFO);
            LOG(TAG, "w_print.getStatusLevel() = " + String.valueOf(w_print.getStatusLevel()), g().INFO);
            LOG(TAG, "w_print.getColorPrint() = " + String.valueOf(w_print.getColorPrint()), g().INFO);
            LOG(TAG, "w_print.getPDFPrint() = " + String.valueOf(w_print.getPDFPrint()), g().INFO);
            LOG(TAG, "w_print.getDuplexPrint() = " + String.valueOf(w_print.getDuplexPrint()), g().INFO);
        }
    }

    /**
     * Scanner counterpart: saves status, level and the PDF, colour and duplex flags under the
     * SP_SCAN_DEVICE_* keys, and a null device writes nothing.
     */
    public static void Update_Scanner_Status(Context context, WSD_Device w_scan) {
        final String TAG = "==Update_Scanner_Status==";
        if (w_scan == null) {
            LOG(TAG, "w_scan is null, can't update status !!", g().ERROR);
        } else {
            Write_String_spEditor(context, g().SP_SCAN_DEVICE_STATUS, w_scan.getStatus());
            Write_Int_spEditor(context, g().SP_SCAN_DEVICE_STATUS_LEVEL, w_scan.getStatusLevel());
            Write_Bool_spEditor(context, g().SP_SCAN_DEVICE_PDF, w_scan.getPDF());
            Write_Bool_spEditor(context, g().SP_SCAN_DEVICE_COLOR, w_scan.getColorScan());
            Write_Bool_spEditor(context, g().SP_SCAN_DEVICE_DUPLEX, w_scan.getDuplex());

            LOG(TAG, "w_scan.getStatus() = " + w_scan.getStatus(), g().INFO);
            LOG(TAG, "w_scan.getStatusLevel() = " + String.valueOf(w_scan.getStatusLevel()), g().INFO);
            LOG(TAG, "w_scan.getPDF() = " + String.valueOf(w_scan.getPDF()), g().INFO);
            LOG(TAG, "w_scan.getColorScan() = " + String.valueOf(w_scan.getColorScan()), g().INFO);
            LOG(TAG, "w_scan.getDuplex() = " + String.valueOf(w_scan.getDuplex()), g().INFO);
        }
    }

    /**
     * Keeps the screen on while this Activity's window is visible; cx must be an Activity. The
     * flag stays until clearKeepScreenOn is called on the same Activity.
     */
    public static void setKeepScreenOn(Context cx) {
        final String FUNCTION_TAG = "==setKeepScreenOn==";
        LOG(FUNCTION_TAG, "setKeepScreenOn !", g().INFO);
        ((Activity) cx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Removes the flag set by setKeepScreenOn; clearing a flag that was never set changes nothing.
     */
    public static void clearKeepScreenOn(Context cx) {
        final String FUNCTION_TAG = "==clearKeepScreenOn==";
        LOG(FUNCTION_TAG, "clearKeepScreenOn !", g().INFO);
        ((Activity) cx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Sets the shared cancel flag, which stays true until clearJobCancel. A job has to clear it
     * before starting, or it sees an earlier cancel.
     */
    public void setJobCancel() {
        final String FUNCTION_TAG = "==setJobCancel==";
        LOG(FUNCTION_TAG, "set status for JobCancel", ERROR);
        flag_JobCancel = true;

    }

    /**
     * Reads the flag without changing it, so repeated calls keep returning true after a cancel.
     */
    public boolean getJobCancelStatus() {
        final String TAG = "==getJobCancelStatus==";
        if (flag_JobCancel) {
            LOG(TAG, "get status true for JobCancel", ERROR);
        }
        return flag_JobCancel;
    }

    /**
     * Resets the flag to false so later getJobCancelStatus calls report no cancel.
     */
    public void clearJobCancel() {
        final String FUNCTION_TAG = "==clearJobCancel==";
        LOG(FUNCTION_TAG, "clear status for JobCancel", INFO);
        flag_JobCancel = false;
    }

    /**
     * Reads a UTF-8 text asset and joins its lines with "\n", with no trailing newline: lines "A"
     * and "B" give "A\nB". Any exception, such as a missing asset, gives an empty string. An empty
     * asset gives null, since the first readLine returns null and is kept as the text.
     */
    public static String load_assets_txt_string(Context context, String filename) {
        String TAG = "load_assets_txt_string";
        BufferedReader reader = null;
        InputStream is = null;
        boolean line_isopen = false;
        String text = "";
        boolean result = true;

        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), "UTF-8"));
            // do reading, usually loop until end of file reading
            String mLine = reader.readLine();
            // The first line is taken outside the loop so that the separator goes only between
            // lines.
            text = mLine;

            while ((mLine = reader.readLine()) != null) {
                text += "\n" + mLine;
            }
        } catch (Exception e) {
            LOG(TAG, "load_eula_info(1): " + e.toString(), ERROR);
            result = false;
            e.printStackTrace();
        } finally {
            if (line_isopen) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG(TAG, "load_eula_info(2): " + e.toString(), ERROR);
                    result = false;
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG(TAG, "load_eula_info(3): " + e.toString(), ERROR);
                    result = false;
                }
            }
        }
        // Clears any partial text, so a failure mid-read or while closing the reader returns an
        // empty string rather than the lines read so far.
        if (!result) {
            text = "";
        }
        return text;
    }

}
