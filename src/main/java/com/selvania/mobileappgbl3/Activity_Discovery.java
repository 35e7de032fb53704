/*
 * Hosts three tabs (recent, Wi-Fi and QR code) in a ViewPager for choosing a printer or scanner,
 * depending on the discovery type passed in the launching Intent. toActivityJob turns job codes
 * into actions on this screen: opening the subnet screen, showing or closing the shared progress
 * dialog, and toggling the menu. A QR scan result arrives in onActivityResult and goes to
 * check_device_QR, which starts a WSD_JOB against the scanned address. The job reports back
 * through a Handler. On success the device is written to shared preferences and to the history
 * database and the screen closes; otherwise an error dialog names the address. mPageSelected
 * follows the current tab, so the menu is shown and acts only on the Wi-Fi tab.
 */
package com.selvania.mobileappgbl3;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvania.mobileappgbl3.Model.Activity_TisBase;
import com.selvania.mobileappgbl3.Model.Adapter_Discovery_FragmentPagerAdapter;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.Model.Model_Recent;
import com.selvania.mobileappgbl3.WSD.WSD_Device;
import com.selvania.mobileappgbl3.WSD.WSD_JOB;

import java.util.ArrayList;
import java.util.List;

public class Activity_Discovery extends Activity_TisBase implements Fragment_Discovery_Wifi.FragmentListener_Wifi
{
	private final String        ACTIVITY_TAG    = this.getClass().getSimpleName();

	/**
	 * The pager widget that hosts the recent, Wi-Fi and QR code discovery tabs.
	 */

    public ViewPager                                mViewPager;
	private TabLayout                               mTabs;
    private Context 				                mContext;
    private ProgressDialog			                mProgressDialog;
    private Adapter_Discovery_FragmentPagerAdapter 	myFragmentAdapter;
    /**
     * Created on the first QR lookup and reused for later ones; null until then.
     */
    private WSD_JOB                                 mWSD_JOB;
    /**
     * The last non-empty QR scan text, kept so the connect-failure dialog can show which address
     * failed.
     */
    private String                                  mManualIP;

