/*
 * Runs the scan-settings screen for a network scanner, from picking options to starting a scan and
 * handing its pages to the result screen. onCreate fills the file-type, color-mode and resolution
 * label lists and restores the saved choices into mWSDVar, which holds each choice as an index
 * into its list. onResume asks WSD_JOB for scanner info at the saved IP. The reply in
 * handler_wsd_job locks or unlocks the controls and starts periodic status polling. Pressing scan
 * checks storage permission, verifies the department code if the scanner needs one, saves the
 * settings, empties the temp folder, and starts the job with polling stopped. On finish, PDF
 * results are turned into page images on a worker thread, and handler_scan_setting_job stores the
 * image paths and opens Activity_ScanCompletion.
 */
package com.selvania.mobileappgbl3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Activity_TisBase;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.WSD.WSD_Device;
import com.selvania.mobileappgbl3.WSD.WSD_JOB;
import com.selvania.mobileappgbl3.WSD.WSD_Variable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Doubles as the drawer menu host: the drawer rows and the settings rows share one click listener,
 * listenerControl.
 */
public class Activity_ScanSettings extends Activity_TisBase{

    private final String ACTIVITY_TAG = this.getClass().getSimpleName();

    /**
     * Static, so it is shared by every instance of this activity; it is only assigned and started
     * in do_ConvertPDF2JPG and holds the most recent conversion worker.
     */
    private static  Thread thread_ConvertPDF2JPG;

    private Context mContext;
    private DrawerLayout mDrawerLayout;
    /**
     * Carries the user's choices and the target IP into WSD_JOB; scan_filetype, scan_colormode and
     * scan_res are positions in the three label lists below, so each must stay within its list's
     * size.
     */
    private WSD_Variable mWSDVar;
    /**
     * Created on first use by whichever of init_wsd, do_UpdatePeriodic, start_VerifyDepCode or
     * start_ScanJob runs first; every reply it sends arrives in handler_wsd_job.
     */
    private WSD_JOB mWSD_JOB;
    /**
     * The order of entries matters: the index the user picks is the value stored in mWSDVar and in
     * shared preferences, so reordering these lists changes what saved settings mean.
     */
    private ArrayList<String> ArrayList_Str_FileType;
    private ArrayList<String> ArrayList_Str_ColorMode;
    private ArrayList<String> ArrayList_Str_Resolution;
    /**
     * Refreshed from the "Scan Device IP" preference by init_wsd and do_UpdatePeriodic; stays null
     * when no scanner has been chosen, in which case no scanner request is sent.
     */
    private String Scan_Device_IP;
    /**
     * Non-null only between start_ScanJobDialog and dismiss_ScanJobDialog, which is how onPause
     * tells that a scan job is running.
     */
    private ProgressDialog mProgressDialog;
    /**
     * False until a scanner-info reply reports the department code as enabled; start_VerifyDepCode
     * uses it to decide whether a verify request goes before the scan.
     */
    private boolean isDepCodeEnable;
    /**
     * Written by the conversion worker thread and read on the main thread in
     * handler_scan_setting_job; null until the first PDF conversion in this activity finishes its
     * page loop.
     */
    private List<String> mListImgConverted;

    /**
     * Any id other than 255 makes To_Get_Permissions check the storage permission, so this value
     * makes the scan button require it.
     */
    private final int DEF_SCAN_START          = 1;
    /**
     * Message code for handler_scan_setting_job; it is a separate handler, so this code cannot be
     * confused with the WSD codes handled by handler_wsd_job.
     */
    private final int DEF_SCAN_SETTING_JOB_PDF2JPG_FINISH = 0;

    /**
     * Page sizes in pixels used when rendering scanned PDF pages to images, roughly A4 at each
     * dpi: 210 mm is about 8.27 in, and 8.27 × 200 is about 1654.
     */
    private final int DEF_SCAN_200DPI_A4_WIDTH = 1656;
    private final int DEF_SCAN_200DPI_A4_HEIGHT = 2336;

    private final int DEF_SCAN_300DPI_A4_WIDTH = 2480;
    private final int DEF_SCAN_300DPI_A4_HEIGHT = 3512;

