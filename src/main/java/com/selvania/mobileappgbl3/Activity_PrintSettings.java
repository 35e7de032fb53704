/*
 * Runs a print-settings screen that shows a paged preview of the picked file, lets the user set
 * copies, colour mode, page range and department code, and sends the job to the selected printer.
 * Settings are stored values read and written through Model_GlobalVariable's Read_ and Write_
 * helpers; the dialogs write a value and then post a message to handler_wsd_job, which refreshes
 * the matching view. A WSD_JOB talks to the printer and reports back by posting to that same
 * handler. onResume requests printer info, and the reply enables or disables the print button and
 * starts periodic status polling. Pressing the button passes through department-code verification
 * to MESSAGEBOX_PRINT_JOB, which stops polling and starts the job. The static PrintingDialog is
 * non-null only while a job runs; onResume skips reinitialisation and onPause raises the cancel
 * flag while it is set.
 */
package com.selvania.mobileappgbl3;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Activity_TisBase;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.WSD.WSD_Device;
import com.selvania.mobileappgbl3.WSD.WSD_JOB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen state lives partly in view fields assigned by the init methods run from onResume, and
 * partly in static fields shared by every instance of this activity (the preview ratio and the
 * printing dialog).
 */
@SuppressWarnings("unused")
public class Activity_PrintSettings extends Activity_TisBase {

    /**
     * Log tag for the messages written from this activity; it is taken from the runtime class
     * name, so a subclass would log under its own name.
     */
    private final String ACTIVITY_TAG= this.getClass().getSimpleName();

    // Ratio
    private static double ScaledRatio = 1.0;
    /**
     * Created in MESSAGEBOX_PRINT_JOB and set back to null on job finish or job error. Being
     * static, it survives the activity being recreated. Its null test is the "job in progress"
     * flag for onPause and onResume.
     */
    private static ProgressDialog PrintingDialog = null;

    /**
     * Local message codes share handler_wsd_job with Model_GlobalVariable's codes. All of them are
     * case labels in one switch, so a duplicate value would fail to compile.
     */
    private static final int MESSAGEBOX_CHECK_PRINT_STATUS  = 201;  // 20x: status check and dialog results
    /**
     * Posted after the copies dialog stores a new value, so the Copies text is refreshed on the UI
     * thread.
     */
    private static final int MESSAGEBOX_CHANGE_COPIES       = 203;
    /**
     * Posted after the department code dialog stores a code; the handler refreshes the text and
     * may continue printing.
     */
    private static final int MESSAGEBOX_CHANGE_DEPARTMENTCODE = 204;

    // UI相关的变量
    // --- 左侧 drawer 相关 ---
    private DrawerLayout mDrawerLayout;
    // --- preview相关 ---
    List<String> ShowImagePath = new ArrayList<>();
    /**
     * Shows "current/total" for multi-page files; assigned in initPageinfo and also hidden or
     * shown by initPageRange, so initPageinfo must run first.
     */
    private TextView Page;
    /**
     * Holds the stored picked file name; null when none is stored.
     */
    private TextView FileTitle;
    /**
     * Assigned in initCopies and rewritten by MESSAGEBOX_CHANGE_COPIES.
     */
    private TextView Copies;
    /**
     * Error text over the preview, made visible when a page file cannot be found on disk.
     */
    private TextView EmptyMessage;
    /**
     * Assigned only by UpdateDepartmentCode, which runs after the printer reports department codes
     * as enabled.
     */
    private TextView DepartmentCode;
    /**
     * Print button; its enabled state and tint are changed only through DisplayFab.
     */
    private FloatingActionButton fab;
    private ArrayList<String> ArrayList_Str_Resolution;  // Resolution list
    private ArrayList<String> ArrayList_Str_BypassPDF;
    /**
     * Set from the printer info reply and reset to false by init_wsd. It decides whether the code
     * row is shown and whether a rejected code reopens the input dialog.
     */
    private boolean isDepCodeEnable;
    /**
     * True when the print button started the flow and false when the department code row was
     * tapped. After a code is saved, verification and printing continue only if it is true.
     */
    private boolean isClickFab;

    /**
     * Page count from stored "Preview Total Page" (default 1). It is the adapter's item count and
     * the denominator of the page indicator.
     */
    private int TotalPage = 0;
    //--- 定义相关 ---
    private AlertDialog alertDialog;
    /**
     * Builder and dialog for the colour mode chooser only. They are kept in fields so
     * onConfigurationChanged can tell the chooser is open and rebuild it.
     */
    private AlertDialog.Builder alertDialogBuilder;


    // 变量
    private WSD_JOB mWSD_JOB;
    // --- 电源锁相关 ---
    private PowerManager.WakeLock mWakeLock;

