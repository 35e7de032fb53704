/*
 * Shows the recent printer or scanner history as a vertical list and lets the user pick one device
 * from it. onCreateView reads the history type from the arguments, init_Data loads the matching
 * entries from the Model_Recent database, and init_screen binds them to the recycler adapter.
 * start_update_recent hands the loaded list to a WSD_JOB, whose finish message comes back through
 * the handler; the handler stores each refreshed device in the database and asks the adapter to
 * refresh. Clicking an entry saves it to history, writes its details through Model_GlobalVariable
 * under print or scan keys, and finishes the hosting activity.
 */
package com.selvania.mobileappgbl3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvania.mobileappgbl3.Model.Adapter_DeviceRecyclerAdapter;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.Model.Model_Recent;
import com.selvania.mobileappgbl3.WSD.WSD_Device;
import com.selvania.mobileappgbl3.WSD.WSD_JOB;

import java.util.List;

public class Fragment_Discovery_Recent extends Fragment implements Adapter_DeviceRecyclerAdapter.OnItemClicked
{
    /**
     * Tag for every log call in this class; it comes from the runtime class, so a subclass would
     * log under its own name.
     */
    private final String ACTIVITY_TAG = getClass().getSimpleName();

    private Context mContext;
    private Adapter_DeviceRecyclerAdapter mDeviceRecyclerAdapter;
    private final int DEF_RECENT_LIST_MAX_COUNT = 5;
    /**
     * Passed to the adapter as the second argument of setListType, beside mDiscoveryType, to mark
     * this list as the recent tab.
     */
    private final int DEF_DISCOVERY_TAB_RECENT = 0;
    // 1 = printer history, 2 = scanner history
    private int mDiscoveryType = Model_GlobalVariable.DEF_WSDJOB_PRINT;
    private String mCheckIP;

    private List<WSD_Device> mWSDDeviceList;
    /**
     * Created on first use by start_update_recent and then reused with the same handler; it stays
     * null if no update was ever started, which do_cancel_update_recent checks.
     */
    private WSD_JOB mWSD_JOB;

    /**
     * Receives messages from the WSD job. DEF_WSD_UPDATERECENT_ENTRY_FINISH brings refreshed results
     * and DEF_WSD_JOB_ERROR reports a job error; all other codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_recent_wsd_job = new Handler()
    {
        @Override
        public void handleMessage(Message msg_up)
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG,"handleMessage("+String.valueOf(msg_up.what)+")"
                    ,Model_GlobalVariable.INFO);

            switch (msg_up.what)
            {
                // recent discovery finished
                case Model_GlobalVariable.DEF_WSD_UPDATERECENT_ENTRY_FINISH:
                    // The field now points to the job's result list, so later clicks in
                    // onItemClick index into this refreshed list rather than the one loaded by
                    // init_Data.
                    mWSDDeviceList = mWSD_JOB.get_DiscoveryRecentResult();

                    for(int i=0;i<mWSDDeviceList.size();i++)
                    {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG,
                                "mWSDDeviceList("+String.valueOf(i)+
                                ") = "+mWSDDeviceList.get(i).getStatus(),
                                Model_GlobalVariable.INFO);

                        // Each device goes through do_UpdateDB, which opens and closes its own
                        // database connection, so a result of three devices costs three open/close
                        // pairs.
                        do_UpdateDB(mWSDDeviceList.get(i));
                    }

                    // Runs only after every device has been written to the database.
                    mDeviceRecyclerAdapter.updateList();
                    break;

                // WSD job error
                case Model_GlobalVariable.DEF_WSD_JOB_ERROR:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG,
                            "We found DEF_WSD_JOB_ERROR !!",
                            Model_GlobalVariable.ERROR);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The framework needs this no-argument constructor to recreate the fragment. Built this way,
     * mDiscoveryType is 1, so the list shows printer history, unless the arguments that the other
     * constructor set are handed back.
     */
    public Fragment_Discovery_Recent()
    {
    }