    /**
     * Job codes dispatched by toActivityJob; the subnet code also serves as the request code when
     * the subnet screen is started.
     */
    public static final int                         DEF_FRAGMENT_REQUEST_JOB_SUBNET         = 1;
    public static final int                         DEF_FRAGMENT_REQUEST_JOB_OPENDISCOVERYDIALOG         = 2;
    public static final int                         DEF_FRAGMENT_REQUEST_JOB_DISMISSDISCOVERYDIALOG         = 3;
    public static final int                         DEF_FRAGMENT_REQUEST_JOB_CURRENTITEM    = 4;
    public static final int                         DEF_FRAGMENT_REQUEST_JOB_MENU_VISIBLE   = 5;
    public static final int                         DEF_FRAGMENT_REQUEST_JOB_MENU_INVISIBLE = 6;
    /**
     * The request code ZXing uses for the scan result that onActivityResult receives.
     */
    public static final int                         DEF_FRAGMENT_REQUEST_JOB_QRCODE         = IntentIntegrator.REQUEST_CODE;       // Scan QR Code
    /**
     * Either DEF_WSDJOB_SCAN or the printing default. It decides whether a scanned address is
     * queried as a scanner or a printer, and it is passed to the recent and Wi-Fi fragments.
     */
    private int                                     mDiscoveryType;
    /**
     * These tab indexes must match the order in which setViewPager adds the fragments and
     * setTabLayout names the tabs.
     */
    private final int                               DEF_DISCOVERY_TAB_RECENT                = 0;
    private final int                               DEF_DISCOVERY_TAB_WIFI                  = 1;
    private final int                               DEF_DISCOVERY_TAB_QR                    = 2;
    /**
     * Index of the visible tab. The menu click handler reads it to decide whether to restart Wi-Fi
     * discovery.
     */
    private int                                     mPageSelected;


    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_discovery);
		// getExtras() returns null when the Intent carries no extras, so the launcher must supply
		// a Bundle. A missing key falls back to printing.
		Bundle bundle = this.getIntent().getExtras();
		mDiscoveryType = bundle.getInt("BUNDLE_DISCOVERY", Model_GlobalVariable.DEF_WSDJOB_PRINT);
		// init_screen must run first because it finds mViewPager and mTabs. setTabLayout must
		// follow setViewPager because tabs are built from the adapter's pages.
		init_screen();
		setViewPager();
		setTabLayout();
	}

	/* Handles the results of the WSD jobs started for a device address read from a QR code:
     * on success the device is stored as the current target and added to the history.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_discovery_wsd_job = new Handler(){
        // Created as a field on the activity's main thread, so WSD job results are handled on the
        // UI thread and may touch dialogs and finish().
        public void handleMessage (Message msg)
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage(" + String.valueOf(msg.what) + ")", Model_GlobalVariable.INFO);
            switch(msg.what)
            {
                case Model_GlobalVariable.DEF_WSD_GETPRINTERELEMENT_FINISH:     // printer information received
                {
                    WSD_Device w_print = mWSD_JOB.get_PrinterInfo();
                    // A device counts as found only if its status text differs from the offline
                    // string and it has an IP. getStatus() is expected to be non-null here.
                    if(!(w_print.getStatus().equals(mContext.getResources().getString(R.string.str_devicestatus_offline))) && (w_print.getIP() != null))
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found " + w_print.getIP() + " devices(printer) !!", Model_GlobalVariable.INFO);
                        // The printer target is stored under "Print Device" keys, separate from
                        // the "Scan Device" keys, so a printer and a scanner can be chosen
                        // independently.
                        Model_GlobalVariable.Write_String_spEditor(mContext, "Print Device Name", w_print.getFriendlyName());
                        Model_GlobalVariable.Write_String_spEditor(mContext, "Print Device IP", w_print.getIP());
                        // The status is saved as ready whatever non-offline status the device
                        // reported.
                        Model_GlobalVariable.Write_String_spEditor(mContext, "Print Device Status", mContext.getResources().getString(R.string.str_devicestatus_ready));
                        Model_GlobalVariable.Write_Bool_spEditor(mContext, "Print Device Color", w_print.getColorPrint());
                        Model_GlobalVariable.Write_Bool_spEditor(mContext, "Print Device Pdf", w_print.getPDFPrint());
                        Model_GlobalVariable.Write_Bool_spEditor(mContext, "Print Device Duplex", w_print.getDuplexPrint());
                        save_target_device_to_history(w_print);
                        // The dialog is closed before finish() so it is not left on a window that
                        // is going away.
                        dismiss_DiscoveryDialog();
                        finish();
                    }
                    else
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD GETPRINTERELEMENT Error ... !", Model_GlobalVariable.INFO);
                        dismiss_DiscoveryDialog();
                        // mManualIP holds the raw scanned text, which is appended to the failure
                        // message.
                        do_ConnectQRCodeFail(mManualIP);
                    }
                    break;
                }
                case Model_GlobalVariable.DEF_WSD_GETPRINTERELEMENT_ERROR:     // printer information request failed
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD GETPRINTERELEMENT Error ... !", Model_GlobalVariable.INFO);
                    dismiss_DiscoveryDialog();
                    do_ConnectQRCodeFail(mManualIP);
                    break;
                }
                case Model_GlobalVariable.DEF_WSD_GETSCANNERELEMENT_FINISH:     // scanner information received
                {
                    WSD_Device w_scan = mWSD_JOB.get_ScannerInfo();
                    if(!(w_scan.getStatus().equals(mContext.getResources().getString(R.string.str_devicestatus_offline))) && (w_scan.getIP() != null))
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found " + w_scan.getIP() + " devices(scanner) !!", Model_GlobalVariable.INFO);
                        Model_GlobalVariable.Write_String_spEditor(mContext, "Scan Device Name", w_scan.getFriendlyName());
                        Model_GlobalVariable.Write_String_spEditor(mContext, "Scan Device IP", w_scan.getIP());
                        Model_GlobalVariable.Write_String_spEditor(mContext, "Scan Device Status", mContext.getResources().getString(R.string.str_devicestatus_ready));
                        Model_GlobalVariable.Write_Bool_spEditor(mContext, "Scan Device Pdf", w_scan.getPDF());
                        Model_GlobalVariable.Write_Bool_spEditor(mContext, "Scan Device Color", w_scan.getColorScan());
                        Model_GlobalVariable.Write_Bool_spEditor(mContext, "Scan Device Duplex", w_scan.getDuplex());
                        save_target_device_to_history(w_scan);
                        dismiss_DiscoveryDialog();
                        finish();
                    }
                    else
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD GETSCANNERELEMENT Error ... !", Model_GlobalVariable.INFO);
                        dismiss_DiscoveryDialog();
                        do_ConnectQRCodeFail(mManualIP);
                    }
                    break;
                }
                case Model_GlobalVariable.DEF_WSD_GETSCANNERELEMENT_ERROR:    // scanner information request failed
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD GETSCANNERELEMENT Error ... !", Model_GlobalVariable.INFO);
                    dismiss_DiscoveryDialog();
                    do_ConnectQRCodeFail(mManualIP);
                    break;
                }
                // A general job error only closes the dialog and shows no message to the user.
                case Model_GlobalVariable.DEF_WSD_JOB_ERROR:    // general WSD job error
                {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found DEF_WSD_JOB_ERROR !!", Model_GlobalVariable.ERROR);
                    dismiss_DiscoveryDialog();
                    break;
                }
            }
        }
    };

    @Override
    public void findView() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void setActionBar() {
        setActivityTitle(mContext.getResources().getString(R.string.str_discover_title));
        // The menu click restarts Wi-Fi discovery only when the Wi-Fi tab is current. On any other
        // tab the click is consumed and does nothing.
        setMenu(R.menu.menu_activity_discovery, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "onClick menu item : " + item.getTitle(), Model_GlobalVariable.INFO);
                if(mPageSelected == DEF_DISCOVERY_TAB_WIFI)
                {
                    // The cast assumes position 1 holds the Fragment_Discovery_Wifi added in
                    // setViewPager.
                    Fragment_Discovery_Wifi mFragment = (Fragment_Discovery_Wifi) myFragmentAdapter.getItem(DEF_DISCOVERY_TAB_WIFI);
                    mFragment.start_discovery();
                }
                return true;
            }
        });
    }

    @Override
    public void toActivityJob(int job) {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "toActivityJob(): job = " + String.valueOf(job), Model_GlobalVariable.INFO);
        switch(job) {
            case DEF_FRAGMENT_REQUEST_JOB_SUBNET:
            {
                setSubnet();
                break;
            }
            case DEF_FRAGMENT_REQUEST_JOB_OPENDISCOVERYDIALOG:
            {
                start_DiscoveryDialog();
                break;
            }
            case DEF_FRAGMENT_REQUEST_JOB_DISMISSDISCOVERYDIALOG:
            {
                dismiss_DiscoveryDialog();
                break;
            }
            case DEF_FRAGMENT_REQUEST_JOB_MENU_VISIBLE:
            {
                set_MenuVisibility(true);
                break;
            }
            case DEF_FRAGMENT_REQUEST_JOB_MENU_INVISIBLE:
            {
                set_MenuVisibility(false);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onWindowFocusChanged(" + String.valueOf(hasFocus) + ") !", Model_GlobalVariable.INFO);
        mPageSelected = mViewPager.getCurrentItem();
        if(mPageSelected == DEF_DISCOVERY_TAB_WIFI)
            set_MenuVisibility(true);
        else
            set_MenuVisibility(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onConfigurationChanged() !", Model_GlobalVariable.INFO);
    }

    /**
     * Public wrapper around the base class's setMenuVisibility, used by toActivityJob.
     */
    public void set_MenuVisibility(boolean val)
    {
        setMenuVisibility(val);
    }

	private void init_screen()
	{
		mTabs = (TabLayout) findViewById(R.id.tl_discovery_tabs);
		mViewPager = (ViewPager) findViewById(R.id.vp_dicovery_viewpager);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onActivityResult() requestCode = " + requestCode, Model_GlobalVariable.INFO);
        if(resultCode != RESULT_OK)
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "onActivityResult() != Activity.RESULT_OK", Model_GlobalVariable.INFO);
        switch (requestCode)
        {
            case DEF_FRAGMENT_REQUEST_JOB_QRCODE:
            {   //----- get the scan result -----
                // For a cancelled scan ZXing returns a result whose contents are null, so that
                // case ends in the log branch below without showing a dialog.
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanningResult != null)
                {
                    if(scanningResult.getContents() != null)
                    {   //----- we have a result -----
                        String scanContent = scanningResult.getContents();
                        // An empty scan is ignored silently, with no lookup and no dialog.
                        if(!scanContent.equals("")) {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "QR Scan content: " + scanContent, Model_GlobalVariable.INFO);
                            // Stored before the lookup starts, so a later failure message can name
                            // the address.
                            mManualIP = scanContent;
                            check_device_QR(scanContent);
                        }
                    }
                    else
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "scanningResult = null !", Model_GlobalVariable.ERROR);
                    }
                }
                else
                {   //----- invalid scan data -----
                    // A null parse result is treated as a failed scan and reported with a dialog.
                    super.onActivityResult(requestCode, resultCode, intent);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "QRCode Scan Error !", Model_GlobalVariable.ERROR);
                    do_ScanQRCodeFail();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Activity_Discovery onResume() !", Model_GlobalVariable.INFO);
    }

    private void setViewPager()
    {
        // The recent and Wi-Fi fragments receive the discovery type; the QR fragment does not.
        Fragment_Discovery_Recent mFragment_Recent = new Fragment_Discovery_Recent(mDiscoveryType);
        Fragment_Discovery_Wifi mFragment_Wifi = new Fragment_Discovery_Wifi(mDiscoveryType);
        Fragment_Discovery_QRcode mFragment_QRCode = new Fragment_Discovery_QRcode();
        List<Fragment> mFragmentList = new ArrayList<Fragment>();
        mFragmentList.add(mFragment_Recent);
        mFragmentList.add(mFragment_Wifi);
        mFragmentList.add(mFragment_QRCode);
        myFragmentAdapter = new Adapter_Discovery_FragmentPagerAdapter(getSupportFragmentManager(), mFragmentList);
    /* Set up the ViewPager with the sections adapter */
        mViewPager.setAdapter(myFragmentAdapter);
        // The pager opens on the Wi-Fi tab. The page listener is added after this call, so this
        // first selection does not go through onPageSelected.
        mViewPager.setCurrentItem(DEF_DISCOVERY_TAB_WIFI);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Now onPageSelected: " + String.valueOf(position), Model_GlobalVariable.INFO);
                mPageSelected = position;
                if(position == DEF_DISCOVERY_TAB_WIFI) {
                    setMenuVisibility(true);
                    Fragment_Discovery_Wifi mFragment = (Fragment_Discovery_Wifi) myFragmentAdapter.getItem(DEF_DISCOVERY_TAB_WIFI);
                    mFragment.start_discovery();
                }
                if(position == DEF_DISCOVERY_TAB_RECENT) {
                    setMenuVisibility(false);
                    Fragment_Discovery_Recent mFragment = (Fragment_Discovery_Recent) myFragmentAdapter.getItem(DEF_DISCOVERY_TAB_RECENT);
                    mFragment.start_update_recent();
                }
                if(position == DEF_DISCOVERY_TAB_QR) {
                    setMenuVisibility(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setTabLayout() {
        // setupWithViewPager creates one tab per adapter page before the titles are set, so
        // getTabAt would return null if the adapter held fewer than three pages.
        mTabs.setupWithViewPager(mViewPager);
        mTabs.getTabAt(DEF_DISCOVERY_TAB_RECENT).setText(R.string.str_fragment_recent);
        mTabs.getTabAt(DEF_DISCOVERY_TAB_WIFI).setText(R.string.str_fragment_wifi);
        mTabs.getTabAt(DEF_DISCOVERY_TAB_QR).setText(R.string.str_fragment_qrcode);
    }

    public void setSubnet()
    {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Add Subnet !", Model_GlobalVariable.INFO);
        Intent intent_subnet= new Intent();
        intent_subnet.setClass(this, Activity_Discovery_Subnet.class);
        // The result of this request reaches onActivityResult, which has no case for this code.
        startActivityForResult(intent_subnet, DEF_FRAGMENT_REQUEST_JOB_SUBNET);
    }

    /* check_device_QR()
    *  Asks the device at the scanned address for its scanner or printer information.
    */
    private void check_device_QR(String protocol_ip)
    {
        // The job is given handler_discovery_wsd_job, so every result of every lookup comes back
        // through that Handler.
        if(mWSD_JOB == null)
        {
            mWSD_JOB = new WSD_JOB(mContext, handler_discovery_wsd_job);
        }
        if(protocol_ip == null)
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "The target IP is null !", Model_GlobalVariable.INFO);
        }
        else {
            start_DiscoveryDialog();
            if (mDiscoveryType == Model_GlobalVariable.DEF_WSDJOB_SCAN)    // scanner
                mWSD_JOB.do_GetScannerInfo(protocol_ip + ":80");
            else
                mWSD_JOB.do_GetPrinterInfo(protocol_ip + ":80");
        }
    }

    public void do_ScanQRCodeFail()
    {
        // The empty OK listener is enough, because the dialog closes by default when a button is
        // clicked.
        AlertDialog.Builder qr_scan_fail = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.str_qr_err_title))
                .setMessage(getResources().getText(R.string.str_qr_err_scan_msg))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        qr_scan_fail.show();
    }

    public void do_ConnectQRCodeFail(String ip)
    {
        AlertDialog.Builder qr_connect_fail = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.str_qr_err_title))
                .setMessage(getResources().getText(R.string.str_qr_err_connect_msg)+ip)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        qr_connect_fail.show();
    }

    public void start_DiscoveryDialog()
    {
        // An existing dialog is reused while it is open. dismiss_DiscoveryDialog clears the field,
        // so the next call builds a new one.
        if(mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(mContext);
        }
        mProgressDialog.setTitle(R.string.str_wifi_dialog_title);
        mProgressDialog.setMessage(getResources().getText(R.string.str_wifi_dialog_msg));
        // Back may close the dialog but a touch outside may not. Closing with Back sets no cancel
        // listener, so jobs are stopped only by the Cancel button.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Cancel asks the Wi-Fi fragment to cancel its current job, cancels this screen's own
        // device lookup, and then closes the dialog.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Fragment_Discovery_Wifi mFragment = (Fragment_Discovery_Wifi) myFragmentAdapter.getItem(DEF_DISCOVERY_TAB_WIFI);
                mFragment.do_cancel_current_job();
                // mWSD_JOB is still null if no QR lookup has started yet.
                if (mWSD_JOB != null) {
                    mWSD_JOB.do_thread_job_Cancel();
                }
                dialog.dismiss();
            }
        });
        mProgressDialog.show();
    }

    public void dismiss_DiscoveryDialog()
    {
        if(mProgressDialog != null)
            mProgressDialog.dismiss();
        // Cleared even if it was already null, so start_DiscoveryDialog always builds a fresh
        // dialog after a dismiss.
        mProgressDialog = null;
    }

    private void save_target_device_to_history(WSD_Device w)
    {
        // The history database is opened, written and closed for each saved device, so no
        // connection is held between saves.
        Model_Recent history = new Model_Recent(mContext);
        history.db_open();
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Save history : " + w.getFriendlyName(), Model_GlobalVariable.INFO);
        history.db_add(w);
        history.db_close();
    }

}