    /**
     * Central state machine for the screen. It handles both WSD_JOB results and local UI requests.
     * Created with the no-argument constructor during activity construction, it is bound to the
     * main thread's looper, so every case runs on the UI thread. Messages posted from within a
     * case run after that case returns.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_wsd_job = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage(" + String.valueOf(msg.what) + ")", Model_GlobalVariable.INFO);

            switch(msg.what){
                // Printer info reply to MESSAGEBOX_CHECK_PRINT_STATUS. It stores the printer
                // status, refreshes the device card, sets up the department code row, sets the
                // print button state, then starts periodic polling.
                case Model_GlobalVariable.DEF_WSD_GETPRINTERELEMENT_FINISH:  // printer info received
                    WSD_Device w_print=mWSD_JOB.get_PrinterInfo();
                    // (1)Set device
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found "+w_print.getIP()+" devices !!", Model_GlobalVariable.INFO);
                    // Status is saved before the card is rebuilt, so init_Print_Device_card can
                    // draw the values just received.
                    Model_GlobalVariable.Update_Printer_Status(Activity_PrintSettings.this, w_print);
                    Model_GlobalVariable.init_Print_Device_card(Activity_PrintSettings.this);

                    // 确定Department Code是否开启
                    isDepCodeEnable = w_print.getDepCodeEnable();
                    // The row is only updated when codes are enabled. With codes disabled,
                    // UpdateDepartmentCode is not called here, and the row keeps whatever
                    // visibility it already had.
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Department Code is " + ((isDepCodeEnable) ? "Enable" : "Disable"), Model_GlobalVariable.INFO);
                    if (isDepCodeEnable)
                        UpdateDepartmentCode(isDepCodeEnable);

                    // 确定Print button是否可以按
                    if (Model_GlobalVariable.CanDoPrintJob(Activity_PrintSettings.this))
                        handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM);
                    else
                        handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_DISABLE_ITEM);

                    // To update printer status interval
                    do_UpdatePeriodic();
                    break;
                // Job done: close the progress dialog, tell the user, re-enable the button, mark
                // no job in progress, release keep-screen-on, and restart the polling stopped when
                // the job began.
                case Model_GlobalVariable.DEF_WSD_PRINTJOB_FINISH:  // print job finished
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "DEF_WSD_PRINTJOB_FINISH !", Model_GlobalVariable.INFO);
                    PrintJob.ClosePrintWarningDialog(PrintingDialog);
                    PrintJob.DisplayJobComplete(Activity_PrintSettings.this);

                    handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM);
                    // Clearing the field lets the next onResume run the full init sequence again
                    // and stops onPause from raising the cancel flag.
                    PrintingDialog = null;
                    Model_GlobalVariable.clearKeepScreenOn(Activity_PrintSettings.this);
                    do_UpdatePeriodic();    // to update printer status interval
                    break;
                // Job failed. Cleanup is the same as on success, except an error dialog is shown
                // instead of the completion notice.
                case Model_GlobalVariable.DEF_WSD_JOB_ERROR:  // print job error
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "DEF_WSD_JOB_ERROR !", Model_GlobalVariable.INFO);
                    PrintJob.ClosePrintWarningDialog(PrintingDialog);
                    PrintJob.DisplayPrintErrorDialog(Activity_PrintSettings.this);

                    // As after a finished job, the button is re-enabled and polling restarted.
                    handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM);
                    PrintingDialog = null;
                    Model_GlobalVariable.clearKeepScreenOn(Activity_PrintSettings.this);
                    do_UpdatePeriodic();    // to update printer status interval
                    break;
                // A valid code leads straight to starting the job, through a posted message rather
                // than a direct call.
                case Model_GlobalVariable.DEF_WSD_VERIFY_DEPCODE_OK:  // department code verified
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Verify DepCode OK!", Model_GlobalVariable.INFO);
                    handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINT_JOB);
                    break;
                // A rejected code reopens the input dialog only when codes are enabled. Otherwise
                // nothing happens, and the button stays enabled for another try.
                case Model_GlobalVariable.DEF_WSD_VERIFY_DEPCODE_NG:  // department code rejected
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Verify DepCode NG!", Model_GlobalVariable.INFO);
                    if(isDepCodeEnable)
                        DisplayDepartmentDialog();
                    break;

                //----------------Status check and dialog results (20x)--------------------------------
                case MESSAGEBOX_CHECK_PRINT_STATUS:
                    // The stored IP is null when no device was chosen. It is passed to
                    // do_GetPrinterInfo as is, and the answer comes back as
                    // DEF_WSD_GETPRINTERELEMENT_FINISH.
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "To check Print Device status !", Model_GlobalVariable.INFO);
                    String Print_Device_IP = Model_GlobalVariable.Read_String_spEditor(Activity_PrintSettings.this, "Print Device IP", null);
                    mWSD_JOB.do_GetPrinterInfo(Print_Device_IP);
                    break;
                // Button changes go through messages, so callers such as initFab can post them
                // before the handler's own work finishes.
                case Model_GlobalVariable.MESSAGEBOX_PRINTING_DISABLE_ITEM:  // print button off
                    DisplayFab(fab, false);
                    break;
                case Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM:  // print button on
                    DisplayFab(fab, true);
                    break;
                // Reads the value just written by DisplayCopiesDialog; "1" is shown when nothing
                // is stored.
                case MESSAGEBOX_CHANGE_COPIES:
                    Copies.setText(Model_GlobalVariable.Read_String_spEditor(Activity_PrintSettings.this, "Copies", "1"));
                    break;
                // Refreshes the shown code. If the print button started this dialog, verification
                // is resent with the new code. If the row was tapped, only the text changes.
                case MESSAGEBOX_CHANGE_DEPARTMENTCODE:
                    DepartmentCode.setText(Model_GlobalVariable.Read_String_spEditor(Activity_PrintSettings.this, "Department Code", null));
                    if (isClickFab)
                        PrintJob.Print_Start_VerifyDepCode(Activity_PrintSettings.this, mWSD_JOB, handler_wsd_job, isDepCodeEnable);
                    break;
                // Start order matters. The button is disabled first against a second press, and
                // the dialog is created so PrintingDialog is non-null. Polling is stopped so
                // status requests do not run during the job. The job is started and the screen is
                // kept on. The finish and error cases undo each step.
                case Model_GlobalVariable.MESSAGEBOX_PRINT_JOB:  // start the print job
                    // --- 锁上打印按钮 ---
                    handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_DISABLE_ITEM);

                    // --- 显示打印框 ---
                    PrintingDialog = new ProgressDialog(Activity_PrintSettings.this, R.style.dialog);

                    // --- 停止WSD的Interval ---
                    do_UpdatePeriodic_Stop();

                    // --- 开始打印 ---
                    PrintJob.StartPrintJob(Activity_PrintSettings.this, mWSD_JOB, PrintingDialog, handler_wsd_job);

                    // --- 锁住屏幕 ---
                    Model_GlobalVariable.setKeepScreenOn(Activity_PrintSettings.this);
                    break;
                //----------------------------------------------------------
                default:
                    break;
            }
        }
    };

    // -----------------------------------序列-----------------------------------------------------
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout is set here; views are bound and listeners attached in onResume, so they
        // are redone each time the screen returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printsettings);
    }

    /**
     * Empty override; view lookup happens in the init methods called from onResume.
     */
    @Override
    public void findView() {

    }

    /**
     * Empty override; see onResume for initialisation.
     */
    @Override
    public void initView() {

    }

    // -------------------------------------------------------------------------------------------
    @Override
    public void setActionBar() {
        // Set the title
        setActivityTitle(getResources().getString(R.string.str_printsettings));

        // Let the drawer can pull out
        mDrawerLayout = (DrawerLayout) findViewById(R.id.printsettings_drawer_layout);
    }