    @SuppressLint("ValidFragment")
    public Fragment_Discovery_Recent(int discovery_type)
    {
        // The type is kept both in the field and in the arguments bundle: the field serves this
        // instance, and the bundle lets onCreateView restore the type when the framework recreates
        // the fragment through the no-argument constructor.
        mDiscoveryType = discovery_type;
        Bundle args = new Bundle();
        args.putInt("discovery_type", discovery_type);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Arguments win over the field, and the field is the fallback when the key is missing;
        // this must run before init_Data, which queries the database by mDiscoveryType.
        if (getArguments() != null) {
            mDiscoveryType = getArguments().getInt("discovery_type", mDiscoveryType);
        }
        View view = inflater.inflate(R.layout.fragment_discovery_recent, container, false);

        // Order matters: init_screen builds the adapter from mContext and mWSDDeviceList, which
        // init_Data sets.
        init_Data();
        init_screen(view);

        Model_GlobalVariable.LOG(ACTIVITY_TAG,"onCreateView() for Fragment_Discovery_Recent",
                Model_GlobalVariable.INFO);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Model_GlobalVariable.LOG(ACTIVITY_TAG,"onStart() for Fragment_Discovery_Recent",
                Model_GlobalVariable.INFO);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Model_GlobalVariable.LOG(ACTIVITY_TAG,"onPause() for Fragment_Discovery_Recent",
                Model_GlobalVariable.INFO);

        // stop any running WSD job when leaving the screen
        do_cancel_update_recent();
    }

    /**
     * Returns without creating a job when the history is null or empty; otherwise the whole loaded
     * list is sent for refresh, and the result arrives later as DEF_WSD_UPDATERECENT_ENTRY_FINISH
     * on the handler.
     */
    public void start_update_recent()
    {
        if(mWSDDeviceList == null || mWSDDeviceList.size()<1)
            return;

        if(mWSD_JOB==null)
        {
            mWSD_JOB = new WSD_JOB(mContext,handler_recent_wsd_job);
        }

        mWSD_JOB.do_UpdateRecent(mWSDDeviceList);
    }

