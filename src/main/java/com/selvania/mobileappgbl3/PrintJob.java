/*
 * Collects saved print settings into a shared WSD_Variable and hands it to a WSD_JOB to print,
 * plus a separate precheck that checks file size, device status and the department code.
 * StartPrintJob fills the static fields and shows the progress dialog. For PDFs it runs
 * WSAsyncTask to build a print file off the main thread. Otherwise it posts MESSAGEBOX_STARTPRINT
 * directly, and printHandler then calls do_PrintJob. All state is static, so the task and handler
 * read whatever the latest StartPrintJob call stored. Outcomes reach the caller only as what-codes
 * sent to the caller's Handler.
 */
package com.selvania.mobileappgbl3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.WSD.WSD_Device;
import com.selvania.mobileappgbl3.WSD.WSD_JOB;
import com.selvania.mobileappgbl3.WSD.WSD_Variable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintJob {
    /**
     * Static state shared between StartPrintJob, WSAsyncTask and printHandler; a new call
     * overwrites the previous job's values.
     */
    private static WSD_JOB PrintJobWSDJob = null;
    /**
     * Page range is only passed to the PDF conversion in WSAsyncTask; non-PDF jobs ignore it.
     */
    private static int PrintJobPageRangeStart = 0;
    private static int PrintJobPageRangeEnd = 0;
    /**
     * Holds the DPI value mapped from the saved resolution menu item, not the item itself.
     */
    private static int PrintJobRes = 0;
    /**
     * Folder and file path are only assigned on the PDF branch, so for other file types they keep
     * whatever an earlier PDF job set.
     */
    private static String PrintJobFolder = null;
    private static String PrintJobFilePath = null ;
    /**
     * Kept so the background task has a Context for the conversion call.
     */
    private static Context PrintJobContext = null;
    /**
     * Created once on first use and then reused, with its fields reassigned on every
     * StartPrintJob.
     */
    private static WSD_Variable mWSDVar = null;
    /**
     * Caller's Handler, set by StartPrintJob or Print_Start_VerifyDepCode; the dialogs' close
     * buttons post to it, so one of those must have run first.
     */
    private static Handler mHandlerCaller = null;

    public static void StartPrintJob(Context context, WSD_JOB mWSD_JOB, ProgressDialog PrintingDialog,Handler handler_caller){

        String TAG = "==StartPrintJob==";
        String appVersion = null;
        String Print_Device_Status = null;
        int PrintCheckRes = 0;
        boolean do_flg = true;

        Model_GlobalVariable.LOG(TAG,"IN",Model_GlobalVariable.INFO);

        // Stored first because the error path at the end and the dialog buttons both post to this
        // handler.
        mHandlerCaller = handler_caller;

        if (mWSDVar == null)
            mWSDVar = new WSD_Variable();

        PrintJobWSDJob = mWSD_JOB;
        PrintJobContext = context;

        // A null device IP is passed on unchecked when no IP has been saved.
        mWSDVar.deviceIP = Model_GlobalVariable.Read_String_spEditor(context,"Print Device IP",null);

        mWSDVar.print_filetype= Model_GlobalVariable.Read_Int_spEditor(context,"ImageType",Model_GlobalVariable.g().JPEG);

        // Copies are stored as a string; a non-numeric value throws NumberFormatException here,
        // and a missing one defaults to 1.
        mWSDVar.print_copies= Integer.valueOf(Model_GlobalVariable.Read_String_spEditor(context,"Copies","1"));

        /* print_app_ver */
        PackageManager manager = context.getPackageManager();
        // If the lookup fails, appVersion stays null and the app version string ends in "null".
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;

            Model_GlobalVariable.LOG(TAG, "versionName = " + appVersion, Model_GlobalVariable.INFO);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Model_GlobalVariable.LOG(TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
        }
        mWSDVar.print_app_ver = "e-BRIDGE Print & Capture Entry " + appVersion;

        // Uses the device's default time zone and locale, 24-hour clock, year/month/day order.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        mWSDVar.print_time = sDateFormat.format(new Date());

        mWSDVar.print_job_name = Model_GlobalVariable.Read_String_spEditor(context,"pickedFilename",null);

        mWSDVar.print_phone_model = Build.MODEL;

        mWSDVar.print_phone_ver = "Android " + android.os.Build.VERSION.RELEASE;

        /* department code */
        mWSDVar.department_code = Model_GlobalVariable.Read_String_spEditor(context,"Department Code",null);

        /* print_pdf_cap */
        mWSDVar.print_pdf_cap = Model_GlobalVariable.Read_Bool_spEditor(context,"Print Device Pdf",false);

        /* print device status */
        Print_Device_Status = Model_GlobalVariable.Read_String_spEditor(context,"Print Device Status",null);

        /* page range */
        PrintJobPageRangeStart = Integer.valueOf(Model_GlobalVariable.Read_String_spEditor(context,"start","1"));
        // With no saved range, both ends default to 1, so only the first page is converted.
        PrintJobPageRangeEnd = Integer.valueOf(Model_GlobalVariable.Read_String_spEditor(context,"end","1"));

        /* PDF帶起dialog 撈使用者選擇的解析度 */
        PrintCheckRes = Model_GlobalVariable.Read_Int_spEditor(context,"Print Resolution",Model_GlobalVariable.g().DPI_200_ITEM);

        /* 系統Level設定撈dialog */
        int Print_Device_Status_Level = Model_GlobalVariable.Read_Int_spEditor(context,"Print Device Status Level",WSD_Device.DEF_WSD_STATUS_LEVEL_BLACK);

        /* 解析度設定 */
        if(PrintCheckRes == Model_GlobalVariable.g().DPI_200_ITEM)
            PrintJobRes = Model_GlobalVariable.g().DPI_200;
        else if(PrintCheckRes == Model_GlobalVariable.g().DPI_300_ITEM)
            PrintJobRes = Model_GlobalVariable.g().DPI_300;
        else
            PrintJobRes = Model_GlobalVariable.g().DPI_400;

        // PDF jobs print a generated file rather than the picked one. If the device accepts PDF,
        // the target is pdftmp.TMP, otherwise output.tif, both in the "debug" folder.
        if(mWSDVar.print_filetype==Model_GlobalVariable.g().PDF){

            PrintJobFolder = Model_GlobalVariable.getFolderPath("debug", context);
            if (mWSDVar.print_pdf_cap == true) {			//文件Pdf支援轉檔Flg

                // The bypass flag is written to preferences here and read back at the shared read
                // below, so the PDF branch always decides it fresh.
                Model_GlobalVariable.Write_Int_spEditor(context, "Bypass PDF", Model_GlobalVariable.g().BYPASS_PDF_ON);
                PrintJobFilePath = PrintJobFolder + "pdftmp.TMP";
            } else {
                Model_GlobalVariable.Write_Int_spEditor(context, "Bypass PDF", Model_GlobalVariable.g().BYPASS_PDF_OFF);
                PrintJobFilePath = PrintJobFolder + "output.tif";
            }

            // Writing the generated path to "pickedFile" and reading it back makes print_filepath
            // equal PrintJobFilePath, and later readers of "pickedFile" see the generated file.
            Model_GlobalVariable.Write_String_spEditor(context,"pickedFile",PrintJobFilePath);

            mWSDVar.print_filepath = Model_GlobalVariable.Read_String_spEditor(context,"pickedFile",null);
        } else {
            // Non-PDF jobs print the picked file as is, and the bypass flag read below keeps
            // whatever value was last saved.
            mWSDVar.print_filepath = Model_GlobalVariable.Read_String_spEditor(context,"pickedFile",null);
        }


        // Must come after the PDF branch so it sees the value that branch just wrote.
        mWSDVar.print_bypasspdf_flg = Model_GlobalVariable.Read_Int_spEditor(context,"Bypass PDF",Model_GlobalVariable.g().BYPASS_PDF_OFF);


        Model_GlobalVariable.LOG(TAG,"mWSDVar.deviceIP = " + mWSDVar.deviceIP,Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_filepath = " + mWSDVar.print_filepath,Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_filetype = " + String.valueOf(mWSDVar.print_filetype),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_copies = " + String.valueOf(mWSDVar.print_copies),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_app_ver = " + mWSDVar.print_app_ver,Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_time = " + mWSDVar.print_time,Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_job_name = " + mWSDVar.print_job_name,Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_phone_model = " + mWSDVar.print_phone_model,Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_phone_ver = " + mWSDVar.print_phone_ver,Model_GlobalVariable.INFO);
        // The department code is masked in the log; only its presence is shown.
        Model_GlobalVariable.LOG(TAG,"mWSDVar.department_code = " + (mWSDVar.department_code != null ? "****" : "null"),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_pdf_cap = " + String.valueOf(mWSDVar.print_pdf_cap),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"mWSDVar.print_bypasspdf_flg = " + String.valueOf(mWSDVar.print_bypasspdf_flg),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"Print_Device_Status = " + Print_Device_Status,Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"PrintJobPageRangeStart = " + String.valueOf(PrintJobPageRangeStart),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"PrintJobPageRangeEnd = " + String.valueOf(PrintJobPageRangeEnd),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"PrintCheckRes = " + String.valueOf(PrintCheckRes),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"PrintJobRes = " + String.valueOf(PrintJobRes),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"PrintJobFilePath = " + PrintJobFilePath,Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"Print_Device_Status_Level = " + String.valueOf(Print_Device_Status_Level),Model_GlobalVariable.INFO);

        // A red status level is the only condition that blocks the job, since do_flg starts true.
        if(do_flg == true && Print_Device_Status_Level == WSD_Device.DEF_WSD_STATUS_LEVEL_RED)
            do_flg = false;

        if(do_flg){

            // The progress dialog appears before any work starts; on the blocked path it is never
            // shown.
            DisplayPrintWarningDialog(PrintingDialog);

            // Both paths end in printHandler, so do_PrintJob always runs on printHandler's thread.
            // PDFs convert on a background thread first.
            if(mWSDVar.print_filetype==Model_GlobalVariable.g().PDF) {
                new WSAsyncTask().execute(1);
            } else {
                printHandler.sendEmptyMessage(MESSAGEBOX_STARTPRINT);
            }

        } else
            mHandlerCaller.sendEmptyMessage(Model_GlobalVariable.DEF_WSD_JOB_ERROR);

        Model_GlobalVariable.LOG(TAG,"OUT",Model_GlobalVariable.INFO);
    }

    /**
     * show() is called before setContentView because ProgressDialog builds its own layout when
     * first shown, which would replace a view set earlier. The dialog can't be cancelled by back
     * or outside touch.
     */
    public static void DisplayPrintWarningDialog (ProgressDialog PrintingDialog){

        String TAG = "==DisplayPrintWarningDialog==";
        Model_GlobalVariable.LOG(TAG,"Display Print Warning dialog.",Model_GlobalVariable.INFO);

        PrintingDialog.show();
        PrintingDialog.setContentView(R.layout.messagebox_print_warning);
        PrintingDialog.setIndeterminate(true);
        PrintingDialog.setCancelable(false);
        PrintingDialog.setCanceledOnTouchOutside(false);
    }

    public static void ClosePrintWarningDialog (ProgressDialog PrintingDialog){

        String TAG = "==ClosePrintWarningDialog==";
        Model_GlobalVariable.LOG(TAG,"Close Print Warning dialog.",Model_GlobalVariable.INFO);

        // Tolerates a null dialog so callers can close unconditionally.
        if(PrintingDialog != null)
            PrintingDialog.dismiss();
    }

    /**
     * Non-cancellable error dialog; only its close button dismisses it, after posting
     * MESSAGEBOX_PRINTING_ENABLE_ITEM to the stored caller handler.
     */
    public static void DisplayPrintErrorDialog(Context context){

        String TAG = "==DisplayPrintErrorDialog==";
        Model_GlobalVariable.LOG(TAG,"Display Print Error Dialog.",Model_GlobalVariable.INFO);

        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.messagebox_print_error);
        dialog.setCancelable(false);
        dialog.show();

        Button mCloseButton = (Button) dialog.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandlerCaller.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM);
                dialog.dismiss();
            }
        });

    }

    /**
     * Shown when the file exceeds the size limit. The message is formatted with the JPEG limit for
     * JPEG and with the PDF limit for any other image type.
     */
    public static void DisplayPrintSizeErrorDialog(Context context){

        String TAG = "==DisplayPrintErrorDialog==";
        Model_GlobalVariable.LOG(TAG,"Display Print Error Dialog.",Model_GlobalVariable.INFO);

        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.messagebox_print_size_error);
        dialog.setCancelable(false);
        dialog.show();

        Button mCloseButton = (Button) dialog.findViewById(R.id.close_button);
        TextView ErrorMessage = (TextView) dialog.findViewById(R.id.error_message);

        // Image type is read again from preferences rather than taken from a job variable, so it
        // reflects the current saved choice.
        int imageType = Model_GlobalVariable.Read_Int_spEditor(context,"ImageType",Model_GlobalVariable.g().JPEG);
        if (imageType == Model_GlobalVariable.g().JPEG)
            ErrorMessage.setText(String.format(context.getResources().getString(R.string.str_print_size_error_pdf), Model_GlobalVariable.g().DEF_JPEG_Size_Limit));
        else
            ErrorMessage.setText(String.format(context.getResources().getString(R.string.str_print_size_error_pdf), Model_GlobalVariable.g().DEF_PDF_Size_Limit));

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandlerCaller.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM);
                dialog.dismiss();
            }
        });

    }


    /**
     * Context must be an Activity, or the cast throws ClassCastException; the snackbar is anchored
     * to the window's content view.
     */
    public static void DisplayJobComplete(Context mContext){

        String TAG = "==DisplayJobComplete==";
        Model_GlobalVariable.LOG(TAG,"Display Job Complete.",Model_GlobalVariable.INFO);

        Snackbar.make(((Activity)mContext).getWindow().getDecorView().findViewById(android.R.id.content),
                mContext.getResources().getString(R.string.str_print_job_complete), Snackbar.LENGTH_LONG).show();

    }

    /**
     * Checks run in a fixed order: file size, then whether the department code is enabled, then
     * device status, then department code verification. Each outcome is one message, a dialog or a
     * WSD_JOB call.
     */
    public static void Print_Start_VerifyDepCode(Context context, WSD_JOB mWSD_JOB, Handler handler_caller,boolean isDepCodeEnable){

        String TAG = "==Print_Start_VerifyDepCode==";

        Model_GlobalVariable.LOG(TAG,"Pass Verify DepCode ! ",Model_GlobalVariable.INFO);

        // A local variable that shadows the static mWSDVar, so this precheck leaves the print
        // job's shared state untouched.
        WSD_Variable mWSDVar = new WSD_Variable();

        /* DeviceIP */
        mWSDVar.deviceIP = Model_GlobalVariable.Read_String_spEditor(context,"Print Device IP",null);

        /* DeviceFileType */
        mWSDVar.print_filetype = Model_GlobalVariable.Read_Int_spEditor(context,"ImageType",Model_GlobalVariable.g().JPEG);
        mWSDVar.print_bypasspdf_flg = Model_GlobalVariable.Read_Int_spEditor(context,"Bypass PDF",Model_GlobalVariable.g().BYPASS_PDF_OFF);

        int Print_Device_Status_Level = Model_GlobalVariable.Read_Int_spEditor(context,"Print Device Status Level",WSD_Device.DEF_WSD_STATUS_LEVEL_BLACK);

        mHandlerCaller = handler_caller;

        String OriginalFilePath;
        long MaximumSize;

        // PDF jobs measure the original PDF against 90 MiB (90 × 1024 × 1024 = 94,371,840 bytes);
        // others measure the picked file against 20 MiB (20,971,520 bytes).
        if (mWSDVar.print_filetype == Model_GlobalVariable.g().PDF) {
            OriginalFilePath = Model_GlobalVariable.Read_String_spEditor(context,"OriginalPDF","");
            MaximumSize = 90L * 1024 * 1024;
        } else {
            OriginalFilePath = Model_GlobalVariable.Read_String_spEditor(context,"pickedFile","");
            MaximumSize = 20L * 1024 * 1024;
        }

        Model_GlobalVariable.LOG(TAG,"OriginalFilePath = " + OriginalFilePath,Model_GlobalVariable.INFO);
        // File.length() returns 0 for a missing file or empty path, so such a file passes the size
        // check.
        File OriginalFile = new File(OriginalFilePath) ;

        Model_GlobalVariable.LOG(TAG,"OriginalFile.length() = " + String.valueOf(OriginalFile.length()),Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG,"MaximumSize = " + String.valueOf(MaximumSize),Model_GlobalVariable.INFO);
        // Size is checked first, so an oversized file shows the size dialog even when the
        // department code is disabled; with it disabled, the caller gets MESSAGEBOX_PRINT_JOB and
        // no status check is made here.
        if (OriginalFile.length() > MaximumSize)
            DisplayPrintSizeErrorDialog(context);
        else if(!isDepCodeEnable)
            handler_caller.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINT_JOB);
        else if(Print_Device_Status_Level == WSD_Device.DEF_WSD_STATUS_LEVEL_RED)
            handler_caller.sendEmptyMessage(Model_GlobalVariable.DEF_WSD_JOB_ERROR);
        else{

            /* department code */
            mWSDVar.department_code = Model_GlobalVariable.Read_String_spEditor(context,"Department Code",null);

            // A missing saved department code is reported as a failed verification rather than
            // sent to the device.
            if(mWSDVar.department_code == null){
                Model_GlobalVariable.LOG(TAG,"Retrieve Verify DepCode Fail ! ",Model_GlobalVariable.ERROR);
                handler_caller.sendEmptyMessage(Model_GlobalVariable.DEF_WSD_VERIFY_DEPCODE_NG);
            }else{
                Model_GlobalVariable.LOG(TAG,"Start Verify DepCode !",Model_GlobalVariable.INFO);
                // The variable passed on holds only device IP, file type, bypass flag and
                // department code; other fields keep their defaults.
                mWSD_JOB.do_VerifyDepCode(mWSDVar);
            }
        }
    }

    /**
     * Bound to the Looper of the thread that first loads PrintJob, and only MESSAGEBOX_STARTPRINT
     * is acted on.
     */
    @SuppressLint("HandlerLeak")
    private static Handler printHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Model_GlobalVariable.LOG("PrintJob","handleMessage(" + String.valueOf(msg.what) + ")",Model_GlobalVariable.INFO);

            switch (msg.what) {
                case MESSAGEBOX_STARTPRINT:
                    // Reads the static job and variable, so it prints with whatever the latest
                    // StartPrintJob stored.
                    PrintJobWSDJob.do_PrintJob(mWSDVar);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Private what-code used only between StartPrintJob, WSAsyncTask and printHandler.
     */
    private static final int MESSAGEBOX_STARTPRINT = 99;
    /**
     * Raw AsyncTask whose single parameter selects the work; 1 means convert the PDF and then
     * print.
     */
    private static class WSAsyncTask extends AsyncTask {

        String TAG = "==WSAsyncTask==";

        @Override
        protected Object doInBackground(Object... params) {

            Model_GlobalVariable.LOG(TAG,"params[0]" + params[0].toString(),Model_GlobalVariable.INFO);

            // The Object parameter is unboxed from the Integer passed to execute; any value other
            // than 1 returns without printing.
            if((int)params[0] == 1){
                // Passes the folder, target path, DPI and page range chosen in StartPrintJob;
                // printing starts only after this call returns.
                PrintFile.TIS_Make_PDF_Print_File(PrintJobContext,PrintJobFilePath,PrintJobFolder,PrintJobRes,
                        PrintJobPageRangeStart,PrintJobPageRangeEnd);
                printHandler.sendEmptyMessage(MESSAGEBOX_STARTPRINT);
            }
            // Nothing is returned and there is no post-execute step; completion is signalled only
            // by the message posted above.
            return null;
        }
    }

}