    private final int DEF_SCAN_400DPI_A4_WIDTH = 3304;
    private final int DEF_SCAN_400DPI_A4_HEIGHT = 4680;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Keep this order: setContentView must come before init_data, because init_data restores
        // saved settings into the label views it finds by id, and init_screen then locks the
        // controls until the scanner answers.
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_scan_settings);
        init_data();
        init_screen();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Undoes the setJobCancel that onPause calls when a progress dialog was open, so a later
        // job is not treated as already cancelled.
        Model_GlobalVariable.g().clearJobCancel();
        // The drawer row listeners are attached again on every resume.
        init_listview();
        // Sends the scanner-info request. Its reply in handler_wsd_job decides whether the locked
        // controls from init_screen are released, and it also restarts polling.
        init_wsd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onPause() !", Model_GlobalVariable.INFO);

        // A live progress dialog means a scan or conversion is under way, so leaving the screen
        // flags the job as cancelled.
        if(mProgressDialog != null)
        {
            Model_GlobalVariable.g().setJobCancel();
        }
        // Periodic status polling stops while paused. On resume, init_wsd requests scanner info,
        // and the reply (DEF_WSD_GETSCANNERELEMENT_FINISH) restarts polling.
        do_UpdatePeriodic_Stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onConfigurationChanged() !", Model_GlobalVariable.INFO);
    }

    @Override
    public void findView() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void setActionBar() {
        setActivityTitle(mContext.getResources().getString(R.string.str_scansetting_title));
    }

    private void init_data()
    {
        // init_data is called only from onCreate, so each list gets its entries exactly once per
        // activity instance even though add is not guarded.
        if(ArrayList_Str_FileType == null)
        {
            ArrayList_Str_FileType = new ArrayList<>();
        }
        ArrayList_Str_FileType.add(mContext.getResources().getString(R.string.str_scansetting_val_jpg));
        ArrayList_Str_FileType.add(mContext.getResources().getString(R.string.str_scansetting_val_pdf));

        if(ArrayList_Str_ColorMode == null)
        {
            ArrayList_Str_ColorMode = new ArrayList<>();
        }
        ArrayList_Str_ColorMode.add(mContext.getResources().getString(R.string.str_scansetting_val_color));
        ArrayList_Str_ColorMode.add(mContext.getResources().getString(R.string.str_scansetting_val_grayscale));
        ArrayList_Str_ColorMode.add(mContext.getResources().getString(R.string.str_scansetting_val_bw));

        if(ArrayList_Str_Resolution == null)
        {
            ArrayList_Str_Resolution = new ArrayList<>();
        }
        ArrayList_Str_Resolution.add(mContext.getResources().getString(R.string.str_scansetting_val_200));
        ArrayList_Str_Resolution.add(mContext.getResources().getString(R.string.str_scansetting_val_300));
        ArrayList_Str_Resolution.add(mContext.getResources().getString(R.string.str_scansetting_val_400));

        // The lists must be filled before do_RestoreLatestScanSetting runs, because it looks up
        // each label by its saved index.
        if(mWSDVar == null)
        {
            mWSDVar = new WSD_Variable();
        }
        do_RestoreLatestScanSetting();
        // Department code is treated as disabled until a scanner-info reply says otherwise.
        isDepCodeEnable = false;
    }

    private void init_screen()
    {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.scansettings_drawer_layout);
        LinearLayout DiscoverScanLinearLayout = (LinearLayout) findViewById(R.id.Main_DiscoverScan_Ly);
        // The discovery row opens Activity_Discovery in scan mode; the other rows below route
        // through the same listenerControl switch.
        DiscoverScanLinearLayout.setOnClickListener(listenerControl);

        LinearLayout ll_scansettings_filetype = (LinearLayout) findViewById(R.id.ll_scansettings_filetype);
        LinearLayout ll_scansettings_colormode = (LinearLayout) findViewById(R.id.ll_scansettings_colormode);
        LinearLayout ll_scansettings_resolution = (LinearLayout) findViewById(R.id.ll_scansettings_resolution);
        LinearLayout ll_scansettings_duplex = (LinearLayout) findViewById(R.id.ll_scansettings_duplex);
        LinearLayout ll_scansettings_depcode = (LinearLayout) findViewById(R.id.ll_scansettings_depcode);
        ll_scansettings_filetype.setOnClickListener(listenerControl);
        ll_scansettings_colormode.setOnClickListener(listenerControl);
        ll_scansettings_resolution.setOnClickListener(listenerControl);
        ll_scansettings_duplex.setOnClickListener(listenerControl);
        ll_scansettings_depcode.setOnClickListener(listenerControl);

        FloatingActionButton fab_scan = (FloatingActionButton)findViewById(R.id.fab_scan);

        fab_scan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Click Start Scan !", Model_GlobalVariable.INFO);
                // When permission is missing, To_Get_Permissions only asks the system and returns
                // false, so this press starts nothing and the user must press scan again after
                // granting.
                if(To_Get_Permissions(DEF_SCAN_START))
                {
                    start_VerifyDepCode();
                }
                else
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press but no Permissions !", Model_GlobalVariable.ERROR);
                }
            }
        });

        // The screen opens locked; only a scanner-info reply whose status level is not red calls
        // check_UI_lock(false).
        check_UI_lock(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes this screen and starts MainActivity in a new, cleared task, so any screens
        // opened from the drawer are dropped from the back stack.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.finish();
            Intent intent_main = new Intent();
            intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent_main.setClass(mContext, MainActivity.class);
            startActivity(intent_main);
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns true at once for id 255, without looking at the permission. For any other id it
     * returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it requests read
     * and write storage with request code 0 and returns false without waiting for the user's
     * answer.
     */
    private boolean To_Get_Permissions(int id)
    {
        int permission;
        boolean result = false;
        permission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

        if(id == 255)
        {
            result = true;
        }
        else
        {
            if (permission != PackageManager.PERMISSION_GRANTED)
            {
                // We don't have permission so prompt the user
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Storage Permissions is not granted !", Model_GlobalVariable.ERROR);
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0
                );
            }
            else
            {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Storage Permissions is granted !", Model_GlobalVariable.INFO);
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the saved department code in its label and shows or hides the whole department-code
     * row. Hidden uses GONE, so the row takes no space when the scanner has no department code.
     */
    private void update_DepCode_status(boolean status)
    {
        LinearLayout       ll_scansettings_depcode         = (LinearLayout)   findViewById(R.id.ll_scansettings_depcode);
        TextView           tv_scansettings_depcode_value   = (TextView)     findViewById(R.id.tv_scansettings_depcode_value);

        // Null when no code has been saved, which leaves the label empty.
        String str_DepCode = Model_GlobalVariable.Read_String_spEditor(mContext, "Department Code",null);
        tv_scansettings_depcode_value.setText(str_DepCode);

        if(status)
        {
            ll_scansettings_depcode.setVisibility(View.VISIBLE);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "update_DepCode_status(true) !", Model_GlobalVariable.INFO);
        }
        else
        {
            ll_scansettings_depcode.setVisibility(View.GONE);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "update_DepCode_status(false) !", Model_GlobalVariable.INFO);
        }

    }

    /**
     * Switches every settings row, label, the duplex switch and the scan button between a grayed,
     * disabled look (true) and an active look (false). Views are looked up by id on each call, so
     * it works whenever the layout is set.
     */
    private void check_UI_lock(boolean lock)
    {
        LinearLayout       ll_scansettings_filetype        = (LinearLayout)   findViewById(R.id.ll_scansettings_filetype);
        LinearLayout       ll_scansettings_colormode       = (LinearLayout)   findViewById(R.id.ll_scansettings_colormode);
        LinearLayout       ll_scansettings_resolution      = (LinearLayout)   findViewById(R.id.ll_scansettings_resolution);
        LinearLayout       ll_scansettings_duplex          = (LinearLayout)   findViewById(R.id.ll_scansettings_duplex);
        LinearLayout       ll_scansettings_depcode         = (LinearLayout)   findViewById(R.id.ll_scansettings_depcode);
        LinearLayout       ll_scansettings                 = (LinearLayout)   findViewById(R.id.ll_scansettings);
        TextView           tv_scansettings_filetype        = (TextView)     findViewById(R.id.tv_scansettings_filetype);
        TextView           tv_scansettings_colormode       = (TextView)     findViewById(R.id.tv_scansettings_colormode);
        TextView           tv_scansettings_resolution      = (TextView)     findViewById(R.id.tv_scansettings_resolution);
        TextView           tv_scansettings_duplex          = (TextView)     findViewById(R.id.tv_scansettings_duplex);
        TextView           tv_scansettings_depcode         = (TextView)     findViewById(R.id.tv_scansettings_depcode);

        TextView           tv_scansettings_filetype_value  = (TextView)     findViewById(R.id.tv_scansettings_filetype_value);
        TextView           tv_scansettings_colormode_value = (TextView)     findViewById(R.id.tv_scansettings_colormode_value);
        TextView           tv_scansettings_resolution_value= (TextView)     findViewById(R.id.tv_scansettings_resolution_value);
        TextView           tv_scansettings_depcode_value   = (TextView)     findViewById(R.id.tv_scansettings_depcode_value);

        Switch             sw_duplex                       = (Switch)        findViewById(R.id.sw_scansettings_duplex);
        FloatingActionButton fab_scan                       = (FloatingActionButton)findViewById(R.id.fab_scan);

        if(lock)
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Lock UI !", Model_GlobalVariable.INFO);

            ll_scansettings_filetype.setEnabled(false);
            ll_scansettings_colormode.setEnabled(false);
            ll_scansettings_resolution.setEnabled(false);
            ll_scansettings_depcode.setEnabled(false);
            ll_scansettings_duplex.setEnabled(false);

            ll_scansettings.setBackgroundColor(getResources().getColor(R.color.NoSelectBackground));
            tv_scansettings_filetype.setTextColor(getResources().getColor(R.color.NoSelectTextColor));
            tv_scansettings_colormode.setTextColor(getResources().getColor(R.color.NoSelectTextColor));
            tv_scansettings_resolution.setTextColor(getResources().getColor(R.color.NoSelectTextColor));
            tv_scansettings_duplex.setTextColor(getResources().getColor(R.color.NoSelectTextColor));
            tv_scansettings_depcode.setTextColor(getResources().getColor(R.color.NoSelectTextColor));

            // The value labels are hidden with INVISIBLE rather than GONE, so the rows keep their
            // layout while locked.
            tv_scansettings_filetype_value.setVisibility(View.INVISIBLE);
            tv_scansettings_colormode_value.setVisibility(View.INVISIBLE);
            tv_scansettings_resolution_value.setVisibility(View.INVISIBLE);
            tv_scansettings_depcode_value.setVisibility(View.INVISIBLE);
            sw_duplex.setEnabled(false);
            // A gray tint marks the scan button as unusable; release and dismiss_ScanJobDialog set
            // the other tint back.
            fab_scan.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(128,128,128)));
            fab_scan.setEnabled(false);
        }
        else
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Release UI !", Model_GlobalVariable.INFO);

            ll_scansettings_filetype.setEnabled(true);
            ll_scansettings_colormode.setEnabled(true);
            ll_scansettings_resolution.setEnabled(true);
            ll_scansettings_depcode.setEnabled(true);
            ll_scansettings_duplex.setEnabled(true);

            ll_scansettings.setBackgroundColor(getResources().getColor(R.color.white));
            tv_scansettings_filetype.setTextColor(getResources().getColor(R.color.black));
            tv_scansettings_colormode.setTextColor(getResources().getColor(R.color.black));
            tv_scansettings_resolution.setTextColor(getResources().getColor(R.color.black));
            tv_scansettings_depcode.setTextColor(getResources().getColor(R.color.black));
            tv_scansettings_duplex.setTextColor(getResources().getColor(R.color.black));
            tv_scansettings_filetype_value.setVisibility(View.VISIBLE);
            tv_scansettings_colormode_value.setVisibility(View.VISIBLE);
            tv_scansettings_resolution_value.setVisibility(View.VISIBLE);
            tv_scansettings_depcode_value.setVisibility(View.VISIBLE);
            // The same tint is restored by dismiss_ScanJobDialog after a job, so both places must
            // change together.
            fab_scan.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0,172,193)));
            fab_scan.setEnabled(true);

            if(Model_GlobalVariable.Read_Bool_spEditor(mContext,"Scan Device Duplex",false))
            {
                sw_duplex.setEnabled(true);
            }
            else
            {
                sw_duplex.setEnabled(true);
            }

        }
    }

    /**
     * Hooks the navigation drawer rows to the shared listener; it runs from onResume, so each
     * resume sets the same listeners again.
     */
    private void init_listview()
    {
        LinearLayout DrawImageLinearLayout = (LinearLayout) findViewById(R.id.draw_Image_Ly);
        LinearLayout DrawStoredDocumentLinearLayout = (LinearLayout) findViewById(R.id.draw_StoredDocument_Ly);
        LinearLayout DrawMFPQRCodeLinearLayout = (LinearLayout) findViewById(R.id.draw_MFPQRCode_Ly);
        LinearLayout DrawScanLinearLayout = (LinearLayout) findViewById(R.id.draw_Scan_Ly);
        LinearLayout DrawSettingsLinearLayout = (LinearLayout) findViewById(R.id.draw_Settings_Ly);
        LinearLayout DrawAboutLayout = (LinearLayout) findViewById(R.id.draw_About_Ly);
        LinearLayout DrawLicenseLayout = (LinearLayout) findViewById(R.id.draw_License_Ly);
        DrawImageLinearLayout.setOnClickListener(listenerControl);
        DrawStoredDocumentLinearLayout.setOnClickListener(listenerControl);
        DrawMFPQRCodeLinearLayout.setOnClickListener(listenerControl);
        DrawScanLinearLayout.setOnClickListener(listenerControl);
        DrawSettingsLinearLayout.setOnClickListener(listenerControl);
        DrawAboutLayout.setOnClickListener(listenerControl);
        DrawLicenseLayout.setOnClickListener(listenerControl);
    }

    /**
     * Handles every registered row by its view id. It casts the clicked view to LinearLayout, so
     * only LinearLayouts may be given this listener.
     */
    private View.OnClickListener listenerControl = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            LinearLayout                Ly                          = (LinearLayout) v;

            // The drawer is closed on every click, including clicks on the settings rows outside
            // the drawer.
            mDrawerLayout.closeDrawer(Gravity.START);
            switch (Ly.getId())
            {

                case R.id.Main_DiscoverScan_Ly:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press: Discover Scan !", Model_GlobalVariable.INFO);
                    Intent intent_discovery_scan = new Intent();
                    intent_discovery_scan.setClass(Activity_ScanSettings.this, Activity_Discovery.class);
                    intent_discovery_scan.putExtra("BUNDLE_DISCOVERY", Model_GlobalVariable.DEF_WSDJOB_SCAN);
                    startActivity(intent_discovery_scan);
                    break;
                }

                case R.id.draw_Image_Ly:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Images !", Model_GlobalVariable.INFO);

                    // "QRCode flg" is 0 on the image and stored-document paths and 1 on the MFP QR
                    // code path; other screens read it to tell which path led to them.
                    Model_GlobalVariable.Write_Int_spEditor(mContext, "QRCode flg", 0);

                    Intent intent_images = new Intent();
                    intent_images.setClass(mContext, Activity_Images.class);
                    startActivity(intent_images);

                    break;
                }

                case R.id.draw_License_Ly:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press License !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.DisplayLicenseDialog(mContext);
                    break;
                }

                case R.id.draw_MFPQRCode_Ly:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press MFP QR Code !", Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Main_SetDefaultPrintSetting(mContext);

                    Model_GlobalVariable.Write_Int_spEditor(mContext, "QRCode flg", 1);

                    // With no print device selected, the user is sent to print settings first;
                    // otherwise the QR code preview opens right away.
                    if (!Model_GlobalVariable.IsSelectPrintDevice(mContext)){
                        Intent intent_PrintSettings = new Intent();
                        intent_PrintSettings.setClass(mContext, Activity_PrintSettings.class);
                        mContext.startActivity(intent_PrintSettings);
                    }else{
                        // Direct preview QR code
                        PrintFile.toPrintQRCode(mContext);
                    }

                    break;
                }

                case R.id.draw_StoredDocument_Ly:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Stored Documents !", Model_GlobalVariable.INFO);

                    Model_GlobalVariable.Write_Int_spEditor(mContext, "QRCode flg", 0);

                    Intent intent_stored_doc = new Intent();
                    intent_stored_doc.setClass(mContext, Activity_StoredDocuments.class);
                    startActivity(intent_stored_doc);

                    break;
                }

                case R.id.draw_Scan_Ly:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Scan Settings !", Model_GlobalVariable.INFO);

                    Intent intent_scan_settings = new Intent();
                    // Opens a new instance of this same activity on top of the current one.
                    intent_scan_settings.setClass(mContext, Activity_ScanSettings.class);
                    startActivity(intent_scan_settings);
                    break;
                }

                case R.id.draw_Settings_Ly:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Settings !", Model_GlobalVariable.INFO);

                    Intent intent_settings = new Intent();
                    intent_settings.setClass(mContext, Activity_Settings.class);
                    startActivity(intent_settings);
                    break;
                }

                case R.id.draw_About_Ly:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press About !", Model_GlobalVariable.INFO);

                    Intent intent_about = new Intent();
                    intent_about.setClass(mContext, Activity_About.class);
                    startActivity(intent_about);
                    break;
                }

                case R.id.ll_scansettings_filetype:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press: File Type !", Model_GlobalVariable.INFO);
                    show_dialog_filetype();
                    break;
                }

                case R.id.ll_scansettings_colormode:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press: Color Mode !", Model_GlobalVariable.INFO);
                    show_dialog_colormode();
                    break;
                }

                case R.id.ll_scansettings_resolution:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press: Rresolution !", Model_GlobalVariable.INFO);
                    show_dialog_resolution();
                    break;
                }

                case R.id.ll_scansettings_duplex:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press: Duplex !", Model_GlobalVariable.INFO);
                    toggle_duplex();
                    break;
                }

                case R.id.ll_scansettings_depcode:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press: Dep Code !", Model_GlobalVariable.INFO);
                    show_dialog_depcode(false);
                    break;
                }

            }

        }
    };

    /**
     * The update_ methods only change what is shown; they do not touch mWSDVar, so callers set the
     * value and the label separately.
     */
    public void update_filetype(String text)
    {
        TextView           tv_scansettings_filetype_value  = (TextView)     findViewById(R.id.tv_scansettings_filetype_value);
        tv_scansettings_filetype_value.setText(text);
    }

    public void update_colormode(String text)
    {
        TextView           tv_scansettings_colormode_value = (TextView)     findViewById(R.id.tv_scansettings_colormode_value);
        tv_scansettings_colormode_value.setText(text);
    }

    public void update_resolution(String text)
    {
        TextView           tv_scansettings_resolution_value = (TextView)     findViewById(R.id.tv_scansettings_resolution_value);
        tv_scansettings_resolution_value.setText(text);
    }

    public void update_DepCode(String text)
    {
        TextView           tv_scansettings_depcode_value   = (TextView)     findViewById(R.id.tv_scansettings_depcode_value);
        tv_scansettings_depcode_value.setText(text);
    }

    public void update_duplex(boolean val)
    {
        Switch             sw_duplex                       = (Switch)        findViewById(R.id.sw_scansettings_duplex);
        sw_duplex.setChecked(val);
    }

    /**
     * With department codes off, the scan starts at once. With them on, a saved code is required:
     * none opens the code dialog in job mode, whose OK calls back here, and a saved code is sent
     * to the scanner for checking.
     */
    public void start_VerifyDepCode()
    {
        if(!isDepCodeEnable)
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Pass Verify DepCode ! ", Model_GlobalVariable.INFO);
            start_ScanJob();
        }
        else
        {
            mWSDVar.deviceIP = Scan_Device_IP;
            mWSDVar.department_code = Model_GlobalVariable.Read_String_spEditor(mContext, "Department Code",null);

            if(mWSDVar.department_code == null)
            {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Retrieve Verify DepCode Fail ! (NULL)", Model_GlobalVariable.ERROR);
                show_dialog_depcode(true);
            }
            else
            {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start Verify DepCode ! (" +  mWSDVar.department_code + ")", Model_GlobalVariable.INFO);
                if (mWSD_JOB == null)
                {
                    mWSD_JOB = new WSD_JOB(mContext, handler_wsd_job);
                }
                // The result comes back through handler_wsd_job: DEF_WSD_VERIFY_DEPCODE_OK starts the
                // scan and DEF_WSD_VERIFY_DEPCODE_NG prompts again.
                mWSD_JOB.do_VerifyDepCode(mWSDVar);
            }
        }
    }

    /**
     * Reads duplex from the switch, not from mWSDVar, so the switch decides what is sent. The log
     * lines index each label list with the stored setting, so those indexes must be in range
     * before a scan starts.
     */
    public void start_ScanJob()
    {
        mWSDVar.deviceIP = Scan_Device_IP;

        Switch             sw_duplex                       = (Switch)        findViewById(R.id.sw_scansettings_duplex);
        mWSDVar.scan_duplex = sw_duplex.isChecked();

        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Check Scan Job ...", Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Device IP    = " + mWSDVar.deviceIP, Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "File Type    = " + ArrayList_Str_FileType.get(mWSDVar.scan_filetype)   + "(" +  String.valueOf(mWSDVar.scan_filetype) + ")", Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Color Mode   = " + ArrayList_Str_ColorMode.get(mWSDVar.scan_colormode) + "(" + String.valueOf(mWSDVar.scan_colormode) + ")", Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Resolution   = " + ArrayList_Str_Resolution.get(mWSDVar.scan_res) + "(" +String.valueOf(mWSDVar.scan_res) + ")", Model_GlobalVariable.INFO);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Duplex Scan = " + String.valueOf(mWSDVar.scan_duplex), Model_GlobalVariable.INFO);

        // Saved before the job starts, so the next onCreate restores these choices even if the
        // scan fails.
        do_SaveLatestScanSetting();

        // Prepare for Scan Job
        String mOutPutFolderPath = Model_GlobalVariable.g().Get_File_Saved_Tmp_Folder_Path(mContext);
        // The temp folder is created if absent or emptied if present, so after the job it holds
        // only this scan's files; mkdir creates just the last folder level.
        File dirFile = new File(mOutPutFolderPath);

        if(!dirFile.exists())
        { // Folder is not exist
            dirFile.mkdir();
        }
        else
        { // Empty the folder if it exists
            delAllFile(mOutPutFolderPath);
        }

        // The progress dialog is shown and polling stopped before the job is sent; every finish,
        // fault and error branch in handler_wsd_job dismisses the dialog or moves on to
        // conversion, and restarts polling where the job ends.
        start_ScanJobDialog();
        do_UpdatePeriodic_Stop();
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start Scan Job !", Model_GlobalVariable.INFO);

        if(mWSD_JOB==null)
        {
            mWSD_JOB = new WSD_JOB(mContext, handler_wsd_job);
        }

        mWSD_JOB.do_ScanJob(mWSDVar);
    }

    /**
     * Opens a single-choice list with the current index checked; picking an entry writes its index
     * to mWSDVar and its label to the screen and closes the dialog. Nothing is saved to
     * preferences until a scan starts.
     */
    private void show_dialog_filetype()
    {
        int scan_filetype = mWSDVar.scan_filetype;

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.str_scansetting_filetype))
                .setSingleChoiceItems(ArrayList_Str_FileType.toArray(new String[ArrayList_Str_FileType.size()]), scan_filetype, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "User select " + ArrayList_Str_FileType.get(which), Model_GlobalVariable.INFO);
                        mWSDVar.scan_filetype = which;
                        update_filetype(ArrayList_Str_FileType.get(mWSDVar.scan_filetype));
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Same pattern as show_dialog_filetype, for color mode.
     */
    private void show_dialog_colormode()
    {
        int scan_colormode = mWSDVar.scan_colormode;

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.str_scansetting_colormode))
                .setSingleChoiceItems(ArrayList_Str_ColorMode.toArray(new String[ArrayList_Str_ColorMode.size()]), scan_colormode, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "User select " + ArrayList_Str_ColorMode.get(which), Model_GlobalVariable.INFO);
                        mWSDVar.scan_colormode = which;
                        update_colormode(ArrayList_Str_ColorMode.get(mWSDVar.scan_colormode));
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Same pattern again, for resolution; the chosen index is also passed on as BUNDLE_SCANRES
     * when the result screen opens.
     */
    private void show_dialog_resolution()
    {
        int scan_res = mWSDVar.scan_res;

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.str_scansetting_resolution))
                .setSingleChoiceItems(ArrayList_Str_Resolution.toArray(new String[ArrayList_Str_Resolution.size()]), scan_res, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "User select " + ArrayList_Str_Resolution.get(which), Model_GlobalVariable.INFO);
                        mWSDVar.scan_res = which;
                        update_resolution(ArrayList_Str_Resolution.get(mWSDVar.scan_res));
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Flips the duplex switch and copies its new state into mWSDVar, so the row acts as one big
     * tap target for the switch.
     */
    private void toggle_duplex()
    {
        Switch  sw_duplex   = (Switch)        findViewById(R.id.sw_scansettings_duplex);

        if(sw_duplex.isChecked())
        {
            sw_duplex.setChecked(false);
        }
        else
        {
            sw_duplex.setChecked(true);
        }

        mWSDVar.scan_duplex = sw_duplex.isChecked();
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "User select duplex = " + String.valueOf(mWSDVar.scan_duplex), Model_GlobalVariable.INFO);
    }

    /**
     * Prompts for a five-digit department code, prefilled with the saved one. isJobAlreadyStart
     * picks what OK does: true saves the code and retries start_VerifyDepCode, going on to the
     * scan; false saves it and asks the scanner for fresh info through init_wsd.
     */
    private void show_dialog_depcode(boolean isJobAlreadyStart)
    {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Dialog Department Code !", Model_GlobalVariable.INFO);
        View promptsView = LayoutInflater.from(mContext).inflate(R.layout.messagebox_input, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.setting_value);
        final boolean b_isJobAlreadyStart = isJobAlreadyStart;

        final String DepartmentCode = Model_GlobalVariable.Read_String_spEditor(mContext, "Department Code",null);

        // Digits only and at most 5 characters; OK is enabled only at exactly 5, so "1234" leaves
        // it disabled and "12345" enables it.
        userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(5);
        userInput.setFilters(filterArray);

        // Text is set before the watcher is added, so prefilling does not run afterTextChanged;
        // onShow sets the first button state from the saved code instead.
        userInput.setText(DepartmentCode);

        alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.str_department_code))
                .setCancelable(false)
                .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Model_GlobalVariable.Write_String_spEditor(mContext, "Department Code", userInput.getText().toString());
                        update_DepCode(userInput.getText().toString());

                        if(b_isJobAlreadyStart)
                        {
                            start_VerifyDepCode();
                        }
                        else
                        {
                            init_wsd();
                        }
                    }
                })
                .setNegativeButton(mContext.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Cancel only closes the dialog; from the scan path this means the scan is
                        // not started.
                        dialog.cancel();
                    }
                });

        // Dialog buttons only exist once the dialog is shown, so their initial color and enabled
        // state are set in the show listener.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.gray));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                if(DepartmentCode != null)
                {
                    if(DepartmentCode.length() == 5)
                    {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    }
                    else
                    {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.gray));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
                else
                {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.gray));
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // Asks for the soft keyboard to appear with the dialog, since the dialog is for typing a
        // code.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();

        // The watcher is added after show, so getButton already returns the buttons when
        // afterTextChanged runs.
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

                Model_GlobalVariable.LOG(ACTIVITY_TAG, "afterTextChanged : " + s.toString(), Model_GlobalVariable.INFO);

                if(s.toString().length() == 5)
                {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                }
                else
                {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.gray));
                }

            }
        });

    }

    /**
     * Reuses one progress dialog if it still exists, makes it impossible to dismiss by back or
     * outside touch, grays the scan button and keeps the screen on while the job runs.
     */
    public void start_ScanJobDialog()
    {
        if(mProgressDialog==null) {
            mProgressDialog = new ProgressDialog(mContext);
        }

        mProgressDialog.setMessage(getResources().getText(R.string.str_scanjob_dialog_msg));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        FloatingActionButton fab_scan = (FloatingActionButton)findViewById(R.id.fab_scan);
        fab_scan.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(128,128,128)));

        Model_GlobalVariable.setKeepScreenOn(mContext);
    }

    /**
     * commit writes these keys at once; do_RestoreLatestScanSetting reads the same four keys back.
     */
    public void do_SaveLatestScanSetting()
    {
        SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(mContext);
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        spEditor.putInt("ScanSetting_FileType", mWSDVar.scan_filetype);
        spEditor.putInt("ScanSetting_ColorMode", mWSDVar.scan_colormode);
        spEditor.putInt("ScanSetting_Resolution", mWSDVar.scan_res);
        spEditor.putBoolean("ScanSetting_Duplex", mWSDVar.scan_duplex);
        spEditor.commit();
    }

    /**
     * Missing keys default to index 0 and duplex off, i.e. the first entry of each list; the
     * labels and the switch are then updated to match.
     */
    public void do_RestoreLatestScanSetting()
    {
        SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(mContext);
        mWSDVar.scan_filetype    = sharedPreferences.getInt("ScanSetting_FileType", 0);
        mWSDVar.scan_colormode   = sharedPreferences.getInt("ScanSetting_ColorMode", 0);
        mWSDVar.scan_res         = sharedPreferences.getInt("ScanSetting_Resolution", 0);
        mWSDVar.scan_duplex      = sharedPreferences.getBoolean("ScanSetting_Duplex",false);

        update_filetype(ArrayList_Str_FileType.get(mWSDVar.scan_filetype));
        update_colormode(ArrayList_Str_ColorMode.get(mWSDVar.scan_colormode));
        update_resolution(ArrayList_Str_Resolution.get(mWSDVar.scan_res));
        update_duplex(mWSDVar.scan_duplex);
    }


    /**
     * Clearing mProgressDialog also tells onPause that no job is running any more; it is safe to
     * call when no dialog was ever shown.
     */
    public void dismiss_ScanJobDialog()
    {
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        FloatingActionButton fab_scan = (FloatingActionButton)findViewById(R.id.fab_scan);
        fab_scan.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0,172,193)));

        Model_GlobalVariable.clearKeepScreenOn(mContext);
    }


    /**
     * Created on the main thread, so the conversion worker can post here and the code below runs
     * on the UI thread. It builds the list of page images, saves it under
     * "ScanSetting_ImageStringSet", and opens Activity_ScanCompletion.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_scan_setting_job = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage(" + String.valueOf(msg.what) + ")", Model_GlobalVariable.INFO);

            switch(msg.what)
            {
                case DEF_SCAN_SETTING_JOB_PDF2JPG_FINISH:
                {
                    // The files the scanner returned; for PDF jobs these are the raw PDFs, for JPG
                    // jobs they are the images themselves.
                    List<String> mFileList = mWSD_JOB.getScanFile();
                    SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(mContext);
                    SharedPreferences.Editor spEditor = sharedPreferences.edit();
                    // The set removes duplicate paths before they are stored.
                    LinkedHashSet<String> str_set = new LinkedHashSet<String>();

                    // File type 1 is PDF
                    if (mWSDVar.scan_filetype == WSD_Variable.DEF_WSD_VAR_FILE_PDF)
                    {
                        // The list is null only when no conversion has filled it yet; the handler
                        // then logs and stops without opening the result screen.
                        if (mListImgConverted == null) {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG,"PDF file converted fail !", Model_GlobalVariable.ERROR);
                            break;
                        }
                        str_set.addAll(mListImgConverted);
                    } else {
                        str_set.addAll(mFileList);
                    }

                    // The next screen receives the page images through this preference, not
                    // through the intent.
                    spEditor.putStringSet("ScanSetting_ImageStringSet", str_set);
                    spEditor.commit();

                    Intent intent_scan_job = new Intent();
                    intent_scan_job.setClass(Activity_ScanSettings.this, Activity_ScanCompletion.class);
                    // Passes the resolution index and the file type; for PDF only the first raw
                    // file path goes along, even when several were returned.
                    intent_scan_job.putExtra("BUNDLE_SCANRES", mWSDVar.scan_res);

                    if(mWSDVar.scan_filetype == WSD_Variable.DEF_WSD_VAR_FILE_PDF)
                    {
                        intent_scan_job.putExtra("BUNDLE_SCANFILETYPE", WSD_Variable.DEF_WSD_VAR_FILE_PDF);
                        intent_scan_job.putExtra("BUNDLE_SCANPDFRAW", mFileList.get(0));
                    }
                    else
                    {
                        intent_scan_job.putExtra("BUNDLE_SCANFILETYPE", WSD_Variable.DEF_WSD_VAR_FILE_JPG);
                    }

                    startActivity(intent_scan_job);
                    // The progress dialog is closed only after the result screen has been started.
                    dismiss_ScanJobDialog();
                    break;
                }

            }

        }

    };

    /**
     * Receives every WSD_JOB reply (scanner info, scan finished, job fault, job error, department
     * code result) on the main thread and moves the screen to the matching state.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_wsd_job = new Handler(){
        @Override
        public void handleMessage(Message msg){
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage(" + String.valueOf(msg.what) + ")", Model_GlobalVariable.INFO);

            switch(msg.what){

                // Scanner info received
                case Model_GlobalVariable.DEF_WSD_GETSCANNERELEMENT_FINISH:
                {
                    // Each info reply also refreshes the shared scanner status and the device card
                    // before this screen decides anything.
                    WSD_Device w_scan = mWSD_JOB.get_ScannerInfo();

                    Model_GlobalVariable.Update_Scanner_Status(mContext, w_scan);
                    Model_GlobalVariable.init_Scan_Device_card(mContext);

                    // An offline status or missing IP keeps the screen locked, but polling still
                    // starts, so a later reply can unlock it once the scanner comes back.
                    if ((w_scan.getStatus().equals(mContext.getResources().getString(R.string.str_devicestatus_offline))) || (w_scan.getIP() == null))
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD GETSCANNERELEMENT Error ... !", Model_GlobalVariable.INFO);
                        check_UI_lock(true);
                        do_UpdatePeriodic();
                    }
                    else
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found " + w_scan.getIP() + " devices !!", Model_GlobalVariable.INFO);

                        // The department-code flag is refreshed on every info reply, so a change
                        // on the scanner shows or hides the row without leaving the screen.
                        isDepCodeEnable = w_scan.getDepCodeEnable();
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Department Code is " + ((isDepCodeEnable)? "Enable":"Disable"), Model_GlobalVariable.INFO);
                        update_DepCode_status(isDepCodeEnable);

                        // A red status level locks the controls even though the scanner answered;
                        // any other level releases them.
                        if(w_scan.getStatusLevel() == WSD_Device.DEF_WSD_STATUS_LEVEL_RED)
                        {
                            check_UI_lock(true);
                        }
                        else
                        {
                            check_UI_lock(false);
                        }

                        do_UpdatePeriodic();
                    }

                    break;
                }


                // Scan job finished
                case Model_GlobalVariable.DEF_WSD_SCANJOB_FINISH:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "DEF_WSD_SCANJOB_FINISH !!", Model_GlobalVariable.INFO);

                    // Null and empty file lists both stop here, with no result screen and no error
                    // dialog: the progress dialog closes and status polling starts again.
                    List<String> mFileList = mWSD_JOB.getScanFile();

                    // getScanFile is read again here after the job; a null or empty result ends
                    // the job quietly.
                    if(mFileList == null)
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "No valid file to display (1)", Model_GlobalVariable.ERROR);
                        dismiss_ScanJobDialog();
                        do_UpdatePeriodic();
                        break;
                    }
                    else if(mFileList.size() < 1)
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "No valid file to display (2)", Model_GlobalVariable.ERROR);
                        dismiss_ScanJobDialog();
                        do_UpdatePeriodic();
                        break;
                    }

                    // PDF results go through the conversion worker, which posts the finish message
                    // when done; JPG results skip straight to that message.
                    if(mWSDVar.scan_filetype == WSD_Variable.DEF_WSD_VAR_FILE_PDF)
                    {
                        do_ConvertPDF2JPG(mFileList);
                    }
                    else
                    {
                        handler_scan_setting_job.sendEmptyMessage(DEF_SCAN_SETTING_JOB_PDF2JPG_FINISH);
                    }

                    break;
                }

                // Scan job fault
                case Model_GlobalVariable.DEF_WSD_SCANJOB_NO_COMPLETE:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found WSD Scan Job Fault !!", Model_GlobalVariable.ERROR);
                    dismiss_ScanJobDialog();
                    // Polling, stopped for the job, starts again.
                    do_UpdatePeriodic();
                    // No fault subcode gives the generic error text; any subcode gives the
                    // not-completed text, whatever its value.
                    if(mWSD_JOB.getWSDFaultSubcode() == null)
                    {
                        display_ScanErrorDialog(mContext, null);
                    }
                    else
                    {
                        display_ScanErrorDialog(mContext,mContext.getResources().getString(R.string.str_scanjob_error_no_complete_msg));
                    }
                    break;
                }

                // Job error
                case Model_GlobalVariable.DEF_WSD_JOB_ERROR:
                {
                    // Same recovery as a fault, always with the generic message.
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found DEF_WSD_JOB_ERROR !!", Model_GlobalVariable.ERROR);
                    dismiss_ScanJobDialog();
                    do_UpdatePeriodic();
                    display_ScanErrorDialog(mContext, null);
                    break;
                }

                // Department code accepted
                case Model_GlobalVariable.DEF_WSD_VERIFY_DEPCODE_OK:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Verify DepCode OK!" , Model_GlobalVariable.INFO);
                    // Verification is asynchronous, so the scan itself starts only here.
                    start_ScanJob();
                    break;
                }

                // Department code rejected
                case Model_GlobalVariable.DEF_WSD_VERIFY_DEPCODE_NG:
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Verify DepCode NG!" , Model_GlobalVariable.INFO);
                    // Called even if no progress dialog was shown yet; dismiss_ScanJobDialog
                    // handles that.
                    dismiss_ScanJobDialog();

                    // Asks for the code again only while the scanner still requires one.
                    if(isDepCodeEnable)
                    {
                        show_dialog_depcode(true);
                    }

                    break;
                }

            }

        }


    };

    /**
     * Rereads the target IP from preferences and asks the scanner for its info; with no saved IP
     * it only logs, and the screen stays locked.
     */
    private void init_wsd()
    {
        if(mWSD_JOB==null){
            mWSD_JOB = new WSD_JOB(mContext, handler_wsd_job);
        }

        Scan_Device_IP = Model_GlobalVariable.Read_String_spEditor(mContext, "Scan Device IP",null);

        if(Scan_Device_IP==null) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "The target IP is null !",Model_GlobalVariable.INFO);
        }else{
            mWSD_JOB.do_GetScannerInfo(Scan_Device_IP);
        }
    }

    /**
     * Starts periodic status polling on the saved IP, read fresh each time so a newly picked
     * device is used.
     */
    private void do_UpdatePeriodic()
    {
        if(mWSD_JOB==null){
            mWSD_JOB = new WSD_JOB(mContext, handler_wsd_job);
        }

        Scan_Device_IP = Model_GlobalVariable.Read_String_spEditor(mContext, "Scan Device IP",null);

        if(Scan_Device_IP==null) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "The target IP is null !",Model_GlobalVariable.INFO);
        }else {
            mWSD_JOB.do_UpdateScanRunning_start(Scan_Device_IP);
        }
    }


    /**
     * Stops periodic polling; with no WSD_JOB yet there is nothing running, so it only logs.
     */
    private void do_UpdatePeriodic_Stop()
    {
        if(mWSD_JOB==null){
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_UpdatePeriodic_Stop by null target",Model_GlobalVariable.ERROR);
        }else {
            mWSD_JOB.do_UpdateScanRunning_stop();
        }
    }

    /**
     * Shows a non-cancelable error box closed only by its button; a null or empty message falls
     * back to the generic scan error text.
     */
    private void display_ScanErrorDialog(Context context, final String mMessage){
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Display Scan Error Dialog.", Model_GlobalVariable.INFO);
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.messagebox_print_error);
        dialog.setCancelable(false);

        TextView tv_msg = (TextView)dialog.findViewById(R.id.error_message);

        if(mMessage != null)
        {
            if(!mMessage.equals(""))
            {
                tv_msg.setText(mMessage);
            }
            else
            {
                tv_msg.setText(R.string.str_scanjob_error_msg);
            }
        }
        else
        {
            tv_msg.setText(R.string.str_scanjob_error_msg);
        }

        dialog.show();

        Button mCloseButton = (Button) dialog.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

    }

    /**
     * Empties a folder and then removes the folder itself; any exception is logged rather than
     * passed to the caller.
     */
    public void delFolder(String folderPath) {
        try {
            delAllFile(folderPath); //Delete all files
            File myFilePath = new File(folderPath);
            myFilePath.delete();
        } catch (Exception e) {
            e.printStackTrace();
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "delFolder fail : " + e.getMessage(), Model_GlobalVariable.ERROR);
        }
    }


    /**
     * Removes everything under path but keeps path itself; returns at once when path is missing or
     * is a file. With "/x/tmp/" the child "a.jpg" becomes "/x/tmp/a.jpg"; subfolders are emptied
     * and then removed through delFolder.
     */
    public void delAllFile(String path) {
        File file = new File(path);
        if (!file.exists() || !file.isDirectory())
            return;
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Delete all file under : " + path, Model_GlobalVariable.INFO);
        String[] tempList = file.list();
        File temp;
        for (int i = 0; i < tempList.length; i++) {
            // A trailing separator on path is not doubled when child names are joined.
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }

            if (temp.isFile()) {
                temp.delete();
            }

            if (temp.isDirectory()) {
                delAllFile(path + "/" + tempList[i]);
                delFolder(path + "/" + tempList[i]);
            }
        }
    }


    /**
     * Renders every returned PDF to page images on a worker thread, then posts
     * DEF_SCAN_SETTING_JOB_PDF2JPG_FINISH to handler_scan_setting_job. The page total is kept in a
     * preference counter that is reset first.
     */
    private void do_ConvertPDF2JPG(List<String> mListImgFiles)
    {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start do_ConvertPDF2JPG", Model_GlobalVariable.INFO);

        // Reset before the worker starts, so pages from an earlier job are not counted.
        resetPDFConvertCnt();

        final List<String> mListImgFiles_f   = mListImgFiles;
        // "output" is appended to the temp folder path with no separator: a temp path of "/x/tmp/"
        // gives "/x/tmp/output".
        final String mOutPutFolderPath       = Model_GlobalVariable.g().Get_File_Saved_Tmp_Folder_Path(mContext) + "output";

        File dirFile = new File(mOutPutFolderPath);
        if(!dirFile.exists())
        { // Folder is not exist
            dirFile.mkdir();
        }

        thread_ConvertPDF2JPG = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Step 1: Convert PDF to JPG
                for(int i=0; i<mListImgFiles_f.size(); i++)
                {
                    // Each PDF adds its page count; a missing or failed file returns 0 and adds
                    // nothing.
                    int output_cnt = do_PDF2JPG(mContext, mListImgFiles_f.get(i),mOutPutFolderPath);

                    if(output_cnt > 0)
                    {
                        increasePDFConvertCnt(output_cnt);
                    }
                }

                // Step 2: Collect the converted pages and notify the UI
                String mPdfFileOutputPath;
                String pageNumber;
                // Page paths are rebuilt from the total count and a naming pattern rather than
                // collected from the renderer: a total of 3 gives mOutPutFolderPath +
                // "pdf_page1.TMP" through mOutPutFolderPath + "pdf_page3.TMP".
                mListImgConverted = new ArrayList<String>();

                int total_convert_page = getPDFConvertCnt();

                for(int i=0; i<total_convert_page; i++)
                {
                    pageNumber          = Integer.toString(i+1);
                    mPdfFileOutputPath  = mOutPutFolderPath + "pdf_page" + pageNumber + ".TMP";
                    mListImgConverted.add(mPdfFileOutputPath);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "mListImgConverted[" + String.valueOf(i) + "] : " + mListImgConverted.get(i), Model_GlobalVariable.INFO);
                }

                // Posting to the handler moves the rest of the work back to the UI thread.
                handler_scan_setting_job.sendEmptyMessage(DEF_SCAN_SETTING_JOB_PDF2JPG_FINISH);
            }
        });

        thread_ConvertPDF2JPG.start();
    }

    /**
     * The page counter lives in shared preferences under "Scan PDF Convert Count", with 0 as the
     * value when the key is absent.
     */
    private void resetPDFConvertCnt()
    {
        Model_GlobalVariable.Write_Int_spEditor(mContext, "Scan PDF Convert Count", 0);
    }

    /**
     * Read, add and write back: 2 pages already counted plus 3 new gives 5.
     */
    private void increasePDFConvertCnt(int add_cnt)
    {
        int cnt = getPDFConvertCnt();
        Model_GlobalVariable.Write_Int_spEditor(mContext, "Scan PDF Convert Count", cnt+add_cnt);
    }

    private int getPDFConvertCnt()
    {
        return Model_GlobalVariable.Read_Int_spEditor(mContext, "Scan PDF Convert Count",0);
    }

    /**
     * Renders one PDF into page images in the output folder and returns how many pages it
     * produced, or 0 when the file is missing or rendering yields none. The resolution is fixed at
     * 200 dpi, so the default branch picks 1656 by 2336 pixels.
     */
    private int do_PDF2JPG(Context cx, String file_path, String OutPutFolderPath)
    {
        File pdf_file;
        pdf_file = new File(file_path);
        int width;
        int height;
        int mScanPDF2JPGResolution = WSD_Variable.DEF_WSD_VAR_RES_200;

        if(!pdf_file.exists())
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Cannot find PDF file !!", Model_GlobalVariable.ERROR);
        }
        else
        {
            switch (mScanPDF2JPGResolution)
            {
                case WSD_Variable.DEF_WSD_VAR_RES_300:
                {
                    width = DEF_SCAN_300DPI_A4_WIDTH;
                    height = DEF_SCAN_300DPI_A4_HEIGHT;
                    break;
                }

                case WSD_Variable.DEF_WSD_VAR_RES_400:
                {
                    width = DEF_SCAN_400DPI_A4_WIDTH;
                    height = DEF_SCAN_400DPI_A4_HEIGHT;
                    break;
                }

                default:
                {
                    width = DEF_SCAN_200DPI_A4_WIDTH;
                    height = DEF_SCAN_200DPI_A4_HEIGHT;
                    break;
                }
            }

            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Convert PDF to JPG now ...", Model_GlobalVariable.INFO);

            // Width and height give the pixel size each page is rendered to.
            int mOutPutFileCnt = PrintFile.processScanPdfFile(cx, pdf_file, OutPutFolderPath, width, height);
            if (mOutPutFileCnt > 0)
            {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Convert " + String.valueOf(mOutPutFileCnt) + " image from PDF to JPG OK !", Model_GlobalVariable.INFO);
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Conversion output Path: " + OutPutFolderPath, Model_GlobalVariable.INFO);
                return mOutPutFileCnt;
            }
            else
            {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Convert PDF to JPG Fail !", Model_GlobalVariable.ERROR);
            }
        }

        return 0;
    }

}
