/*
 * Main screen activity that starts printing a JPEG or PDF handed over by another app, and keeps
 * print and scan device cards up to date. In onCreate it shows the license dialog when the stored
 * "License Check" value is 0, then takes a URI from an ACTION_VIEW or ACTION_SEND intent, turns it
 * into a file and passes it to PrintFile. Each onResume reuses or creates the WSD_JOB, builds the
 * toolbar and drawer, redraws both device cards and attaches one shared click listener. It also
 * starts a Handler message chain: check the printer, then the scanner, and start periodic updates
 * for each device whose info arrives. onPause stops those updates, and clicks on storage-based
 * entries first need read-storage permission.
 */
package com.selvania.mobileappgbl3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.WSD.WSD_Device;
import com.selvania.mobileappgbl3.WSD.WSD_JOB;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    /**
     * Resolved at run time from the concrete class, so every log line from this activity carries
     * its simple class name.
     */
    private final String ACTIVITY_TAG = this.getClass().getSimpleName();
    /**
     * Local message codes handled by handler_wsd_job. They share one switch with the two finish
     * codes from Model_GlobalVariable, so their values must not clash with those.
     */
    private static final int MESSAGEBOX_CHECK_PRINT_STATUS = 201;
    private static final int MESSAGEBOX_CHECK_SCAN_STATUS = 202;
    /**
     * Created lazily by init_wsd or do_UpdatePeriodic and then reused across resumes. It is built
     * with handler_wsd_job, which is the Handler whose messages drive the status chain below.
     */
    private WSD_JOB mWSD_JOB ;

    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Check which is the first entering
        if ( Model_GlobalVariable.Read_Int_spEditor(this,"License Check",0) == 0 ) {
            // no license get
            Model_GlobalVariable.DisplayLicenseDialog(this);
        }

        // check if received an Intent from other Apps
        Intent MainIntent = getIntent();
        // Shared content is only looked at here, when the activity is created, and not again on
        // later resumes.
        if ( MainIntent != null ){
            String action = MainIntent.getAction();
            String type = MainIntent.getType();
            File input_file = null;
            boolean isPDF = false ;
            Uri uri_input = null;
            // A null MIME type skips both the view and send branches, so uri_input stays null. The
            // "image/jpeg" and "application/pdf" prefixes cannot both match, so at most one inner
            // block sets the URI and the isPDF flag.
            if ( Intent.ACTION_VIEW.equals(action) && type != null ) {
                if ( type.startsWith("image/jpeg") ) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"GET Intent from other APP with ACTION_VIEW type: image/jpeg", Model_GlobalVariable.ERROR );
                    // For ACTION_VIEW the content URI is the intent data. The ACTION_SEND branch
                    // below reads it from EXTRA_STREAM instead.
                    uri_input = MainIntent.getData();
                    isPDF = false ;
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"uri path: "+ (uri_input == null ? null : uri_input.getPath()), Model_GlobalVariable.ERROR );
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"uri : "+ uri_input, Model_GlobalVariable.ERROR );
                }
                if ( type.startsWith("application/pdf") ) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"GET Intent from other APP with ACTION_VIEW type: application/pdf", Model_GlobalVariable.ERROR );
                    uri_input = MainIntent.getData();
                    isPDF = true ;
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"uri path: "+ (uri_input == null ? null : uri_input.getPath()), Model_GlobalVariable.ERROR );
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"uri : "+ uri_input, Model_GlobalVariable.ERROR );
                }
            } else if ( Intent.ACTION_SEND.equals(action) && type != null ) {
                if ( type.startsWith("image/jpeg") ) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"GET Intent from other APP with ACTION_SEND type: image/jpeg", Model_GlobalVariable.ERROR );
                    uri_input = MainIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    isPDF = false ;
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"uri path: "+ (uri_input == null ? null : uri_input.getPath()), Model_GlobalVariable.ERROR );
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"uri : "+ uri_input, Model_GlobalVariable.ERROR );
                }
                if ( type.startsWith("application/pdf") ) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"GET Intent from other APP with ACTION_SEND type: application/pdf", Model_GlobalVariable.ERROR );
                    uri_input = MainIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    isPDF = true ;
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"uri path: "+ (uri_input == null ? null : uri_input.getPath()), Model_GlobalVariable.ERROR );
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,"uri : "+ uri_input, Model_GlobalVariable.ERROR );
                }
            } else if (Intent.ACTION_PICK.equals(action) ) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG,"GET Intent from other APP with ACTION_PICK type: ", Model_GlobalVariable.ERROR );
            } else if (Intent.ACTION_EDIT.equals(action)) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG,"GET Intent from other APP with ACTION_EDIT type: ", Model_GlobalVariable.ERROR );
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG,"GET Intent from other APP with SEND_MULTIPLE type: ", Model_GlobalVariable.ERROR );
            }
            // Runs only when one of the JPEG or PDF branches found a URI. isPDF tells the
            // conversion which kind of file it is turning into a local File before printing.
            if ( uri_input != null ) {
                input_file = Model_GlobalVariable.g().Get_FILE_from_URI_for_rx_intent( this,uri_input,isPDF );
                PrintFile.toPrintFile(this, input_file, false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // init_wsd only posts the first status message. Handler messages run after onResume
        // returns, so the toolbar, cards and listeners set up below already exist when the chain
        // starts.
        init_wsd();
        initToolbar();
        Model_GlobalVariable.init_Print_Device_card(this);
        Model_GlobalVariable.init_Scan_Device_card(this);
        init_listview();
        init_screen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onPause() !", Model_GlobalVariable.INFO);
        // Stops both periodic updates that the handler chain may have started, so no polling runs
        // while the screen is hidden. do_UpdatePeriodic_Stop copes with a null job.
        do_UpdatePeriodic_Stop(Model_GlobalVariable.DEF_WSDJOB_PRINT);
        do_UpdatePeriodic_Stop(Model_GlobalVariable.DEF_WSDJOB_SCAN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true when the back key is consumed. Any other key returns whatever the default
        // handling decides.
        boolean onkeydown_b = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back key ends the whole process
            this.moveTaskToBack(true);
            // Back does not just finish this activity: the task is moved behind others and the
            // whole app process is ended.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } else {
            onkeydown_b = super.onKeyDown(keyCode, event);
        }
        return onkeydown_b;
    }

    private void initToolbar(){
        toolbar = (Toolbar)findViewById(R.id.tb_main_toolbar);
        setSupportActionBar(toolbar);
        // An empty title leaves only the navigation icon on the toolbar.
        getSupportActionBar().setTitle("");

        mDrawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_layout);

        mActionBarDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar,
                R.string.str_toolbar_open, R.string.str_toolbar_close);

        // Set up the drawer toggle button to home button.
        mActionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        // With the drawer indicator turned off, the toggle shows this menu icon and sends
        // navigation clicks to the listener set below instead of opening the drawer itself.
        mActionBarDrawerToggle.setHomeAsUpIndicator(R.mipmap.t_menu);
        mActionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDrawerVisible is also true while the drawer is still sliding, so a tap during
                // the animation closes it. Otherwise the tap opens it.
                if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "onDrawerClosed !", Model_GlobalVariable.INFO);
                }
                else {
                    mDrawerLayout.openDrawer(Gravity.START);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "onDrawerOpened !", Model_GlobalVariable.INFO);
                }
            }
        });

        mActionBarDrawerToggle.syncState(); // update HomeAsUpIndicator
    }

    /**
     * Runs the device status chain on the thread that created the activity. PRINT_STATUS either
     * clears the print card and moves on to SCAN_STATUS when no printer IP is stored, or asks the
     * job for printer info. The printer finish message updates the card, starts periodic print
     * updates and then moves on to SCAN_STATUS. The scan steps work the same way but end the
     * chain. The finish codes are not sent from this class; this handler is the one given to
     * WSD_JOB.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_wsd_job = new Handler(){
        public void handleMessage(Message msg){
            // Logs each message code, for example 201 for the printer check and 202 for the
            // scanner check.
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage("+String.valueOf(msg.what)+")",Model_GlobalVariable.INFO);
            switch (msg.what) {
                case MESSAGEBOX_CHECK_PRINT_STATUS: // try to find a printer status
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "To check Print Device status !",Model_GlobalVariable.INFO);
                    String Print_Device_IP = Model_GlobalVariable.Read_String_spEditor(
                            MainActivity.this,"Print Device IP" ,null);
                    if (Print_Device_IP == null) {
                        Model_GlobalVariable.init_Print_Device_card(MainActivity.this); // Clear the print device card if no device get

                        // Keeps the chain going when there is no printer, so the scanner is still
                        // checked.
                        handler_wsd_job.sendEmptyMessage(MESSAGEBOX_CHECK_SCAN_STATUS); // switch to check scan status
                    } else {
                        // The scanner check waits for the printer finish message. If that message
                        // never arrives, scan status is not checked in this pass.
                        mWSD_JOB.do_GetPrinterInfo( Print_Device_IP );
                    }
                }
                break;
                case MESSAGEBOX_CHECK_SCAN_STATUS: // try to find a scanner status
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "To check Scan Device status !",Model_GlobalVariable.INFO);
                    String Scan_Device_IP = Model_GlobalVariable.Read_String_spEditor(
                            MainActivity.this,"Scan Device IP",null);
                    if (Scan_Device_IP == null) {
                        Model_GlobalVariable.init_Scan_Device_card(MainActivity.this); // Clear the scan device card if no device get
                    } else {
                        mWSD_JOB.do_GetScannerInfo(Scan_Device_IP);
                    }
                }
                break;
                case Model_GlobalVariable.DEF_WSD_GETPRINTERELEMENT_FINISH: // Print Device found
                {
                    // Read only after the finish message, when the job is expected to hold the
                    // printer info for the stored IP.
                    WSD_Device w_print = mWSD_JOB.get_PrinterInfo() ;
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found " + w_print.getIP() + " devices !!",Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Update_Printer_Status(MainActivity.this,w_print);
                    // The card is rebuilt after Update_Printer_Status, so it shows the status that
                    // was just stored.
                    Model_GlobalVariable.init_Print_Device_card(MainActivity.this); // freshing the print device name
                    // Periodic print updates start only once a first printer info reply has been
                    // handled.
                    do_UpdatePeriodic(Model_GlobalVariable.DEF_WSDJOB_PRINT); // print device
                    handler_wsd_job.sendEmptyMessage(MESSAGEBOX_CHECK_SCAN_STATUS); // switch to check scan status
                }
                break;
                case Model_GlobalVariable.DEF_WSD_GETSCANNERELEMENT_FINISH: // Scan Device found
                {
                    WSD_Device w_scan = mWSD_JOB.get_ScannerInfo() ;
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found " + w_scan.getIP() + " devices !!",Model_GlobalVariable.INFO);
                    Model_GlobalVariable.Update_Scanner_Status(MainActivity.this,w_scan);
                    Model_GlobalVariable.init_Scan_Device_card(MainActivity.this); // freshing the scan device name
                    do_UpdatePeriodic(Model_GlobalVariable.DEF_WSDJOB_SCAN); // scan device
                }
                break;
            }
        }
    } ;

    /**
     * The job is created once and reused. Every call restarts the chain at the printer check,
     * which happens on each onResume.
     */
    private  void init_wsd(){
        if ( mWSD_JOB == null ) {
            mWSD_JOB = new WSD_JOB(MainActivity.this,handler_wsd_job);
        }
        handler_wsd_job.sendEmptyMessage(MESSAGEBOX_CHECK_PRINT_STATUS);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Waiting WSD JOB", Model_GlobalVariable.INFO);
    }

    /**
     * The six main-screen tiles share listenerControl, which branches on the id of the tapped
     * view.
     */
    private void init_screen(){
        LinearLayout DiscoverPrintLinearLayout = (LinearLayout)findViewById(R.id.Main_DiscoverPrint_Ly);
        LinearLayout ImageLinearLayout = (LinearLayout)findViewById(R.id.Main_Image_Ly);
        LinearLayout StoredDocumentLinearLayout = (LinearLayout)findViewById(R.id.Main_Stored_Document_Ly);
        LinearLayout MFPQRCodeLinearLayout = (LinearLayout)findViewById(R.id.Main_MFPQRCode_Ly);
        LinearLayout DiscoverScanLinearLayout = (LinearLayout)findViewById(R.id.Main_DiscoverScan_Ly);
        LinearLayout ScanLinearLayout = (LinearLayout)findViewById(R.id.Main_Scan_Ly);
        DiscoverPrintLinearLayout.setOnClickListener(listenerControl);
        ImageLinearLayout.setOnClickListener(listenerControl);
        StoredDocumentLinearLayout.setOnClickListener(listenerControl);
        MFPQRCodeLinearLayout.setOnClickListener(listenerControl);
        DiscoverScanLinearLayout.setOnClickListener(listenerControl);
        ScanLinearLayout.setOnClickListener(listenerControl);
    }

    /**
     * The seven drawer entries share the same listener as the main tiles. Image, stored documents,
     * QR code and scan map to the same cases as their main-screen tiles.
     */
    private void init_listview(){
        LinearLayout DrawImageLinearLayout = (LinearLayout)findViewById(R.id.draw_Image_Ly);
        LinearLayout DrawStoredDocumentLinearLayout = (LinearLayout)findViewById(R.id.draw_StoredDocument_Ly);
        LinearLayout DrawMFPQRCodeLinearLayout = (LinearLayout)findViewById(R.id.draw_MFPQRCode_Ly);
        LinearLayout DrawScanLinearLayout = (LinearLayout)findViewById(R.id.draw_Scan_Ly);
        LinearLayout DrawSettingsLinearLayout = (LinearLayout)findViewById(R.id.draw_Settings_Ly);
        LinearLayout DrawAboutLayout = (LinearLayout)findViewById(R.id.draw_About_Ly);
        LinearLayout DrawLicenseLayout = (LinearLayout)findViewById(R.id.draw_License_Ly);
        DrawImageLinearLayout.setOnClickListener(listenerControl);
        DrawStoredDocumentLinearLayout.setOnClickListener(listenerControl);
        DrawMFPQRCodeLinearLayout.setOnClickListener(listenerControl);
        DrawScanLinearLayout.setOnClickListener(listenerControl);
        DrawSettingsLinearLayout.setOnClickListener(listenerControl);
        DrawAboutLayout.setOnClickListener(listenerControl);
        DrawLicenseLayout.setOnClickListener(listenerControl);
    }

    /**
     * The cast needs every view using this listener to be a LinearLayout, which holds for all
     * views set in init_screen and init_listview. When the permission check returns false, the tap
     * does nothing beyond the permission prompt, and the user must tap again after granting it.
     * The drawer is closed before any navigation, even for taps on main-screen tiles.
     */
    private View.OnClickListener listenerControl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout Ly = (LinearLayout) v;
            if (To_Get_Permissions(Ly.getId())) {
                mDrawerLayout.closeDrawer(Gravity.START); // close navgation panel
                switch (Ly.getId()) {
                    case R.id.Main_DiscoverPrint_Ly:
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Discover Print !", Model_GlobalVariable.INFO);
                        Intent intent_discovery_print = new Intent();
                        intent_discovery_print.setClass(MainActivity.this, Activity_Discovery.class);
                        intent_discovery_print.putExtra("BUNDLE_DISCOVERY", Model_GlobalVariable.DEF_WSDJOB_PRINT);
                        startActivity(intent_discovery_print);
                        break;
                    case R.id.Main_DiscoverScan_Ly:
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Discover Scan !", Model_GlobalVariable.INFO);
                        Intent intent_discovery_scan = new Intent();
                        intent_discovery_scan.setClass(MainActivity.this, Activity_Discovery.class);
                        intent_discovery_scan.putExtra("BUNDLE_DISCOVERY", Model_GlobalVariable.DEF_WSDJOB_SCAN);
                        startActivity(intent_discovery_scan);
                        break;
                    case R.id.Main_Image_Ly:
                    case R.id.draw_Image_Ly:
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Images !", Model_GlobalVariable.INFO);
                        // Resets the print settings to their defaults before the image flow, as
                        // the stored-documents and QR-code cases also do.
                        Model_GlobalVariable.Main_SetDefaultPrintSetting(MainActivity.this);
                        Intent intent_images = new Intent();
                        intent_images.setClass(MainActivity.this, Activity_Images.class);
                        startActivity(intent_images);
                        break;
                    case R.id.Main_Stored_Document_Ly:
                    case R.id.draw_StoredDocument_Ly:
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Stored Documents !", Model_GlobalVariable.INFO);
                        Model_GlobalVariable.Main_SetDefaultPrintSetting(MainActivity.this);
                        Intent intent_stored_doc = new Intent();
                        intent_stored_doc.setClass(MainActivity.this, Activity_StoredDocuments.class);
                        startActivity(intent_stored_doc);
                        break;
                    case R.id.Main_MFPQRCode_Ly:
                    case R.id.draw_MFPQRCode_Ly:
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press MFP QR Code !", Model_GlobalVariable.INFO);
                        Model_GlobalVariable.Main_SetDefaultPrintSetting(MainActivity.this);
                        // The QR-code flag is written before the branch, so it is already 1
                        // whether the code prints at once or the user is sent to print settings
                        // first.
                        Model_GlobalVariable.Write_Int_spEditor(MainActivity.this, "QRCode flg" , 1);
                        // Without a selected print device, the user goes to print settings instead
                        // of printing the QR code.
                        if ( Model_GlobalVariable.IsSelectPrintDevice(MainActivity.this) ) {
                            PrintFile.toPrintQRCode(MainActivity.this);
                        } else {
                            Intent intent_PrintSettings = new Intent();
                            intent_PrintSettings.setClass(MainActivity.this, Activity_PrintSettings.class);
                            startActivity(intent_PrintSettings);
                        }
                        break;
                    case R.id.Main_Scan_Ly:
                    case R.id.draw_Scan_Ly:
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Scan Settings !", Model_GlobalVariable.INFO);
                        Intent intent_scan_settings = new Intent();
                        intent_scan_settings.setClass(MainActivity.this, Activity_ScanSettings.class);
                        startActivity(intent_scan_settings);
                        break;
                    case R.id.draw_Settings_Ly:
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Settings !", Model_GlobalVariable.INFO);
                        Intent intent_settings = new Intent();
                        intent_settings.setClass(MainActivity.this, Activity_Settings.class);
                        startActivity(intent_settings);
                        break;
                    case R.id.draw_About_Ly:
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press About !", Model_GlobalVariable.INFO);
                        Intent intent_about = new Intent();
                        intent_about.setClass(MainActivity.this, Activity_About.class);
                        startActivity(intent_about);
                        break;
                    case R.id.draw_License_Ly:
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press License !", Model_GlobalVariable.INFO);
                        Model_GlobalVariable.DisplayLicenseDialog(MainActivity.this);
                        break;
                }
            }
        }
    };

    /**
     * Settings, About, License and the two discovery tiles need no storage access and always
     * return true. Any other id needs READ_EXTERNAL_STORAGE to be granted. If it is not, read and
     * write access are both requested with request code 0 and false is returned. For example,
     * tapping the Images tile without permission shows the prompt and opens no activity. Only read
     * permission is checked here, though write is requested as well.
     */
    private boolean To_Get_Permissions(int id){
        boolean isPer = false;
        int permission = ActivityCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (id != R.id.draw_Settings_Ly &&
                id != R.id.draw_About_Ly &&
                id != R.id.draw_License_Ly &&
                id != R.id.Main_DiscoverPrint_Ly &&
                id != R.id.Main_DiscoverScan_Ly ) {
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user

                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0 );
            } else {
                isPer = true;
            }
        } else {
            isPer = true;
        }
        return isPer;
    }

    /**
     * Creates the job if needed, like init_wsd, then reads the stored IP for the given device
     * type. A missing IP is logged and nothing starts. A type that matches neither constant does
     * nothing.
     */
    private void do_UpdatePeriodic( int device_type ){

        if ( mWSD_JOB == null ) {
            mWSD_JOB = new WSD_JOB(MainActivity.this,handler_wsd_job);
        }

        if ( device_type == Model_GlobalVariable.DEF_WSDJOB_PRINT ) { // print device
            String Print_Device_IP = Model_GlobalVariable.Read_String_spEditor(
                    this,
                    "Print Device IP" ,
                    null);

            if ( Print_Device_IP == null ) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG,"The target IP is null !",Model_GlobalVariable.INFO);
                return ;
            }
            // Starts periodic print updates for the stored printer IP.
            mWSD_JOB.do_UpdatePrintRunning_start( Print_Device_IP );
        }
        if ( device_type == Model_GlobalVariable.DEF_WSDJOB_SCAN ) { // Scan device
            String Scan_Device_IP = Model_GlobalVariable.Read_String_spEditor(
                    this,
                    "Scan Device IP" ,
                    null);

            if ( Scan_Device_IP == null ) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG,"The target IP is null !",Model_GlobalVariable.INFO);
                return ;
            }
            // Starts periodic scan updates for the stored scanner IP.
            mWSD_JOB.do_UpdateScanRunning_start(Scan_Device_IP);
        }
    }
    /**
     * Unlike do_UpdatePeriodic, this never creates a job. With no job it logs and returns, because
     * there is nothing running to stop.
     */
    private void do_UpdatePeriodic_Stop( int device_type ){
        if ( mWSD_JOB == null ) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG,"do_UpdatePeriodic_Stop by null target",Model_GlobalVariable.ERROR);
            return ;
        }
        if ( device_type == Model_GlobalVariable.DEF_WSDJOB_PRINT ) { // print device
            mWSD_JOB.do_UpdatePrintRunning_stop();
        }
        if ( device_type == Model_GlobalVariable.DEF_WSDJOB_SCAN ) { // scan device
            mWSD_JOB.do_UpdateScanRunning_stop();
        }
    }
}