    /**
     * Leaving the screen while PrintingDialog is set raises the global cancel flag. Polling is
     * stopped in every case, so no status requests run in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 当打印按钮被按时, PrintingDialog != null
        if (PrintingDialog != null)
            Model_GlobalVariable.g().setJobCancel();

        do_UpdatePeriodic_Stop();
    }

    @Override
    protected void onResume() {
        // Clears any cancel flag left by onPause, then rebuilds the whole screen unless a job is
        // still running.
        super.onResume();

        Model_GlobalVariable.g().clearJobCancel();

        // Skip re-initialising while a print job is in progress
        if(PrintingDialog == null) {
            // Order matters. initScaledRatio fills ScaledRatio before the pager adapter uses it.
            // initViewPager sets TotalPage before initPageinfo shows it. initPageinfo assigns Page
            // before initPageRange touches it. The messages posted by init_wsd and initFab are
            // handled only after onResume returns, when fab and the other fields are set.
            init_listview();
            init_wsd();
            initScaledRatio(Activity_PrintSettings.this);
            Model_GlobalVariable.init_Print_Device_card(Activity_PrintSettings.this);
            initDiscoveryInfo();
            init_qrcode();
            initFab();
            initViewPager();
            initPageinfo();
            initFileTitle();
            initCopies();
            initMode();
            initPageRange();
        }
    }

    /**
     * A rotation changes the screen width, so the ratio and the pager are rebuilt. An open colour
     * mode chooser is closed and reopened under the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        initScaledRatio(Activity_PrintSettings.this);
        initViewPager();
        // Only the colour mode chooser is held in fields. The copies and department code dialogs
        // are not recreated here.
        if(alertDialog != null && alertDialog.isShowing() == true) {
            alertDialog.dismiss();
            alertDialog=null;
            alertDialogBuilder=null;
            DisplayColorModeDialog();
        }
    }

    /**
     * Back finishes this screen. When the QR code flag is 1, MainActivity is also started in a
     * fresh task that clears the existing one. Back is reported as handled; other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret=true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // back to MainActivity
            if(Model_GlobalVariable.Read_Int_spEditor(Activity_PrintSettings.this, "QRCode flg", 0) == 1)
            {
                Intent intent_main = new Intent();
                intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent_main.setClass(Activity_PrintSettings.this, MainActivity.class);
                startActivity(intent_main);
            }
        }
        else {
            // Call super
            ret= super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    // ================================= drawer 部分 ================================
    private void init_listview() {
        // Images
        LinearLayout DrawImageLinearLayout= (LinearLayout) findViewById(R.id.draw_Image_Ly);
        // Stored Documents
        LinearLayout DrawStoredDocumentLinearLayout = (LinearLayout) findViewById(R.id.draw_StoredDocument_Ly);
        // MFP QR coded
        LinearLayout DrawMFPQRCodeLinearLayout = (LinearLayout) findViewById(R.id.draw_MFPQRCode_Ly);
        // Scan
        LinearLayout DrawScanLinearLayout= (LinearLayout) findViewById(R.id.draw_Scan_Ly);
        // Settings
        LinearLayout DrawSettingsLinearLayout= (LinearLayout) findViewById(R.id.draw_Settings_Ly);
        // About
        LinearLayout DrawAboutLayout = (LinearLayout) findViewById(R.id.draw_About_Ly);
        // License MessageBox
        LinearLayout DrawLicenseLayout = (LinearLayout) findViewById(R.id.draw_License_Ly);

        // All drawer rows share listenerControl, which picks the action by view id.
        DrawImageLinearLayout.setOnClickListener(listenerControl);
        DrawStoredDocumentLinearLayout.setOnClickListener(listenerControl);
        DrawMFPQRCodeLinearLayout.setOnClickListener(listenerControl);
        DrawScanLinearLayout.setOnClickListener(listenerControl);
        DrawSettingsLinearLayout.setOnClickListener(listenerControl);
        DrawAboutLayout.setOnClickListener(listenerControl);
        DrawLicenseLayout.setOnClickListener(listenerControl);
    }

    /**
     * One click handler for drawer rows, the discovery row and the setting rows. Every registered
     * view is a LinearLayout, which the cast relies on. The drawer is closed before any action,
     * even for rows that are not in the drawer.
     */
    private View.OnClickListener listenerControl=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            LinearLayout Ly=(LinearLayout)v;
            mDrawerLayout.closeDrawer(Gravity.START);
            switch (Ly.getId()) {
                // Discovery in print mode. If the QR flag is 1 it becomes 2, so init_qrcode prints
                // the QR code when this screen resumes with a device chosen.
                case R.id.Main_DiscoverPrint_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Discover Print !", Model_GlobalVariable.INFO);
                    if(Model_GlobalVariable.Read_Int_spEditor(Activity_PrintSettings.this, "QRCode flg", 0) == 1)
                        Model_GlobalVariable.Write_Int_spEditor(Activity_PrintSettings.this, "QRCode flg", 2);

                    Intent intent_discovery_print=new Intent();
                    intent_discovery_print.setClass(Activity_PrintSettings.this, Activity_Discovery.class);
                    intent_discovery_print.putExtra("BUNDLE_DISCOVERY", Model_GlobalVariable.DEF_WSDJOB_PRINT);
                    startActivity(intent_discovery_print);
                    break;
                // Images and Stored Documents reset the QR flag to 0, which ends the QR flow for
                // the back key and init_qrcode.
                case R.id.draw_Image_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Images !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Write_Int_spEditor(Activity_PrintSettings.this, "QRCode flg", 0);

                    Intent intent_images=new Intent();
                    intent_images.setClass(Activity_PrintSettings.this, Activity_Images.class);
                    startActivity(intent_images);
                    break;
                case R.id.draw_StoredDocument_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Stored Documents !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Write_Int_spEditor(Activity_PrintSettings.this, "QRCode flg", 0);

                    Intent intent_stored_doc=new Intent();
                    intent_stored_doc.setClass(Activity_PrintSettings.this, Activity_StoredDocuments.class);
                    startActivity(intent_stored_doc);
                    break;
                // Resets all print settings to defaults and sets the QR flag to 1. With a device
                // already chosen the QR code is printed at once; otherwise another instance of
                // this settings screen is started.
                case R.id.draw_MFPQRCode_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press MFP QR Code !", Model_GlobalVariable.INFO);
                    // (1)Initial All Setting
                    Model_GlobalVariable.Main_SetDefaultPrintSetting(Activity_PrintSettings.this);
                    // (2)Just make QRCode
                    Model_GlobalVariable.Write_Int_spEditor(Activity_PrintSettings.this, "QRCode flg", 1);

                    if (Model_GlobalVariable.IsSelectPrintDevice(Activity_PrintSettings.this))
                        PrintFile.toPrintQRCode(Activity_PrintSettings.this);
                    else
                    {
                        Intent intent_PrintSettings=new Intent();
                        intent_PrintSettings.setClass(Activity_PrintSettings.this, Activity_PrintSettings.class);
                        startActivity(intent_PrintSettings);
                    }
                    break;
                // Scan settings, Settings and About only open their screens and leave the QR flag
                // unchanged.
                case R.id.draw_Scan_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Scan Settings !", Model_GlobalVariable.INFO);
                    Intent intent_scan_settings=new Intent();
                    intent_scan_settings.setClass(Activity_PrintSettings.this, Activity_ScanSettings.class);
                    startActivity(intent_scan_settings);
                    break;
                case R.id.draw_Settings_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Settings !", Model_GlobalVariable.INFO);
                    Intent intent_settings=new Intent();
                    intent_settings.setClass(Activity_PrintSettings.this, Activity_Settings.class);
                    startActivity(intent_settings);
                    break;
                case R.id.draw_About_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press About !", Model_GlobalVariable.INFO);
                    Intent intent_about=new Intent();
                    intent_about.setClass(Activity_PrintSettings.this, Activity_About.class);
                    startActivity(intent_about);
                    break;
                // License is shown as a dialog over this screen instead of a new activity.
                case R.id.draw_License_Ly:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press License !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.DisplayLicenseDialog(Activity_PrintSettings.this);
                    break;
                // Tapping the row edits the code without printing: isClickFab is cleared so
                // MESSAGEBOX_CHANGE_DEPARTMENTCODE only refreshes the text.
                case R.id.PrintSettings_DepartmentCode_LinearLayout:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press DepartmentCode !", Model_GlobalVariable.INFO);
                    isClickFab = false;
                    DisplayDepartmentDialog();
                    break;

                // The stored value is updated by the dialog, and the text refresh comes back
                // through MESSAGEBOX_CHANGE_COPIES.
                case R.id.PrintSettings_Copies_LinearLayout:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Copies !", Model_GlobalVariable.INFO);
                    DisplayCopiesDialog();
                    break;

                case R.id.PrintSettings_ColorMode_LinearLayout:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Color Mode !", Model_GlobalVariable.INFO);
                    DisplayColorModeDialog();
                    break;

                // Page range is edited on its own screen; initPageRange reads the new start and
                // end on the next onResume.
                case R.id.PrintSettings_PageRange_LinearLayout:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Page Range !", Model_GlobalVariable.INFO);
                    Intent intent_PageRange = new Intent();
                    intent_PageRange.setClass(Activity_PrintSettings.this, Activity_PageRange.class);
                    startActivity(intent_PageRange);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The WSD_JOB is created once and reused across resumes. Both flags are reset until the
     * printer reports again, and a status check is posted; the reply drives the rest of the setup.
     */
    private void init_wsd() {
        if (mWSD_JOB == null)
            mWSD_JOB = new WSD_JOB(Activity_PrintSettings.this, handler_wsd_job);
        isDepCodeEnable=false;
        isClickFab=false;

        // get to patrol printer status
        handler_wsd_job.sendEmptyMessage(MESSAGEBOX_CHECK_PRINT_STATUS);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Waiting WSD JOB", Model_GlobalVariable.INFO);
    }

    /**
     * Discovery row uses the shared listener; its id case is in listenerControl.
     */
    private void initDiscoveryInfo() {
        LinearLayout DiscoverPrintLinearLayout = (LinearLayout) findViewById(R.id.Main_DiscoverPrint_Ly);
        DiscoverPrintLinearLayout.setOnClickListener(listenerControl);
    }

    // ============================== Preview Image ==================================
    private void initFab() {
        // Each press marks the print-button path and starts verification with the current
        // department code setting. The button's first state is set from CanDoPrintJob through
        // posted messages.
        fab= (FloatingActionButton) findViewById(R.id.PrintSettings_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Click fab !", Model_GlobalVariable.INFO);
                isClickFab = true;
                PrintJob.Print_Start_VerifyDepCode(Activity_PrintSettings.this, mWSD_JOB, handler_wsd_job, isDepCodeEnable);

            }
        });