    /**
     * Loads only the entries whose type equals mDiscoveryType. A null or empty result is only
     * logged, and the list is kept as is for init_screen and start_update_recent.
     */
    public void init_Data()
    {
        mContext = getContext();

        if(mDiscoveryType==Model_GlobalVariable.DEF_WSDJOB_SCAN)
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG,"List for Scanner history!",
                    Model_GlobalVariable.INFO);
        }
        else
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG,"List for Printer history!",
                    Model_GlobalVariable.INFO);
        }

        // The connection is opened, read and closed within this method, so no database handle
        // outlives the call.
        Model_Recent recent_history = new Model_Recent(mContext);
        recent_history.db_open();
        mWSDDeviceList = recent_history.db_getByType(mDiscoveryType);

        if(mWSDDeviceList==null)
            Model_GlobalVariable.LOG(ACTIVITY_TAG,"Get History List fail !!",
                    Model_GlobalVariable.ERROR);
        else if(mWSDDeviceList.size()<=0)
            Model_GlobalVariable.LOG(ACTIVITY_TAG,"Get History List but no entry",
                    Model_GlobalVariable.ERROR);
        else
            Model_GlobalVariable.LOG(ACTIVITY_TAG,"Get "+String.valueOf(mWSDDeviceList.size())+
                    " entry from history list.",Model_GlobalVariable.INFO);

        recent_history.db_close();
    }

    public void init_screen(View view)
    {
        mDeviceRecyclerAdapter = new Adapter_DeviceRecyclerAdapter(mContext,mWSDDeviceList);
        mDeviceRecyclerAdapter.setOnClick(this);
        mDeviceRecyclerAdapter.setListType(mDiscoveryType,DEF_DISCOVERY_TAB_RECENT);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView mRecyclerView =  view.findViewById(R.id.rv_recent_device);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mDeviceRecyclerAdapter);
    }

    /**
     * Writes one refreshed device back to history with db_UpdateEntry, using a fresh connection
     * for each call.
     */
    public void do_UpdateDB(WSD_Device w)
    {
        Model_GlobalVariable.LOG(ACTIVITY_TAG,"do_UpdateDB: "+w.getIP(),Model_GlobalVariable.INFO);

        Model_Recent recent_history = new Model_Recent(mContext);
        recent_history.db_open();
        recent_history.db_UpdateEntry(w);
        recent_history.db_close();
    }

    /**
     * With no job yet, for example when start_update_recent returned early on an empty list, only
     * an error is logged and nothing is cancelled.
     */
    public void do_cancel_update_recent()
    {
        Model_GlobalVariable.LOG(ACTIVITY_TAG,"do_cancel_update_recent()",
                Model_GlobalVariable.INFO);

        if (mWSD_JOB == null)
        {
            Model_GlobalVariable.LOG(ACTIVITY_TAG,"do_cancel_current_job() with null job !",
                    Model_GlobalVariable.ERROR);
            return;
        }

        mWSD_JOB.do_thread_job_Cancel();
    }

    /**
     * position is used directly as an index into mWSDDeviceList. The device is
     * saved to history first, then its details are stored, then the activity is finished.
     */
    @Override
    public void onItemClick(int position)
    {
        Model_GlobalVariable.LOG
                (
                ACTIVITY_TAG
                ,"Click Device : ("+String.valueOf(position)+")"+mDeviceRecyclerAdapter.getItem(position).getFriendlyName()
                ,Model_GlobalVariable.INFO
                );

        // The log line above reads the name from the adapter, while the device itself is taken
        // from mWSDDeviceList at the same position.
        WSD_Device w = mWSDDeviceList.get(position);

        // History is written before the type switch, so it happens for every type, including the
        // default branch, which stores nothing else.
        save_target_device_to_history(w);

        // Print and scan use separate key sets, so picking a scanner leaves the stored printer
        // untouched and vice versa. For example, with DEF_WSDJOB_SCAN the device is stored under
        // Scan Device Name, IP, Status, Pdf, Color and Duplex.
        switch (mDiscoveryType)
        {
            case Model_GlobalVariable.DEF_WSDJOB_PRINT:
                Model_GlobalVariable.g().Write_String_spEditor(mContext,"Print Device Name"
                        ,w.getFriendlyName());
                Model_GlobalVariable.g().Write_String_spEditor(mContext,"Print Device IP"
                        ,w.getIP());

                Model_GlobalVariable.g().Write_String_spEditor(mContext,"Print Device Status"
                        ,w.getStatus());

                // Feature Limit, etc
                Model_GlobalVariable.g().Write_Bool_spEditor(mContext,"Print Device Pdf"
                        ,w.getPDFPrint());
                Model_GlobalVariable.g().Write_Bool_spEditor(mContext,"Print Device Color"
                        ,w.getColorPrint());
                Model_GlobalVariable.g().Write_Bool_spEditor(mContext,"Print Device Duplex"
                        ,w.getDuplexPrint());


                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"Target Printer : "+w.getFriendlyName()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"            IP : "+w.getIP()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"        Status : "+w.getStatus()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"     PDF Print : "+w.getPDFPrint()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"   Color Print : "+w.getColorPrint()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"  Duplex Print : "+w.getDuplexPrint()
                        ,Model_GlobalVariable.INFO);
                break;



            // The scan branch reads getPDF, getColorScan and getDuplex, not the print getters used
            // above.
            case Model_GlobalVariable.DEF_WSDJOB_SCAN:
                Model_GlobalVariable.g().Write_String_spEditor(mContext,"Scan Device Name"
                        ,w.getFriendlyName());
                Model_GlobalVariable.g().Write_String_spEditor(mContext,"Scan Device IP"
                        ,w.getIP());

                Model_GlobalVariable.g().Write_String_spEditor(mContext,"Scan Device Status"
                        ,w.getStatus());

                // Feature Limit, etc
                Model_GlobalVariable.g().Write_Bool_spEditor(mContext,"Scan Device Pdf"
                        ,w.getPDF());
                Model_GlobalVariable.g().Write_Bool_spEditor(mContext,"Scan Device Color"
                        ,w.getColorScan());
                Model_GlobalVariable.g().Write_Bool_spEditor(mContext,"Scan Device Duplex"
                        ,w.getDuplex());

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"Target Scanner : "+w.getFriendlyName()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"            IP : "+w.getIP()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"        Status : "+w.getStatus()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"   Scan To PDF : "+w.getPDF()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"    Color Scan : "+w.getColorScan()
                        ,Model_GlobalVariable.INFO);

                Model_GlobalVariable.LOG
                        (
                        ACTIVITY_TAG
                        ,"   Duplex Scan : "+w.getDuplex()
                        ,Model_GlobalVariable.INFO);
                break;

            default:

                break;

        }


        //close the Activity.
        getActivity().finish();
    }

    /**
     * Adds the picked device with db_add, whereas refreshed job results go through db_UpdateEntry
     * in do_UpdateDB.
     */
    private void save_target_device_to_history(WSD_Device w)
    {
        Model_Recent history = new Model_Recent(mContext);
        history.db_open();

        Model_GlobalVariable.LOG(ACTIVITY_TAG,"Save history : "+
                w.getFriendlyName(),Model_GlobalVariable.INFO);

        history.db_add(w);
        history.db_close();
    }
}
