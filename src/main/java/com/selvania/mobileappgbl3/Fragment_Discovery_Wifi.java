/*
 * Lets the user pick a printer or scanner on Wi-Fi, either from a WSD discovery list or by typing
 * an IP address or host name, and saves the choice before closing the activity. onCreateView reads
 * the print or scan type from the arguments, builds the device list and adapter, and wires the
 * bottom navigation. onResume then shows the search panel, which runs start_discovery; that
 * creates a fresh WSD_JOB whose replies arrive on handler_wifi_wsd_job and fill the adapter. The
 * manual path goes from the floating button, through a background name lookup and
 * handler_check_hostname where needed, to check_device_manual, and its element reply on the same
 * handler saves the device to preferences and history. Dialog, menu and subnet requests go to the
 * host through mListener, so the host activity is expected to implement FragmentListener_Wifi.
 */
package com.selvania.mobileappgbl3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Adapter_DeviceRecyclerAdapter;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.Model.Model_Recent;
import com.selvania.mobileappgbl3.WSD.WSD_Device;
import com.selvania.mobileappgbl3.WSD.WSD_JOB;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Fragment_Discovery_Wifi extends Fragment implements  Adapter_DeviceRecyclerAdapter.OnItemClicked {
    /**
     * Log tag for every LOG call here, taken at run time from the simple class name.
     */
    private final String ACTIVITY_TAG = this.getClass().getSimpleName();

    private Context mContext;
    private View mView;
    private Adapter_DeviceRecyclerAdapter mDeviceRecyclerAdapter;

    private List<WSD_Device> mWSDDeviceList;

    /**
     * start_discovery replaces this with a new job on every run, while check_device_manual only
     * creates one when none exists yet.
     */
    private WSD_JOB mWSD_JOB;                                                               //use to send&get the WSD packet

    /**
     * Print or scan type. It is passed to do_Discovery and setListType, and check_device_manual
     * uses it to choose the scanner or the printer element request.
     */
    private int mDiscoveryType;
    /**
     * Index of the Wi-Fi tab in tl_discovery_tabs, also passed to the adapter's setListType.
     */
    private final int DEF_DISCOVERY_TAB_WIFI = 1;                               //check the discovery tab select

    /**
     * The search list panel and the manual entry panel; updateBottomNavigationViewCurrentItem
     * keeps exactly one of them visible.
     */
    private LinearLayout mLinearLayout_search;
    private CoordinatorLayout mCoordinator_manual;

    //search by bottom navigation view
    private final int DEF_DISCOVERY_BOTTOMSELECT_SEARCH = 0;
    private final int DEF_DISCOVERY_BOTTOMSELECT_MANUAL = 1;
    /**
     * Current bottom panel. start_discovery refuses to run unless this is
     * DEF_DISCOVERY_BOTTOMSELECT_SEARCH.
     */
    private int mBottomSelect;

    private EditText mEditTextUserInput;
    private TextView mTextViewConnectInfo;
    /**
     * Address for the manual request. The button handler sets it on the UI thread, or the lookup
     * thread sets it before posting its OK message; it is also shown in the failure dialogs.
     */
    private String mManualIP;

    private ProgressDialog mProgressDialog;

    /**
     * Host callback set in onAttach; it stays null if the host does not implement
     * FragmentListener_Wifi.
     */
    public FragmentListener_Wifi mListener;

    /**
     * The framework recreates fragments through the no-arg constructor, so the type is kept in the
     * arguments too, which it hands back to the recreated fragment.
     */
    @SuppressLint("ValidFragment")
    public Fragment_Discovery_Wifi(int discovery_type) {
        mDiscoveryType = discovery_type;
        Bundle args = new Bundle();
        args.putInt("discovery_type", discovery_type);
        setArguments(args);
    }

    /**
     * Defaults to print; onCreateView replaces the value only when arguments were set.
     */
    public Fragment_Discovery_Wifi() {
        // Required empty public constructor
        mDiscoveryType = Model_GlobalVariable.DEF_WSDJOB_PRINT;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The Context overload acts only above API 22 and the Activity overload only at 22 or
        // below, so mListener is assigned once whichever one the platform calls.
        if (Build.VERSION.SDK_INT > 22) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "onAttach(Context) at Build.VERSION.SDK_INT = " + String.valueOf(Build.VERSION.SDK_INT), Model_GlobalVariable.INFO);
            if (context instanceof FragmentListener_Wifi) {
                mListener = (FragmentListener_Wifi) context;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Counterpart of onAttach(Context), used on API 22 and lower.
        if (Build.VERSION.SDK_INT <= 22) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "onAttach(Activity) at Build.VERSION.SDK_INT = " + String.valueOf(Build.VERSION.SDK_INT), Model_GlobalVariable.INFO);
            if (activity instanceof FragmentListener_Wifi) {
                mListener = (FragmentListener_Wifi) activity;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs which kind of device is being searched for.
        switch (mDiscoveryType) {
            case Model_GlobalVariable.DEF_WSDJOB_PRINT:
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "onResume() - Search for Printer", Model_GlobalVariable.INFO);
                break;
            case Model_GlobalVariable.DEF_WSDJOB_SCAN:
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "onResume() - Search for Scanner", Model_GlobalVariable.INFO);
                break;
        }

        // The tab layout is in the activity's layout, not this fragment's view.
        // getTabAt(DEF_DISCOVERY_TAB_WIFI) needs at least two tabs.
        TabLayout tabhost_DiscoverTabsLayout = (TabLayout) getActivity().findViewById(R.id.tl_discovery_tabs);
        // Discovery restarts on every resume unless the manual panel is selected.
        if ( tabhost_DiscoverTabsLayout.getTabAt(DEF_DISCOVERY_TAB_WIFI).isSelected() ) {
            // initBottom sets mBottomSelect to search, so the first resume after view creation
            // shows the search panel and starts discovery.
            if (mBottomSelect != DEF_DISCOVERY_BOTTOMSELECT_MANUAL) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "onResume() - start_discovery()", Model_GlobalVariable.INFO);
                updateBottomNavigationViewCurrentItem(DEF_DISCOVERY_BOTTOMSELECT_SEARCH);
            }
        }
    }

    /**
     * Single callback that carries request codes defined in Activity_Discovery, such as opening or
     * dismissing the discovery dialog or the subnet request.
     */
    public interface FragmentListener_Wifi {
        void toActivityJob(int job);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments win over the constructor field, so a fragment recreated through the empty
        // constructor gets back the type it was created with.
        if (getArguments() != null) {
            mDiscoveryType = getArguments().getInt("discovery_type", Model_GlobalVariable.DEF_WSDJOB_PRINT);
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_discovery_wifi, container, false);

        mView = view;

        // init_Data must run before init_screen because the adapter is built over mWSDDeviceList.
        // initBottom runs last, once the panels it toggles have been looked up.
        init_Data();
        init_screen(view);
        initBottom(view);

        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onCreateView() for Fragment_Discovery_Wifi", Model_GlobalVariable.INFO);
        return view;
    }


    private void init_screen(View view) {
        // Context used later by the adapter, WSD_JOB, the alert dialogs, the preferences writes
        // and the history database.
        mContext = this.getContext();

        mLinearLayout_search = (LinearLayout) view.findViewById(R.id.ll_wifi_search);
        mCoordinator_manual = (CoordinatorLayout) view.findViewById(R.id.cl_wifi_manual);

        //set the add new sub-network button
        LinearLayout LinearLayout_AddSubnet = (LinearLayout) view.findViewById(R.id.ll_wifi_subnet);
        // listenerControl tells clicks apart by view id; this row is the only view given to it
        // here.
        LinearLayout_AddSubnet.setOnClickListener(listenerControl);

        //set recycler-view list
        mDeviceRecyclerAdapter = new Adapter_DeviceRecyclerAdapter(mContext, mWSDDeviceList);
        mDeviceRecyclerAdapter.setOnClick(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        //use to display the searching result
        RecyclerView mRecyclerView = (RecyclerView)view.findViewById(R.id.rv_dicovery_wifi_result);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mDeviceRecyclerAdapter);


        //set the search or manual JOB button
        mEditTextUserInput = (EditText) view.findViewById(R.id.et_manual_ip);
        mTextViewConnectInfo = (TextView) view.findViewById(R.id.tv_manual_connect_info);
        // Clears any earlier connection text when the view is built.
        mTextViewConnectInfo.setText("");
        FloatingActionButton fab_manual = (FloatingActionButton) view.findViewById(R.id.fab_wifi_manual);
        fab_manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Click manual search !", Model_GlobalVariable.INFO);

                //check if the input is an IP address
                String user_input = mEditTextUserInput.getText().toString();

                // The dialog opens before either branch. The IP branch closes it through the
                // element reply or error message, and the host name branch through the NG message
                // or, after OK, the same element reply.
                start_DiscoveryDialog();
                // A non-empty result from get_IP is taken to mean the input is already an IP.
                // mManualIP keeps the get_IP result.
                if(!Model_GlobalVariable.get_IP(user_input).equals("")) {
                    //IP address
                    mManualIP = Model_GlobalVariable.get_IP(user_input);
                    // check_device_manual turns this into an http URL on port 80 and sends the
                    // element request.
                    check_device_manual(mManualIP);
                } else {
                    //need to transform the host-name to ip
                    do_HostnameToIP(user_input);
                }
            }
        });
    }



    private void init_Data() {
        // A new empty list is created each time the view is created.
        mWSDDeviceList = new ArrayList<WSD_Device>();
    }

    private void initBottom(View view) {
        BottomNavigationView mBottomNavigationView_bottom = (BottomNavigationView) view.findViewById(R.id.bn_wifi_bottom);

        // The listener both records the choice and switches the visible panel.
        mBottomNavigationView_bottom.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Every new view starts on the search panel.
        mBottomSelect = DEF_DISCOVERY_BOTTOMSELECT_SEARCH;
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // The MENU_VISIBLE and MENU_INVISIBLE codes tell the host which panel was chosen. The
            // panel itself is switched here after mBottomSelect is updated.
            switch (item.getItemId()) {
                case R.id.item_navigation_manual:
                    // Manual entry: the host is told to hide its menu, and no discovery runs while
                    // this is selected.
                    mBottomSelect = DEF_DISCOVERY_BOTTOMSELECT_MANUAL;
                    mListener.toActivityJob(Activity_Discovery.DEF_FRAGMENT_REQUEST_JOB_MENU_INVISIBLE);
                    //setting view as manual search
                    break;
                default:
                    //default as search
                    mBottomSelect = DEF_DISCOVERY_BOTTOMSELECT_SEARCH;
                    mListener.toActivityJob(Activity_Discovery.DEF_FRAGMENT_REQUEST_JOB_MENU_VISIBLE);
                    break;
            }
            // Choosing search runs a new discovery, even when the search item was already
            // selected.
            updateBottomNavigationViewCurrentItem(mBottomSelect);
            // Returning true lets the navigation view show the item as selected.
            return true;
        }
    };

    /**
     * Any index other than the two known ones is handled like search. start_discovery checks
     * mBottomSelect again, so showing the search panel while mBottomSelect is manual would not
     * start a discovery.
     */
    public void updateBottomNavigationViewCurrentItem(int index) {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "updateBottomNavigationViewCurrentItem index : " +String.valueOf(index), Model_GlobalVariable.INFO);
        switch (index) {
            case DEF_DISCOVERY_BOTTOMSELECT_SEARCH:
                mLinearLayout_search.setVisibility(View.VISIBLE);
                mCoordinator_manual.setVisibility(View.GONE);
                start_discovery();
                break;
            case DEF_DISCOVERY_BOTTOMSELECT_MANUAL:
                mLinearLayout_search.setVisibility(View.GONE);
                mCoordinator_manual.setVisibility(View.VISIBLE);
                break;
            default:
                mLinearLayout_search.setVisibility(View.VISIBLE);
                mCoordinator_manual.setVisibility(View.GONE);
                start_discovery();
                break;
        }
    }

    private View.OnClickListener listenerControl = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LinearLayout Ly;

            // The cast holds because this listener is only attached to the ll_wifi_subnet
            // LinearLayout.
            Ly = (LinearLayout) v;

            switch (Ly.getId()) {
                case R.id.ll_wifi_subnet:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Press Add Subnet !", Model_GlobalVariable.INFO);
                    // The host handles adding a subnet; this fragment only forwards the request
                    // code.
                    mListener.toActivityJob(Activity_Discovery.DEF_FRAGMENT_REQUEST_JOB_SUBNET);
                    break;
                default:
                    break;
            }
        }
    };

    private void init_JobData() {
        // Clears the list in place and keeps the same list object.
        if (mWSDDeviceList != null){
            mWSDDeviceList.clear();
        }
    }

    private void init_DeviceList() {
        // Empties the adapter and refreshes it so that old results disappear at once.
        mDeviceRecyclerAdapter.clear();
        mDeviceRecyclerAdapter.updateList();
    }


    /**
     * Written on the UI thread by do_HostnameToIP just before the lookup thread starts, and read
     * by that thread.
     */
    private String mHostName;
    public void start_discovery() {

        // Discovery is skipped while the manual panel is selected, for example when onResume or
        // the default branch of updateBottomNavigationViewCurrentItem calls this.
        if (mBottomSelect != DEF_DISCOVERY_BOTTOMSELECT_SEARCH) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "BottomNavigationView is Manual -> NO start_discovery()", Model_GlobalVariable.INFO);
            return;
        }
        //Clean the result list
        init_JobData();
        // Both the list and the adapter are cleared so that results from an earlier run are not
        // shown beside the new ones.
        init_DeviceList();

        // The dialog stays open until handler_wifi_wsd_job gets DEF_WSD_DISCOVERY_FINISH from the
        // new job or DEF_WSD_JOB_ERROR.
        start_DiscoveryDialog();

        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Fragment_Discovery_Wifi -> start_discovery()", Model_GlobalVariable.INFO);

        //Start to discover items
        // A discovery still running is cancelled, so its end does not end this one.
        if (mWSD_JOB != null && mWSD_JOB.get_WSDJobBusy()) {
            do_cancel_current_job();
        }
        mWSD_JOB = null;
        // The new job posts to the same handler as the old one, so a late finish from the old job
        // reaches the same handler.
        mWSD_JOB = new WSD_JOB(mContext, handler_wifi_wsd_job);
        // The discovery type decides which kind of device the job looks for.
        mWSD_JOB.do_Discovery(mDiscoveryType);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler_check_hostname = new Handler() {

        public void handleMessage(Message msg) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage(" + String.valueOf(msg.what) + ")", Model_GlobalVariable.INFO);
            switch(msg.what) {
                case DEF_MSG_HOSTNAME_RESOLVE_OK:
                    //hostname resolve to ip, process the ip to do discovery
                    check_device_manual(mManualIP);
                    break;
                case DEF_MSG_HOSTNAME_RESOLVE_NG:
                    //cannot resolve, show fail dialog for user
                    dismiss_DiscoveryDialog();
                    // An empty string gives the failure message with no address suffix, because
                    // the name could not be resolved to one.
                    do_ScanManualFail("");
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler_wifi_wsd_job = new Handler() {

        public void handleMessage(Message msg) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage(" + String.valueOf(msg.what) + ")", Model_GlobalVariable.INFO);
            // A reply that arrives after the fragment has left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            WSD_Device w;
            switch(msg.what) {
                case Model_GlobalVariable.DEF_WSD_DISCOVERY_FINISH:
                    // While the current job still runs, a 1 comes from a job it replaced, and is
                    // dropped.
                    if (mWSD_JOB.get_WSDJobBusy()) {
                        break;
                    }
                    // The job's result list replaces the field, and onItemClick later indexes into
                    // it.
                    mWSDDeviceList = mWSD_JOB.get_DiscoveryResult();

                    // A null result counts as no devices: the adapter is emptied, and the dialog
                    // is still dismissed below.
                    if (mWSDDeviceList == null) {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "No valid device found !", Model_GlobalVariable.INFO);
                        mDeviceRecyclerAdapter.clear();
                    } else {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Found " + String.valueOf(mWSDDeviceList.size()) + " devices !!", Model_GlobalVariable.INFO);

                        // The list type is set before any items are added.
                        mDeviceRecyclerAdapter.setListType(mDiscoveryType, DEF_DISCOVERY_TAB_WIFI);
                        for (int i=0; i<mWSDDeviceList.size(); i++) {
                            // Each device is inserted at the current item count, so the adapter
                            // keeps the order of mWSDDeviceList.
                            mDeviceRecyclerAdapter.addItem(mWSDDeviceList.get(i), mDeviceRecyclerAdapter.getItemCount());
                        }


                    }

                    // One refresh after all items have been added.
                    mDeviceRecyclerAdapter.updateList();
                    dismiss_DiscoveryDialog();
                    break;
                case Model_GlobalVariable.DEF_WSD_GETPRINTERELEMENT_FINISH:
                    w = mWSD_JOB.get_PrinterInfo();

                    // An offline status, compared with the localized string resource, or a missing
                    // IP counts as a failed connection.
                    if (w.getStatus().equals(mContext.getResources().getString(R.string.str_devicestatus_offline)) ||  w.getIP() == null) {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD GETPRINTERELEMENT Error ... !", Model_GlobalVariable.INFO);
                        dismiss_DiscoveryDialog();
                        do_ScanManualFail("http://" + mManualIP);
                    } else {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found " + w.getIP() + " devices(printer) !!", Model_GlobalVariable.INFO);
                        mTextViewConnectInfo.setText("");
                        // The device goes to preferences first, then into the history database,
                        // and only then does the host activity finish, which ends the discovery
                        // screen.
                        save_target_device_info(w);
                        save_target_device_to_history(w);
                        dismiss_DiscoveryDialog();

                        getActivity().finish();
                    }
                    break;
                case Model_GlobalVariable.DEF_WSD_GETSCANNERELEMENT_FINISH:
                    // Same as the printer branch, but for the scanner reply and the scanner
                    // preference keys.
                    w = mWSD_JOB.get_ScannerInfo();

                    if (w.getStatus().equals(mContext.getResources().getString(R.string.str_devicestatus_offline)) ||  w.getIP() == null) {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD GETSCANNERELEMENT Error ... !", Model_GlobalVariable.INFO);
                        dismiss_DiscoveryDialog();
                        do_ScanManualFail("http://" + mManualIP);
                    }
                    else {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "We found " + w.getIP() + " devices(scanner) !!", Model_GlobalVariable.INFO);
                        mTextViewConnectInfo.setText("");
                        save_target_device_info(w);
                        save_target_device_to_history(w);
                        dismiss_DiscoveryDialog();

                        getActivity().finish();
                    }
                    break;
                case Model_GlobalVariable.DEF_WSD_GETPRINTERELEMENT_ERROR:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD GETPRINTERELEMENT Error ... !", Model_GlobalVariable.INFO);
                    dismiss_DiscoveryDialog();
                    do_ScanManualFail("http://" + mManualIP);

                    // On an element error the stored print status is also set to offline, along
                    // with the alert.
                    Model_GlobalVariable.Write_String_spEditor(mContext, "Print Device Status", mContext.getResources().getString(R.string.str_devicestatus_offline));

                    break;
                case Model_GlobalVariable.DEF_WSD_GETSCANNERELEMENT_ERROR:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD GETSCANNERELEMENT Error ... !", Model_GlobalVariable.INFO);
                    dismiss_DiscoveryDialog();
                    do_ScanManualFail("http://" + mManualIP);

                    // On a scanner error the stored scan status is set to offline.
                    Model_GlobalVariable.Write_String_spEditor(mContext, "Scan Device Status", mContext.getResources().getString(R.string.str_devicestatus_offline));

                    break;
                case Model_GlobalVariable.DEF_WSD_JOB_ERROR:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "WSD JOB Error ... !", Model_GlobalVariable.INFO);
                    // A general job error only closes the dialog and shows no alert.
                    dismiss_DiscoveryDialog();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Codes for handler_check_hostname only, 0 for resolved and 1 for not resolved; they never
     * reach the WSD handler.
     */
    private final int DEF_MSG_HOSTNAME_RESOLVE_OK = 0;
    private final int DEF_MSG_HOSTNAME_RESOLVE_NG = DEF_MSG_HOSTNAME_RESOLVE_OK+1;

    public void start_DiscoveryDialog(){
        // The host owns the progress dialog; this fragment only asks it to open or close it.
        mListener.toActivityJob(Activity_Discovery.DEF_FRAGMENT_REQUEST_JOB_OPENDISCOVERYDIALOG);
    }

    public void dismiss_DiscoveryDialog(){
        mListener.toActivityJob(Activity_Discovery.DEF_FRAGMENT_REQUEST_JOB_DISMISSDISCOVERYDIALOG);
    }

    public void do_ScanManualFail(String ip) {
        String msg_display = getResources().getText(R.string.str_wifi_manual_connectfail).toString();
        if (!ip.equals("")) {
            //display IP arrive fail
            msg_display = msg_display + " - " + ip;
        }

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.str_qr_err_title)
                .setMessage(msg_display)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Empty handler: pressing OK only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void save_target_device_to_history(WSD_Device w) {
        // Each save opens the history database, adds the device and closes it again.
        Model_Recent history = new Model_Recent(mContext);
        history.db_open();

        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Save history : " + w.getFriendlyName(), Model_GlobalVariable.INFO);
        history.db_add(w);

        history.db_close();
    }

    private void save_target_device_info(WSD_Device w) {
        // The device's own scanner flag picks the preference keys, not mDiscoveryType. Scanners
        // store getPDF, getColorScan and getDuplex, while printers store the Print getters under
        // "Print Device" keys.
        if (w.getTypeIsScanner()) {
            Model_GlobalVariable.Write_String_spEditor(mContext, "Scan Device Name", w.getFriendlyName());
            Model_GlobalVariable.Write_String_spEditor(mContext, "Scan Device IP", w.getIP());
            Model_GlobalVariable.Write_String_spEditor(mContext, "Scan Device Status", w.getStatus());
            Model_GlobalVariable.Write_Bool_spEditor(mContext, "Scan Device Pdf", w.getPDF());
            Model_GlobalVariable.Write_Bool_spEditor(mContext, "Scan Device Color", w.getColorScan());
            Model_GlobalVariable.Write_Bool_spEditor(mContext, "Scan Device Duplex", w.getDuplex());

            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Target Scanner : " + w.getFriendlyName(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "            IP : " + w.getIP(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "        Status : " + w.getStatus(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "   Scan To PDF : " + w.getPDF(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "    Color Scan : " + w.getColorScan(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "   Duplex Scan : " + w.getDuplex(), Model_GlobalVariable.INFO);
        } else {
            Model_GlobalVariable.Write_String_spEditor(mContext, "Print Device Name", w.getFriendlyName());
            Model_GlobalVariable.Write_String_spEditor(mContext, "Print Device IP", w.getIP());
            Model_GlobalVariable.Write_String_spEditor(mContext, "Print Device Status", w.getStatus());
            Model_GlobalVariable.Write_Bool_spEditor(mContext,  "Print Device Pdf", w.getPDFPrint());
            Model_GlobalVariable.Write_Bool_spEditor(mContext, "Print Device Color", w.getColorPrint());
            Model_GlobalVariable.Write_Bool_spEditor(mContext, "Print Device Duplex", w.getDuplexPrint());

            Model_GlobalVariable.LOG(ACTIVITY_TAG, "Target Printer : " + w.getFriendlyName(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "            IP : " + w.getIP(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "        Status : " + w.getStatus(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "     PDF Print : " + w.getPDFPrint(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "   Color Print : " + w.getColorPrint(), Model_GlobalVariable.INFO);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "  Duplex Print : " + w.getDuplexPrint(), Model_GlobalVariable.INFO);
        }
    }


    /**
     * position is an adapter position used to index mWSDDeviceList. This relies on
     * DEF_WSD_DISCOVERY_FINISH appending the devices to the adapter in list order. The chosen
     * device is saved before the activity finishes.
     */
    @Override
    public void onItemClick(int position) {

        // The same list entry is written to preferences and history before the activity finishes.
        save_target_device_info(mWSDDeviceList.get(position));
        save_target_device_to_history(mWSDDeviceList.get(position));

        getActivity().finish();
    }


    private void check_device_manual(String ip) {
        // The existing job is reused if there is one, so a manual request after a discovery goes
        // through the job start_discovery created.
        if (mWSD_JOB == null) {
            mWSD_JOB = new WSD_JOB(mContext, handler_wifi_wsd_job);
        }

        // A null address is only logged; no request is sent.
        if (ip == null) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "The target IP is null !", Model_GlobalVariable.ERROR);
        } else {
            String protocol_ip = "http://" + ip + ":80";    //append http and port to specify target

            // Only the scan type sends the scanner request; every other type sends the printer
            // request.
            if (mDiscoveryType == Model_GlobalVariable.DEF_WSDJOB_SCAN) {
                mWSD_JOB.do_GetScannerInfo(protocol_ip);
            } else {
                mWSD_JOB.do_GetPrinterInfo(protocol_ip);
            }
        }
    }

    /**
     * Asks the current job's thread to cancel; with no job it only logs.
     */
    public void do_cancel_current_job() {
        if (mWSD_JOB == null) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_cancel_current_job() with null job !", Model_GlobalVariable.ERROR);
        } else {
            mWSD_JOB.do_thread_job_Cancel();
        }
    }

    private void do_HostnameToIP(String hostname) {
        // Stores the name for the worker thread to read, then starts that thread.
        mHostName = hostname;
        thread_HostnameToIP();
    }

    /**
     * The name lookup runs on its own thread and reports back only through handler_check_hostname
     * messages.
     */
    private void thread_HostnameToIP() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_HostnameToIP", Model_GlobalVariable.INFO);

        Thread thread_job = new Thread(new Runnable(){
            @Override
            public void run() {

                InetAddress[] hostInetAddress = null;

                try {
                    // getAllByName also accepts a literal address, and it throws
                    // UnknownHostException when the name cannot be resolved.
                    hostInetAddress = InetAddress.getAllByName(mHostName);
                } catch (UnknownHostException e) {
                    e.printStackTrace();

                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "UnknownHostException = " + e.getMessage(), Model_GlobalVariable.ERROR);
                    hostInetAddress = null;
                }


                // The array is null only after the exception, so that case reports NG.
                if (hostInetAddress == null) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_HostnameToIP() = Cannot Resolve the input string.", Model_GlobalVariable.ERROR);
                    handler_check_hostname.sendEmptyMessage(DEF_MSG_HOSTNAME_RESOLVE_NG);
                } else {
                    for (int i=0; i<hostInetAddress.length; i++) {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_HostnameToIP(" + String.valueOf(i) + ") = " + hostInetAddress[i].toString(), Model_GlobalVariable.INFO);
                    }

                    // Only the first address is used. Its InetAddress.toString text (host name,
                    // slash, address) goes through get_IP, and whatever get_IP returns becomes
                    // mManualIP.
                    mManualIP = Model_GlobalVariable.get_IP(hostInetAddress[0].toString());
                    // The OK message is sent after mManualIP is assigned, so the handler reads the
                    // resolved address.
                    handler_check_hostname.sendEmptyMessage(DEF_MSG_HOSTNAME_RESOLVE_OK);
                }
            }
        });
        thread_job.start();

    }
}