        // 确定Print button是否可以按
        if (Model_GlobalVariable.CanDoPrintJob(Activity_PrintSettings.this))
            handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_ENABLE_ITEM);
        else
            handler_wsd_job.sendEmptyMessage(Model_GlobalVariable.MESSAGEBOX_PRINTING_DISABLE_ITEM);
    }

    /**
     * Enabled state and tint always change together here, so the grey tint matches a disabled
     * button.
     */
    private void DisplayFab(FloatingActionButton param_fab, boolean enable) {
        if (enable) {
            param_fab.setEnabled(true);
            param_fab.setBackgroundTintList(ColorStateList.valueOf(0xFF00ACC1));
        } else {
            param_fab.setEnabled(false);
            param_fab.setBackgroundTintList(ColorStateList.valueOf(0xFF808080));
        }
    }

    /**
     * Stored page index is 0-based and shown 1-based: stored 0 with TotalPage 3 shows "1/3". JPEG
     * files are single images, so the indicator and its background are hidden for them.
     */
    private void initPageinfo(){
        LinearLayout PageBackGround= (LinearLayout) findViewById(R.id.PrintSettings_Page_background_Ly);
        Page = (TextView) findViewById(R.id.PrintSettings_Page_tv);
        EmptyMessage = (TextView) findViewById(R.id.PrintSettings_ErrorMessage_tv);

        int page=Model_GlobalVariable.Read_Int_spEditor(Activity_PrintSettings.this, "preview select page",0);
        setPageinfo(page+1,TotalPage);

        int file_type=Model_GlobalVariable.Read_Int_spEditor(Activity_PrintSettings.this, "ImageType", Model_GlobalVariable.g().JPEG);
        if(file_type== Model_GlobalVariable.g().JPEG){
            PageBackGround.setVisibility(View.GONE);
            Page.setVisibility(View.GONE);
        }
        else{
            PageBackGround.setVisibility(View.VISIBLE);
            Page.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the stored file name, or nothing when no name is stored.
     */
    private void initFileTitle(){
        FileTitle = (TextView) findViewById(R.id.PrintSettings_FileTitle_tv);
        String Filename= Model_GlobalVariable.Read_String_spEditor(Activity_PrintSettings.this, "pickedFilename", null);
        FileTitle.setText(Filename);
    }

    /**
     * Binds the code text, attaches the row listener, then styles the row like the other setting
     * rows by CanDoPrintJob. The status argument decides whether the row is shown at all.
     */
    private void UpdateDepartmentCode(boolean status){
        LinearLayout DepartmentCodeLinearLayout = (LinearLayout) findViewById(R.id.PrintSettings_DepartmentCode_LinearLayout);
        DepartmentCode = (TextView) findViewById(R.id.PrintSettings_DepartmentCode_Value_tv);
        String DepartmentCodeValue=Model_GlobalVariable.Read_String_spEditor(Activity_PrintSettings.this, "Department Code", null);
        DepartmentCode.setText(DepartmentCodeValue);

        TextView DepartmentCodeTitle = (TextView) findViewById(R.id.PrintSettings_DepartmentCode_tv);
        DepartmentCodeLinearLayout.setOnClickListener(listenerControl);
        // setEnabled(false) stops row clicks from reaching listenerControl, and the greyed colours
        // and hidden value show it.
        if(Model_GlobalVariable.CanDoPrintJob(Activity_PrintSettings.this)){
            DepartmentCodeLinearLayout.setEnabled(true);
            DepartmentCodeLinearLayout.setBackgroundColor(getResources().getColor(R.color.white));
            DepartmentCode.setVisibility(View.VISIBLE);
            DepartmentCodeTitle.setTextColor(getResources().getColor(R.color.black));
        }
        else{
            DepartmentCodeLinearLayout.setEnabled(false);
            DepartmentCodeLinearLayout.setBackgroundColor(getResources().getColor(R.color.NoSelectBackground));
            DepartmentCode.setVisibility(View.INVISIBLE);
            DepartmentCodeTitle.setTextColor(getResources().getColor(R.color.NoSelectTextColor));
        }

        if(status)
        {
            DepartmentCodeLinearLayout.setVisibility(View.VISIBLE);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "update_DepCode_status(true) !", Model_GlobalVariable.INFO);
        }
        else
        {
            DepartmentCodeLinearLayout.setVisibility(View.GONE);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "update_DepCode_status(false) !", Model_GlobalVariable.INFO);
        }
    }

    /**
     * Same pattern as the other setting rows. The listener is attached in every case, but it fires
     * only when CanDoPrintJob enables the row.
     */
    private void initCopies(){
        LinearLayout CopiesLinearLayout = (LinearLayout) findViewById(R.id.PrintSettings_Copies_LinearLayout);
        Copies = (TextView) findViewById(R.id.PrintSettings_Copies_Value_tv);
        TextView CopiesTitle = (TextView) findViewById(R.id.PrintSettings_Copies_tv);
        CopiesLinearLayout.setOnClickListener(listenerControl);
        if(Model_GlobalVariable.CanDoPrintJob(Activity_PrintSettings.this)){
            CopiesLinearLayout.setEnabled(true);
            CopiesLinearLayout.setBackgroundColor(getResources().getColor(R.color.white));
            Copies.setVisibility(View.VISIBLE);
            CopiesTitle.setTextColor(getResources().getColor(R.color.black));
        }
        else{
            CopiesLinearLayout.setEnabled(false);
            CopiesLinearLayout.setBackgroundColor(getResources().getColor(R.color.NoSelectBackground));
            Copies.setVisibility(View.INVISIBLE);
            CopiesTitle.setTextColor(getResources().getColor(R.color.NoSelectTextColor));
        }
    }
    
    /**
     * Colour mode value text is not set here; only the row's enabled look follows CanDoPrintJob.
     */
    private void initMode(){
        LinearLayout ColorModeLinearLayout = (LinearLayout) findViewById(R.id.PrintSettings_ColorMode_LinearLayout);
        TextView ColorMode = (TextView) findViewById(R.id.PrintSettings_ColorMode_Item_tv);
        TextView ColorModeTitle = (TextView) findViewById(R.id.PrintSettings_ColorMode_tv);
        ColorModeLinearLayout.setOnClickListener(listenerControl);
        if(Model_GlobalVariable.CanDoPrintJob(Activity_PrintSettings.this)){
            ColorModeLinearLayout.setEnabled(true);
            ColorModeLinearLayout.setBackgroundColor(getResources().getColor(R.color.white));
            ColorMode.setVisibility(View.VISIBLE);
            ColorModeTitle.setTextColor(getResources().getColor(R.color.black));
        }
        else{
            ColorModeLinearLayout.setEnabled(false);
            ColorModeLinearLayout.setBackgroundColor(getResources().getColor(R.color.NoSelectBackground));
            ColorMode.setVisibility(View.INVISIBLE);
            ColorModeTitle.setTextColor(getResources().getColor(R.color.NoSelectTextColor));
        }
    }
    
    /**
     * Shows the stored range with "1" as default for each end: nothing stored gives "1 - 1". The
     * row and the page indicator are hidden for JPEG, which has no pages to choose.
     */
    private void initPageRange(){
        TextView PageRange = (TextView) findViewById(R.id.PrintSettings_PageRange_Item_tv);
        LinearLayout PageRangeLinearLayout = (LinearLayout) findViewById(R.id.PrintSettings_PageRange_LinearLayout);
        TextView PageRangeTitle = (TextView) findViewById(R.id.PrintSettings_PageRange_tv);
        PageRangeLinearLayout.setOnClickListener(listenerControl);
        String Start= Model_GlobalVariable.Read_String_spEditor(Activity_PrintSettings.this, "start", "1");
        String End= Model_GlobalVariable.Read_String_spEditor(Activity_PrintSettings.this, "end", "1");
        PageRange.setText(Start + " - " + End);

        int file_type=Model_GlobalVariable.Read_Int_spEditor(Activity_PrintSettings.this, "ImageType", Model_GlobalVariable.g().JPEG);
        if(file_type== Model_GlobalVariable.g().JPEG){
            PageRangeLinearLayout.setVisibility(View.GONE);
            Page.setVisibility(View.GONE);
        }
        else{
            PageRangeLinearLayout.setVisibility(View.VISIBLE);
            Page.setVisibility(View.VISIBLE);
        }

        if(Model_GlobalVariable.CanDoPrintJob(Activity_PrintSettings.this)){
            PageRangeLinearLayout.setEnabled(true);
            PageRangeLinearLayout.setBackgroundColor(getResources().getColor(R.color.white));
            PageRange.setVisibility(View.VISIBLE);
            PageRangeTitle.setTextColor(getResources().getColor(R.color.black));
        }
        else{
            PageRangeLinearLayout.setEnabled(false);
            PageRangeLinearLayout.setBackgroundColor(getResources().getColor(R.color.NoSelectBackground));
            PageRange.setVisibility(View.INVISIBLE);
            PageRangeTitle.setTextColor(getResources().getColor(R.color.NoSelectTextColor));
        }
    }

    /**
     * A new adapter is set each time, so pages reflect the current TotalPage, image list and
     * ScaledRatio. The stored page is restored, and each later page change is written back.
     */
    private void initViewPager(){
        TotalPage = Model_GlobalVariable.Read_Int_spEditor(Activity_PrintSettings.this, "Preview Total Page", 1);
        ShowImagePath = Model_GlobalVariable.GetShowImagePath(Activity_PrintSettings.this);
        ViewPager mViewPager;
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new TouchImageAdapter(Activity_PrintSettings.this));
        int page=Model_GlobalVariable.Read_Int_spEditor(Activity_PrintSettings.this, "preview select page",0);
        mViewPager.setCurrentItem(page);
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    /**
     * Takes a 1-based page number; callers add 1 to the pager position.
     */
    private void setPageinfo(int page, int totalpage){
        Page.setText(String.valueOf(page)+"/"+String.valueOf(totalpage));
    }

    /**
     * Only page selection matters: the new position is stored so a later rebuild and the preview
     * screen start on it, and the indicator is updated.
     */
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "onPageSelected: " + String.valueOf(position), Model_GlobalVariable.INFO);
            Model_GlobalVariable.Write_Int_spEditor(Activity_PrintSettings.this, "preview select page",position);
            setPageinfo(position+1,TotalPage);
        }
    }

    /**
     * Builds preview pages on demand. getCount returns TotalPage, so ShowImagePath must hold at
     * least TotalPage paths, or get(position) throws.
     */
    private class TouchImageAdapter extends PagerAdapter {
        Context mContext; //現在的內容, 上下文
        LayoutInflater mLayoutInflater;  // 图片转换器

        public TouchImageAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return TotalPage;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is the page view itself, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view the pager no longer keeps near the current position.
            container.removeView((View) object);
        }

        /**
         * Missing file gives a grey placeholder and the empty message. Otherwise the file is
         * decoded by type, rotated by its EXIF orientation and added with a click that opens the
         * full preview.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {  // 对 picture 操作的地方

            // Inflate Xml
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.pager_item_imageView);

            // 避免開檔時row bitmap過大
            String ImagePath = ShowImagePath.get(position);
            File imageFile = new File(ImagePath);
            Bitmap bitmap = null;

            // The message is reset for each page built, so it reflects the last page the pager
            // instantiated.
            EmptyMessage.setVisibility(View.GONE);

            // 如果檔案不存在
            if(!imageFile.exists()){
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Can't find file: " + ImagePath, Model_GlobalVariable.ERROR);

                // Placeholder keeps a fixed page shape scaled like real pages: ScaledRatio 0.5
                // gives a 550 x 750 bitmap.
                int bitmapWidth = (int)(1100.0 * ScaledRatio);
                int bitmapHeight = (int)(1500.0 * ScaledRatio);
                bitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(getResources().getColor(R.color.NoSelectBackground));
                imageView.setImageBitmap(bitmap);
                container.addView(itemView,bitmap.getWidth(),bitmap.getHeight());

                // -----DisplayDialog
                EmptyMessage.setVisibility(View.VISIBLE);
            }
            else{
                int FileType = Model_GlobalVariable.Read_Int_spEditor(Activity_PrintSettings.this, "ImageType", Model_GlobalVariable.g().JPEG);

                // JPEG files are sized by their own bounds; other types are scaled by the static
                // ScaledRatio.
                if(FileType == Model_GlobalVariable.g().JPEG)
                    bitmap = JPEG_makeScaledImage(Activity_PrintSettings.this, ImagePath);
                else
                    bitmap = PDF_makeScaledImage(ImagePath);
                // If decode bitmap image file error
                if(bitmap == null){
                    // No view is added to the container for this page when decoding gives null.
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Decode bitmapImage File Error", Model_GlobalVariable.ERROR);
                    itemView = null;
                }else {
                    // Degree stays 0 when the tag is missing, unreadable or any value other than
                    // the three rotations.
                    int degree = 0;
                    ExifInterface exif = null;

                    try {
                        exif = new ExifInterface(ImagePath);
                        if (exif != null) {
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                            if (orientation != -1) {
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        degree = 90;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        degree = 180;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        degree = 270;
                                        break;
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
                    }

                    // Rotation makes a new bitmap: a 600 x 800 image with a 90 degree tag becomes
                    // 800 x 600. Degree 0 keeps the size.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    // Below 50 pixels on either side, FIT_CENTER scales the image up to fill the
                    // view. Otherwise CENTER_INSIDE only shrinks an image that is too large.
                    if (bitmap.getWidth() < 50 || bitmap.getHeight() < 50) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                    imageView.setImageBitmap(bitmap);
                    // Page view is added with the bitmap's size as its layout width and height.
                    container.addView(itemView, bitmap.getWidth(), bitmap.getHeight());

                    //add listener
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent_PrintSettings = new Intent();
                            intent_PrintSettings.setClass(Activity_PrintSettings.this, Activity_Print_Preview.class);
                            startActivity(intent_PrintSettings);
                        }
                    });
                }
            }
            return itemView;
        }
    }

    // ============================ Action 部分 =====================================================
    private void DisplayDepartmentDialog() {
        // Digits only, at most 5. OK is enabled only when the text is exactly 5 characters. OK
        // stores the code and posts MESSAGEBOX_CHANGE_DEPARTMENTCODE. Cancel drops the
        // keep-screen-on flag and leaves the stored code as it was.
        View promptsView = LayoutInflater.from(this).inflate(R.layout.messagebox_input, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.setting_value);
        // Stored code pre-fills the field; a null code leaves it empty.
        final String DepartmentCode=Model_GlobalVariable.Read_String_spEditor(this, "Department Code",null);
        userInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // LengthFilter caps typing and pasting at 5 characters, so the exact-length check below
        // can only match a full code.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(5);
        userInput.setFilters(FilterArray);
        userInput.setText(DepartmentCode);

        alertDialogBuilder.setTitle(getResources().getString(R.string.str_department_code))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Text is stored as typed. The length check guarantees 5 digits when this
                        // button is enabled.
                        Model_GlobalVariable.Write_String_spEditor(Activity_PrintSettings.this
                                , "Department Code"
                                , userInput.getText().toString());
                        handler_wsd_job.sendEmptyMessage(MESSAGEBOX_CHANGE_DEPARTMENTCODE);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling also undoes any keep-screen-on set earlier, for
                                // example by a print attempt.
                                Model_GlobalVariable.clearKeepScreenOn(Activity_PrintSettings.this);
                                dialog.cancel();
                            }
                        });
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Sets the first OK state from the stored code, because the watcher is added after setText
        // and does not see the pre-filled text. Stored "123" leaves OK disabled until two more
        // digits are typed.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                if(DepartmentCode != null){
                    if(DepartmentCode.length() == 5){
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                    else{
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.gray));
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
                else{
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.gray));
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // Asks for the keyboard to open with the dialog, so the number can be typed at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();

        // Runs on each edit and keeps OK in step with the length rule, such as disabling it again
        // when a digit is deleted from a full code.
        userInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "afterTextChanged : length " + s.length(), Model_GlobalVariable.INFO);
                // OK is only allowed with a full 5-digit code
                if(s.toString().length() == 5){
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                }
                else{
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.gray));
                }
            }
        });
    }

    /**
     * Digits only, at most 3, so the value can be up to 999. OK parses it: "12" stores 12, "0" or
     * "000" become 1, and empty text throws and also stores 1. The value is saved as a string,
     * then MESSAGEBOX_CHANGE_COPIES refreshes the screen.
     */
    private void DisplayCopiesDialog() {
        View promptsView = (LayoutInflater.from(this).inflate(R.layout.messagebox_input, null));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.setting_value);
        // Pre-fills with the stored copies or "1".
        final String Copies=Model_GlobalVariable.Read_String_spEditor(Activity_PrintSettings.this, "Copies", "1");
        userInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(3);
        userInput.setFilters(FilterArray);
        userInput.setText(Copies);

        alertDialogBuilder.setTitle(getResources().getString(R.string.str_copies))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int CopiesValue=1;
                        try{
                            CopiesValue=Integer.parseInt(userInput.getText().toString());
                            if(CopiesValue==0)
                                CopiesValue=1;
                            Model_GlobalVariable.LOG("DisplayCopiesDialog", "CopiesValue = " + String.valueOf(CopiesValue), Model_GlobalVariable.INFO);
                        }
                        catch (Exception e){
                            CopiesValue=1;
                            e.printStackTrace();
                            Model_GlobalVariable.LOG("DisplayCopiesDialog", "e.printStackTrace() = " + e.toString(), Model_GlobalVariable.ERROR);
                        }

                        Model_GlobalVariable.Write_String_spEditor(Activity_PrintSettings.this
                                , "Copies"
                                , String.valueOf(CopiesValue));
                        handler_wsd_job.sendEmptyMessage(MESSAGEBOX_CHANGE_COPIES);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel)
                        , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                        });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Both buttons are coloured on show; unlike the code dialog, OK is never disabled because
        // any input is turned into a valid count.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Offers a single grayscale item, preselected. Choosing it only closes the chooser, and no
     * setting is written. The builder and dialog go into the fields checked by
     * onConfigurationChanged.
     */
    private void DisplayColorModeDialog() {
        List<String> colorModeItems = new ArrayList<>();
        colorModeItems.add(getResources().getString(R.string.str_grayscale));

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.str_colormode))
                .setSingleChoiceItems(colorModeItems.toArray(new String[colorModeItems.size()]), 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * QR flag values used here: 0 no QR flow, 1 QR flow active, 2 returned from discovery during
     * the flow. Seeing 2 prints the QR code if a device is now chosen, then sets the flag back to
     * 1 in both cases.
     */
    private void init_qrcode(){
        int qr_value = Model_GlobalVariable.Read_Int_spEditor(Activity_PrintSettings.this, "QRCode flg", 0);
        if(qr_value == 2)
        {
            if(Model_GlobalVariable.IsSelectPrintDevice(Activity_PrintSettings.this))
                PrintFile.toPrintQRCode(Activity_PrintSettings.this);

            // reset the QR code flag
            Model_GlobalVariable.Write_Int_spEditor(Activity_PrintSettings.this, "QRCode flg", 1);
        }
    }

    /**
     * Sets the static ScaledRatio to the smaller of width-fit and height-fit for the reference
     * paper size at the preview resolution. Paper pixels are millimetres / 25.4 x resolution. The
     * preview height is the layout's declared height in pixels. PDF page images and the
     * missing-file placeholder are scaled by this ratio.
     */
    private void initScaledRatio(Context context) {
        String TAG = "initScaledRatio";
        Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);

        // Get dp value of phone
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Set to Preview height limit
        LinearLayout PrintSettingsPreviewLinearLayout = (LinearLayout) findViewById(R.id.PrintSettings_Preview_Ly);
        // Pixels are turned into dp so they can be compared with the screen width in dp.
        float PrintSettingsPreviewHeight_dp=PrintSettingsPreviewLinearLayout.getLayoutParams().height/dm.density;

        // Set to Preview width limit
        float ScreenWidth_dp= dm.widthPixels/dm.density;

        // Paper size 20 at 98 dpi
        double oriWidth = (PrintFile.PaperSizeList.get(20).PaperSizeWidth / 25.4) * Model_GlobalVariable.g().DEF_PDF_PREVIEW_RESOLUTION;
        double oriHeight = (PrintFile.PaperSizeList.get(20).PaperSizeHeight / 25.4) * Model_GlobalVariable.g().DEF_PDF_PREVIEW_RESOLUTION;
        // Both dp conversions divide by density, so the width ratio equals widthPixels / oriWidth.
        // With a 1080-pixel screen and an 800-pixel page the width ratio is 1.35.
        double newWidth = oriWidth;
        double newHeight = oriHeight;

        Model_GlobalVariable.LOG(TAG, "PrintSettingsPreviewHeight_dp = " + String.valueOf(PrintSettingsPreviewHeight_dp), Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG, "ScreenWidth_dp = " + String.valueOf(ScreenWidth_dp), Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG, "oriWidth = " + String.valueOf(oriWidth), Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG, "oriHeight = " + String.valueOf(oriHeight), Model_GlobalVariable.INFO);

        Model_GlobalVariable.LOG(TAG, "oriWidth_dp = " + String.valueOf(oriWidth / dm.density), Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(TAG, "oriHeight_dp = " + String.valueOf(oriHeight / dm.density), Model_GlobalVariable.INFO);

        double ScaledRatio_Width_Temp = ScreenWidth_dp / (newWidth / dm.density);
        double ScaledRatio_Height_Temp = PrintSettingsPreviewHeight_dp / (newHeight / dm.density);
        // Smaller ratio wins so the page fits both ways. Width 1.35 and height 1.0 give 1.0.
        if (ScaledRatio_Width_Temp > ScaledRatio_Height_Temp)
            ScaledRatio = ScaledRatio_Height_Temp;
        else
            ScaledRatio = ScaledRatio_Width_Temp;
        Model_GlobalVariable.LOG(TAG, "ScaledRatio = " + String.valueOf(ScaledRatio), Model_GlobalVariable.INFO);

        Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);
    }

    /**
     * Checks the path and file, reads the image's bounds without pixels, and finds the smallest
     * integer divisor that fits the preview width and height in dp. It decodes with that sample
     * size, then resizes to the exact divided size. Returns null when the path is empty or the
     * file is missing. The local ScaledRatio here hides the static field.
     */
    private Bitmap JPEG_makeScaledImage(Context context, String imageFilePath) {
        String TAG = "JPEG_makeScaledImage";
        Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);

        Bitmap bitmap = null;
        int NoPass = 0;
        // A do-while(false) lets each failed check break out with NoPass = 1, and the code after
        // the loop then skips decoding.
        do {
            // to check if imageFilePath null?
            if (imageFilePath.equals("") || (imageFilePath == null)) {
                Model_GlobalVariable.LOG(TAG, "No valid ImageFilePath", Model_GlobalVariable.ERROR);
                NoPass = 1;
                break;
            }

            // to check if imageFile is exist?
            File imageFile = new File(imageFilePath);
            if (!imageFile.exists()) {
                Model_GlobalVariable.LOG(TAG, "No valid ImageFile", Model_GlobalVariable.ERROR);
                NoPass = 1;
                break;
            }
        }while(false);

        // Limits are computed the same way as in initScaledRatio, but for this one image.
        if (NoPass != 1) {
            // Get dp value of phone
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // Set to Preview height limit
            LinearLayout PrintSettingsPreviewLinearLayout = (LinearLayout) findViewById(R.id.PrintSettings_Preview_Ly);
            float PrintSettingsPreviewHeight_dp=PrintSettingsPreviewLinearLayout.getLayoutParams().height/dm.density;

            // Set to Preview width limit
            float ScreenWidth_dp= dm.widthPixels/dm.density;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so
            // large photos can be measured cheaply.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath,opts);
            int oriWidth = opts.outWidth;
            int oriHeight = opts.outHeight;
            int newWidth = oriWidth;
            int newHeight = oriHeight;
            int ScaledRatio = 1;

            Model_GlobalVariable.LOG(TAG, "PrintSettingsPreviewHeight_dp = " + String.valueOf(PrintSettingsPreviewHeight_dp), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(TAG, "ScreenWidth_dp = " + String.valueOf(ScreenWidth_dp), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(TAG, "oriWidth = " + String.valueOf(oriWidth), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(TAG, "oriHeight = " + String.valueOf(oriHeight), Model_GlobalVariable.INFO);

            Model_GlobalVariable.LOG(TAG, "oriWidth_dp = " + String.valueOf(oriWidth / dm.density), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(TAG, "oriHeight_dp = " + String.valueOf(oriHeight / dm.density), Model_GlobalVariable.INFO);

            // Shrink by integer steps until the image fits the preview area
            while ((newWidth / dm.density > ScreenWidth_dp) || (newHeight / dm.density > PrintSettingsPreviewHeight_dp)) {
                ScaledRatio++;

                newWidth = oriWidth / ScaledRatio;
                newHeight = oriHeight / ScaledRatio;
                Model_GlobalVariable.LOG(TAG, "newWidth = " + String.valueOf(newWidth), Model_GlobalVariable.INFO);
                Model_GlobalVariable.LOG(TAG, "newHeight = " + String.valueOf(newHeight), Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG(TAG, "newWidth_dp = " + String.valueOf(newWidth / dm.density), Model_GlobalVariable.INFO);
                Model_GlobalVariable.LOG(TAG, "newHeight_dp = " + String.valueOf(newHeight / dm.density), Model_GlobalVariable.INFO);
            }
            // The image is decoded here, subsampled by the divisor chosen from the bounds-only decode
            // above, then scaled to the exact size.
            opts.inJustDecodeBounds = false;
            // The decoder applies inSampleSize as a power of two, rounding other values down. With
            // a divisor of 3 it decodes at half size, and the exact resize below then brings the
            // image to one third.
            opts.inSampleSize = ScaledRatio;
            Bitmap bitmapImage = BitmapFactory.decodeFile(imageFilePath, opts);
            // Divisor 1 means the image already fits, so the decoded bitmap is used unchanged.
            if (ScaledRatio == 1)
                bitmap = bitmapImage;
            else
                bitmap = Bitmap.createScaledBitmap(bitmapImage, newWidth, newHeight, true);

            Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);
        }

        return bitmap;
    }
    /* In pdf format file, the height and width that can be obtained are original*/
    // Bitmap.createScaledBitmap 將縮放問題交給手機處理
    private Bitmap PDF_makeScaledImage(String imageFilePath) {
        // Checks the path and file like the JPEG path, then decodes the page image at full size
        // and multiplies both sides by the static ScaledRatio. A ratio of 0.5 turns 1240 x 1754
        // into 620 x 877, with the int cast dropping fractions.
        String TAG = "PDF_makeScaledImage";
        Bitmap bitmap = null;
        int NoPass = 0;
        Model_GlobalVariable.LOG(TAG, "IN", Model_GlobalVariable.INFO);

        // Same early-exit check block as JPEG_makeScaledImage: any failed check leaves the result
        // null.
        do {
            // to check if imageFilePath null?
            if (imageFilePath.equals("") || (imageFilePath == null)) {
                Model_GlobalVariable.LOG(TAG, "No valid ImageFilePath", Model_GlobalVariable.ERROR);
                NoPass = 1;
                break;
            }

            // to check if imageFile is exist?
            File imageFile = new File(imageFilePath);
            if (!imageFile.exists()) {
                Model_GlobalVariable.LOG(TAG, "No valid ImageFile", Model_GlobalVariable.ERROR);
                NoPass = 1;
                break;
            }
        }while(false);

        if (NoPass != 1) {

            // No sample size is used here, so the whole page image is decoded before scaling.
            Bitmap bitmapImage = BitmapFactory.decodeFile(imageFilePath);
            // A page file that cannot be decoded gives null, which the caller handles.
            if (ScaledRatio == 1 || bitmapImage == null)
                bitmap = bitmapImage;
            else
                bitmap = Bitmap.createScaledBitmap(bitmapImage
                        , (int) (bitmapImage.getWidth() * ScaledRatio)
                        , (int) (bitmapImage.getHeight() * ScaledRatio)
                        , true);
            Model_GlobalVariable.LOG(TAG, "OUT", Model_GlobalVariable.INFO);
        }

        return bitmap;
    }

    // ================================= 定时更新工作 ===================================================
    private void do_UpdatePeriodic() {
        // Restarts periodic status updates for the stored printer IP. It runs after printer info
        // arrives and after a job finishes or fails. The WSD_JOB is created if needed. A null IP
        // is only logged, and no polling starts.
        if (mWSD_JOB == null)	// 不管如何都要启用
            mWSD_JOB = new WSD_JOB(Activity_PrintSettings.this, handler_wsd_job);

        String Print_Device_IP = Model_GlobalVariable.Read_String_spEditor(Activity_PrintSettings.this, "Print Device IP", null);
        if (Print_Device_IP == null)
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "The target IP is null !", Model_GlobalVariable.INFO);
        else	// 进行定时的更新处理
            mWSD_JOB.do_UpdatePrintRunning_start(Print_Device_IP);
    }

    /**
     * Called from onPause and before a job starts. A missing WSD_JOB is only logged, so calling
     * this before init_wsd is harmless.
     */
    private void do_UpdatePeriodic_Stop() {
        if (mWSD_JOB == null)
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_UpdatePeriodic_Stop by null target", Model_GlobalVariable.ERROR);
        else
            mWSD_JOB.do_UpdatePrintRunning_stop();
    }
}
