/*
 * Runs WSD device work for a caller: discovery, single and periodic printer or scanner queries, a
 * refresh of a recent-device list, department code checks, scan jobs and print jobs. Most starters
 * interrupt a running worker, record the new state in wsd_job_status and start a thread that
 * builds its own WSD_Main. That thread writes its result into fields such as wsd_main_result or
 * the device lists, then posts an internal code to handler_wsd_job. That handler usually returns
 * the status to idle, sets wsd_job_error and forwards a Model_GlobalVariable code to the caller's
 * handler. The caller then reads the results through the get methods.
 */
package com.selvania.mobileappgbl3.WSD;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapFault;

public class WSD_JOB {

    private final String ACTIVITY_TAG = this.getClass().getSimpleName();
    /**
     * Short pause each worker takes before its network call. Being a sleep, it is where an
     * interrupt from do_thread_job_Cancel is noticed before any request goes out.
     */
    private final int DEF_TIMER_NORMAL_DELAY = 250;
    /**
     * Pause after each entry of the recent-list refresh. The next entry is queried only after it,
     * and an interrupt during it stops the refresh.
     */
    private final int DEF_TIMER_UPDATERECENT_DELAY = 250;
    private final int DEF_TIMER_UPDATEPERIODIC_DELAY = 30000;    //timer for UpdatePeriodic threads

    /**
     * Values returned by get_WSDJobError. The handler sets one when a discovery ends, a print or
     * scan fails, or a worker reports a cancel. Successful prints and scans, single queries and
     * department code checks leave the last value in place.
     */
    public static final int DEF_WSD_JOB_ERR_NONE = 0;
    public static final int DEF_WSD_JOB_ERR_CANCEL = 1;
    public static final int DEF_WSD_JOB_ERR_DISCOVER = 2;
    public static final int DEF_WSD_JOB_ERR_PRINT = 3;
    public static final int DEF_WSD_JOB_ERR_SCAN = 4;

    /**
     * States kept in wsd_job_status. Any value but idle makes get_WSDJobBusy true. Scan and print
     * each pass through two states, and the handler tells their failure phases apart by which
     * state is current.
     */
    private final int DEF_WSD_JOB_DO_IDLE = 0;
    private final int DEF_WSD_JOB_DO_DISCOVERY = 1;
    private final int DEF_WSD_JOB_DO_VERIFYDEPCODE = 2;
    private final int DEF_WSD_JOB_DO_CREATEPRINTJOB = 3;
    private final int DEF_WSD_JOB_DO_SENDDOCUMENT = 4;
    private final int DEF_WSD_JOB_DO_CREATESCANJOB = 5;
    private final int DEF_WSD_JOB_DO_RETRIEVEIMG = 6;
    private final int DEF_WSD_JOB_DO_GETPRINTERELEMENT = 7;
    private final int DEF_WSD_JOB_DO_GETSCANNERELEMENT = 8;
    private final int DEF_WSD_JOB_DO_GETUPDATERECENT = 9;

    /**
     * Codes that the workers post to handler_wsd_job. They stay inside this class and are turned
     * into Model_GlobalVariable codes before they reach the caller.
     */
    private final int DEF_MSG_PROBE_FINISH = 1;
    private final int DEF_MSG_PROBE_GETPRINTERELEMENT_FINISH = 2;
    private final int DEF_MSG_PROBE_GETSCANNERELEMENT_FINISH = 3;
    private final int DEF_MSG_PROBE_GETDEVICEELEMENT_CANCEL = 4;
    private final int DEF_MSG_PRINTJOB_FINISH = 5;
    private final int DEF_MSG_SCANJOB_FINISH = 6;
    private final int DEF_MSG_SINGLE_GETPRINTERELEMENT_FINISH = 7;
    private final int DEF_MSG_SINGLE_GETSCANNERELEMENT_FINISH = 8;
    private final int DEF_MSG_GETUPDATERECENT_FINISH = 9;
    private final int DEF_MSG_CANCEL_JOB = 10;
    private final int DEF_MSG_VERIFY_DEPCODE_FINISH = 11;
    /**
     * Posted only to handler_detect_scan_status_job, never to handler_wsd_job.
     */
    private final int DEF_MSG_DETECT_SCANNER_STATUS = 0;

    private Context mContext;
    /**
     * WSD_Main of the latest scan or print worker. It is kept so do_StopScanRxConnection and the
     * timeout handlers can reach the transfer in progress. It is null until the first such worker
     * starts.
     */
    private WSD_Main mWSD_job;
    /**
     * Caller's handler. setHandlerCaller sends every outcome to it as an empty message with no
     * data attached.
     */
    private Handler mHandlerCaller;

    /**
     * Parameters of the current scan, print or department code job. The scan worker writes
     * scan_adf and scan_pages into this same object, so the caller's object changes too.
     */
    private WSD_Variable mWSDVar;
    /**
     * Image files from the last scan that reached the end of retrieval.
     */
    private List<String> mFilepathList;
    /**
     * Raw probe replies. The element phase reads them one by one and appends the answering devices
     * to mWSDDeviceList.
     */
    private List<WSD_Device> mWSDProbeList = null;
    private List<WSD_Device> mWSDDeviceList = null;
    /**
     * Address for single queries. During a scan it is the scanning device, which the status checks
     * ask.
     */
    private String mQueryIP;
    /**
     * Result of the last status check during image retrieval. Null means the scanner sent no
     * element reply.
     */
    private WSD_Device mWSDQueryDevice;
    private WSD_Device mWSDPrinterDevice;
    /**
     * Latest printer and scanner results. Single queries and pollers both overwrite them.
     */
    private WSD_Device mWSDScannerDevice;

    /**
     * Printer or scanner kind chosen in do_Discovery. The element phase picks its query and its
     * finish message from it.
     */
    private int mDiscoveryType ;
    /**
     * These references are static, so they are shared by every instance of this class. A cancel
     * made through one instance interrupts a worker started by another.
     */
    private static Thread thread_job;
    private static Thread thread_state;
    private static Thread thread_UpdatePeriodicPrinter;                        // Thread for UpdatePeriodic Printer
    private static Thread thread_UpdatePeriodicScanner;                        // Thread for UpdatePeriodic Scanner

    /**
     * wsd_main_result is written by the workers and read by the handler after their message
     * arrives. A worker always assigns it before it posts.
     */
    private int wsd_job_status;
    private int wsd_job_error;
    private int wsd_main_result;
    /**
     * Fault subcode copied from WSD_Main when a scan creation ends in a SOAP fault.
     */
    private String mWSDFaultSubCode;

    /**
     * Loop conditions of the two pollers. Clearing one ends that loop at its next check, even when
     * no interrupt reaches the thread.
     */
    private boolean bUpdatePrintRunning;                                      //Running flag of UpdatePeriodic Printer
    private boolean bUpdateScanRunning;                                       //Running flag of UpdatePeriodic Scanner

    @SuppressLint("HandlerLeak")
    private Handler handler_wsd_job = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage(" + String.valueOf(msg.what) + ")", Model_GlobalVariable.INFO);
            switch (msg.what) {
                // wsd_main_result here is the probe's own result. On success the element phase
                // starts and the caller hears nothing yet. On a cancel the caller still gets the
                // normal discovery finish code, but with a null device list.
                case DEF_MSG_PROBE_FINISH:
                    if (wsd_main_result == WSD_Main.DEF_WSD_ERR_NOERROR) {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Start GetXXXXXElemenet for probe result list.", Model_GlobalVariable.INFO);
                        do_DiscoveryGetInfo(mDiscoveryType);
                    } else {
                        if (wsd_main_result==WSD_Main.DEF_WSD_ERR_JOBCANCEL) { //canceled
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Discover stop by cancel !", Model_GlobalVariable.INFO);
                            set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                            wsd_job_error = DEF_WSD_JOB_ERR_NONE;
                            mWSDDeviceList = null;
                            setHandlerCaller(Model_GlobalVariable.DEF_WSD_DISCOVERY_FINISH);
                        } else {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Probe fail !", Model_GlobalVariable.ERROR);
                            set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                            wsd_job_error = DEF_WSD_JOB_ERR_DISCOVER;
                            mWSDDeviceList = null;
                            setHandlerCaller(Model_GlobalVariable.DEF_WSD_JOB_ERROR);
                        }
                    }
                    break;
                // Reached after a full element phase and also after one cut short by an interrupt.
                // get_DiscoveryResult may therefore be null when the caller gets the finish code.
                case DEF_MSG_PROBE_GETPRINTERELEMENT_FINISH:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Finish Probe with GetPrinterElements()", Model_GlobalVariable.INFO);
                    set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                    wsd_job_error = DEF_WSD_JOB_ERR_NONE;
                    setHandlerCaller(Model_GlobalVariable.DEF_WSD_DISCOVERY_FINISH);
                    break;
                case DEF_MSG_PROBE_GETSCANNERELEMENT_FINISH:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Finish Probe with GetScannerElements()", Model_GlobalVariable.INFO);
                    set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                    wsd_job_error = DEF_WSD_JOB_ERR_NONE;
                    setHandlerCaller(Model_GlobalVariable.DEF_WSD_DISCOVERY_FINISH);
                    break;
                // An error arrives here on three paths: CreatePrintJob failed with the status
                // still at create, SendDocument returned an error, or do_PrintJob found the global
                // cancel flag set. The caller sees each of them as DEF_WSD_JOB_ERROR with
                // DEF_WSD_JOB_ERR_PRINT.
                case DEF_MSG_PRINTJOB_FINISH:
                    set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                    if (wsd_main_result != WSD_Main.DEF_WSD_ERR_NOERROR) {
                        if (wsd_main_result == WSD_Main.DEF_WSD_ERR_PRINT_FAULT) {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Print Job abort with Fault !", Model_GlobalVariable.ERROR);
                        } else {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Print Job finish but Error", Model_GlobalVariable.ERROR);
                        }
                        wsd_job_error = DEF_WSD_JOB_ERR_PRINT;
                        setHandlerCaller(Model_GlobalVariable.DEF_WSD_JOB_ERROR);
                    } else {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Print Job finish !", Model_GlobalVariable.INFO);
                        setHandlerCaller(Model_GlobalVariable.DEF_WSD_PRINTJOB_FINISH);
                    }
                    break;
                // wsd_job_error is not touched here. An SNMP result that is neither NG nor no
                // error reaches the caller as a job error.
                case DEF_MSG_VERIFY_DEPCODE_FINISH:
                    set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                    if (wsd_main_result == WSD_Main.DEF_WSD_ERR_SNMP_VERIFY_NG) {
                        setHandlerCaller(Model_GlobalVariable.DEF_WSD_VERIFY_DEPCODE_NG);
                    } else if (wsd_main_result == WSD_Main.DEF_WSD_ERR_NOERROR) {
                        setHandlerCaller(Model_GlobalVariable.DEF_WSD_VERIFY_DEPCODE_OK);
                    } else {
                        setHandlerCaller(Model_GlobalVariable.DEF_WSD_JOB_ERROR);
                    }
                    break;
                // The status is read before it is reset at the end of this case. The worker moves
                // to RETRIEVEIMG only after CreateScanJob succeeds. So a SOAP fault during
                // creation gives SCANJOB_NO_COMPLETE, and an error from RetrieveImage gives
                // JOB_ERROR.
                case DEF_MSG_SCANJOB_FINISH:
                    if (wsd_main_result != WSD_Main.DEF_WSD_ERR_NOERROR) {
                        wsd_job_error = DEF_WSD_JOB_ERR_SCAN;
                        if (wsd_main_result == WSD_Main.DEF_WSD_ERR_SCAN_FAULT && get_WSDJobStatus() == DEF_WSD_JOB_DO_CREATESCANJOB) {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Scan Job abort with Fault !", Model_GlobalVariable.ERROR);
                            setHandlerCaller(Model_GlobalVariable.DEF_WSD_SCANJOB_NO_COMPLETE);
                        } else {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Scan Job finish but Error", Model_GlobalVariable.ERROR);
                            setHandlerCaller(Model_GlobalVariable.DEF_WSD_JOB_ERROR);
                        }
                    } else {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Scan Job finish !", Model_GlobalVariable.INFO);
                        setHandlerCaller(Model_GlobalVariable.DEF_WSD_SCANJOB_FINISH);
                    }
                    set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                    break;
                case DEF_MSG_SINGLE_GETPRINTERELEMENT_FINISH:
                    // The pollers post this message too; only the single query's own reply ends it.
                    if (get_WSDJobStatus() == DEF_WSD_JOB_DO_GETPRINTERELEMENT) set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> (Single) GetPrinterElements() finish", Model_GlobalVariable.INFO);
                    setHandlerCaller(Model_GlobalVariable.DEF_WSD_GETPRINTERELEMENT_FINISH);
                    break;
                case DEF_MSG_SINGLE_GETSCANNERELEMENT_FINISH:
                    if (get_WSDJobStatus() == DEF_WSD_JOB_DO_GETSCANNERELEMENT) set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> (Single) GetScannerElements() finish", Model_GlobalVariable.INFO);
                    setHandlerCaller(Model_GlobalVariable.DEF_WSD_GETSCANNERELEMENT_FINISH);
                    break;
                // The refresh worker posts this after each entry. The caller therefore gets the
                // code once per device, and the status turns idle after the first one while later
                // entries may still be queried.
                case DEF_MSG_GETUPDATERECENT_FINISH:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Finish Update Recent Entry", Model_GlobalVariable.INFO);
                    set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                    setHandlerCaller(Model_GlobalVariable.DEF_WSD_UPDATERECENT_ENTRY_FINISH);
                    break;
                // Posted by a worker whose sleep was interrupted. This case sends no code to the
                // caller; it only records the cancel.
                case DEF_MSG_CANCEL_JOB:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Job Cancel !", Model_GlobalVariable.INFO);
                    set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
                    wsd_job_error = DEF_WSD_JOB_ERR_CANCEL;
                    wsd_main_result = WSD_Main.DEF_WSD_ERR_JOBCANCEL;
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler_print_job = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "handleMessage(" + String.valueOf(msg.what) + ")", Model_GlobalVariable.INFO);
            switch (msg.what) {
                // This comes through the handler given to SendDocument. It stops the outgoing data
                // stream of the current WSD_Main.
                case WSD_Main.DEF_MSG_CANCEL_PRINT_JOB:
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Print Job Timeout occur !!", Model_GlobalVariable.ERROR);
                    // Null only before any scan or print worker has started; otherwise the latest
                    // one is stopped.
                    if (mWSD_job!=null) {
                        mWSD_job.StopPrintDataStream();
                    }
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler_wait_scanning_job = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by RetrieveImage through the handler it is given: a cancel drops the
                // receive connection, a status message starts a scanner status check.
                case WSD_Main.DEF_MSG_CANCEL_SCAN_JOB:
                    do_StopScanRxConnection();
                    break;
                case WSD_Main.DEF_MSG_DETECT_SCAN_STATUS:
                    do_DetectScannerStatus();
                    break;
            }
        }
    };

    /**
     * Receives the result of thread_GetStatusFromScannerElement while images are being retrieved.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_detect_scan_status_job = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DEF_MSG_DETECT_SCANNER_STATUS:
                    // A null device means GetScannerElements got no reply, and that is treated as
                    // a scan timeout that drops the receive connection. When a reply arrives, only
                    // its status is logged and retrieval goes on.
                    if (mWSDQueryDevice == null) {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Detect Status from GetScannerElements() fail", Model_GlobalVariable.ERROR);
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Scan Job Timeout occur !!", Model_GlobalVariable.ERROR);
                        do_StopScanRxConnection();
                    } else {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "MSG -> Detect Status from GetScannerElements() OK", Model_GlobalVariable.INFO);
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Scanner Status = " + mWSDQueryDevice.getStatus(), Model_GlobalVariable.INFO);
                    }
                    break;
            }
        }
    };

    /**
     * Must run on a thread with a Looper, because the handler fields above are created during
     * construction. All internal messages are later handled on that thread.
     */
    public WSD_JOB(Context cx, Handler handler_caller) {
        mContext = cx;
        mHandlerCaller = handler_caller;
        set_WSDJobStatus(DEF_WSD_JOB_DO_IDLE);
        wsd_job_error = DEF_WSD_JOB_ERR_NONE;
    }

    /**
     * Only the code is sent. The caller pulls the data through the get methods, which read fields
     * the worker wrote before it posted.
     */
    private void setHandlerCaller(int handle_define) {
        mHandlerCaller.sendEmptyMessage(handle_define);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "setHandlerCaller(" + String.valueOf(handle_define) + ") !", Model_GlobalVariable.INFO);
    }

    /**
     * True from a starting do_ call until the handler's matching case sets idle again.
     */
    public boolean get_WSDJobBusy() {
        return (get_WSDJobStatus() != DEF_WSD_JOB_DO_IDLE);
    }

    public int get_WSDJobStatus() {
        return wsd_job_status;
    }

    /**
     * Public, and also called from the scan and print workers to mark their second phase.
     */
    public void set_WSDJobStatus(int set_status) {
        wsd_job_status = set_status;
    }

    public int get_WSDJobError() {
        return wsd_job_error;
    }

    /**
     * Set only when a scan's CreateScanJob ends in a SOAP fault. Otherwise it keeps the value of
     * an earlier scan or stays null.
     */
    public String getWSDFaultSubcode(){
        return mWSDFaultSubCode;
    }

    private void setWSDFaultSubcode(String code_string) {
        mWSDFaultSubCode = code_string;
        if (code_string==null) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "setWSDFaultSubcode is null -> other Fault", Model_GlobalVariable.ERROR);
        } else {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "setWSDFaultSubcode = " + mWSDFaultSubCode, Model_GlobalVariable.ERROR);
        }
    }

    /**
     * Cancels the WSD_Main timer and drops its URL connection. It is called from the scan handlers
     * on a cancel or a failed status check, and the caller may call it too. Before any scan or
     * print worker has started it does nothing.
     */
    public void do_StopScanRxConnection() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_StopScanRxConnection() !", Model_GlobalVariable.ERROR);
        if (mWSD_job!=null) {
            mWSD_job.CancelTimer();
            mWSD_job.StopURLConnection();
        }
    }

    /**
     * A second start while the thread exists only sets the flag again. The loop polls the ip
     * passed in.
     */
    public void do_UpdatePrintRunning_start(String ip) {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "setUpdatePrintRunning_start()", Model_GlobalVariable.INFO);
        bUpdatePrintRunning = true;
        if (thread_UpdatePeriodicPrinter == null) {
            thread_GetPrinterElement_Periodic(ip);
        }
    }

    /**
     * The flag is cleared before the interrupt. So the loop also ends at its next check when the
     * interrupt lands during a query rather than during the sleep.
     */
    public void do_UpdatePrintRunning_stop() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "setUpdatePrintRunning_stop()", Model_GlobalVariable.INFO);
        bUpdatePrintRunning = false;
        if (thread_UpdatePeriodicPrinter != null) {
            do_thread_UpdatePeriodic_Cancel(Model_GlobalVariable.DEF_WSDJOB_PRINT);
        }
    }

    /**
     * Follows the same rules as the printer start: a second call while the poller exists only sets
     * the flag again.
     */
    public void do_UpdateScanRunning_start(String ip) {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "setUpdateScanRunning_start()", Model_GlobalVariable.INFO);
        bUpdateScanRunning = true;
        if (thread_UpdatePeriodicScanner == null) {
            thread_GetScannerElement_Periodic(ip);
        }
    }

    public void do_UpdateScanRunning_stop() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "setUpdateScanRunning_stop()", Model_GlobalVariable.INFO);
        bUpdateScanRunning = false;
        if (thread_UpdatePeriodicScanner != null) {
            do_thread_UpdatePeriodic_Cancel(Model_GlobalVariable.DEF_WSDJOB_SCAN);
        }
    }


    /**
     * Only interrupts and forgets the worker; it does not wait for it. The worker notices at its
     * next sleep, or at once if it is sleeping, so a message it posts can arrive after the next
     * job has begun.
     */
    public void do_thread_job_Cancel() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_job_Cancel()", Model_GlobalVariable.ERROR);

        if (thread_job != null) {
            thread_job.interrupt();
            thread_job = null;
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_job_Cancel() finish !!", Model_GlobalVariable.ERROR);
        } else {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_job_Cancel() -> No thread !", Model_GlobalVariable.ERROR);
        }
    }

    /**
     * Same pattern for the scanner status check thread. That thread posts nothing when it is
     * interrupted during its first sleep.
     */
    public void do_thread_status_Cancel() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_status_Cancel()", Model_GlobalVariable.ERROR);

        if (thread_state != null) {
            thread_state.interrupt();
            thread_state = null;
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_status_Cancel() finish !!", Model_GlobalVariable.ERROR);
        } else {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_status_Cancel() -> No thread !", Model_GlobalVariable.ERROR);
        }
    }

    /**
     * The type selects the poller. A type matching neither leaves both running. An interrupted
     * poller leaves its loop without posting a message.
     */
    public void do_thread_UpdatePeriodic_Cancel(int thread_type) {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_UpdatePeriodic_Cancel()", Model_GlobalVariable.ERROR);

        if (thread_type == Model_GlobalVariable.DEF_WSDJOB_PRINT) {   //Printer
            if (thread_UpdatePeriodicPrinter != null) {
                thread_UpdatePeriodicPrinter.interrupt();
                thread_UpdatePeriodicPrinter = null;
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_UpdatePeriodic_Cancel() finish !!", Model_GlobalVariable.ERROR);
            } else {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_UpdatePeriodic_Cancel() -> No thread !", Model_GlobalVariable.ERROR);
            }
        }

        if (thread_type == Model_GlobalVariable.DEF_WSDJOB_SCAN) {   //Scanner
            if (thread_UpdatePeriodicScanner != null) {
                thread_UpdatePeriodicScanner.interrupt();
                thread_UpdatePeriodicScanner = null;
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_UpdatePeriodic_Cancel() finish !!", Model_GlobalVariable.ERROR);
            } else {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_thread_UpdatePeriodic_Cancel() -> No thread !", Model_GlobalVariable.ERROR);
            }
        }
    }

    /**
     * After do_UpdateRecent, mWSDDeviceList is the caller's own list object, so a new list takes
     * its place rather than emptying it.
     */
    public void do_Discovery(int discovery_type) {
        if (get_WSDJobBusy()) {
            do_thread_job_Cancel();
        }
        // Must be DEF_WSDJOB_PRINT or DEF_WSDJOB_SCAN. For any other value the element phase
        // queries no device and posts no finish message, so the caller is never told the discovery
        // ended.
        mDiscoveryType = discovery_type;
        // Either list can be null after a cancelled or failed discovery, or after an interrupted
        // element phase. The probe list is recreated before use; the device list is always new.
        if (mWSDProbeList == null) {
            mWSDProbeList = new ArrayList<>();
        }
        mWSDProbeList.clear();
        mWSDDeviceList = new ArrayList<>();
        set_WSDJobStatus(DEF_WSD_JOB_DO_DISCOVERY);
        // Reset so the handler judges this probe's result and not one left by an earlier job.
        // Every starter below does the same before it launches its worker.
        wsd_main_result = WSD_Main.DEF_WSD_ERR_NOERROR;

        thread_Discovery();
    }

    /**
     * Called by the handler once the probe succeeds, while the status is still discovery. If
     * another job has taken the status by then, its worker is interrupted before the element phase
     * starts anyway. The stored mDiscoveryType decides the kind of query.
     */
    public void do_DiscoveryGetInfo(int discovery_type) {
        if (get_WSDJobStatus() != DEF_WSD_JOB_DO_DISCOVERY) {
            do_thread_job_Cancel();
        }
        thread_DiscoveryGetAllInfo();
    }

    /**
     * Valid after DEF_WSD_DISCOVERY_FINISH. It is null after a cancelled probe, a failed probe or
     * an interrupted element phase. While the element phase runs, the worker is still appending to
     * this list.
     */
    public List<WSD_Device> get_DiscoveryResult() {
        return mWSDDeviceList;
    }

    /**
     * A null or empty ip returns at once, with no message to the caller and the status unchanged.
     */
    public void do_GetPrinterInfo(String ip) {
        if (ip == null || ip.equals("")) {
            return;
        }
        if (get_WSDJobBusy()) {
            do_thread_job_Cancel();
        }
        mQueryIP = ip;
        set_WSDJobStatus(DEF_WSD_JOB_DO_GETPRINTERELEMENT);
        wsd_main_result = WSD_Main.DEF_WSD_ERR_NOERROR;
        thread_GetPrinterElement();
    }

    /**
     * Follows the same rules as do_GetPrinterInfo, with the result read through get_ScannerInfo
     * after DEF_WSD_GETSCANNERELEMENT_FINISH.
     */
    public void do_GetScannerInfo(String ip) {
        if (ip == null || ip.equals("")) {
            return;
        }
        if (get_WSDJobBusy()) {
            do_thread_job_Cancel();
        }
        mQueryIP = ip;
        set_WSDJobStatus(DEF_WSD_JOB_DO_GETSCANNERELEMENT);
        wsd_main_result = WSD_Main.DEF_WSD_ERR_NOERROR;
        thread_GetScannerElement();
    }

    /**
     * The last printer (scanner) result of a single query or poller. It is set only once complete,
     * so it is never null after message 2 (3).
     */
    public WSD_Device get_PrinterInfo() {
        return mWSDPrinterDevice;
    }

    public WSD_Device get_ScannerInfo() {
        return mWSDScannerDevice;
    }

    /**
     * A null or empty list returns at once with no message. Otherwise the caller's list object is
     * kept and refreshed in place, so the caller sees entries change as each
     * DEF_WSD_UPDATERECENT_ENTRY_FINISH arrives.
     */
    public void do_UpdateRecent(List<WSD_Device> recent_list) {
        if (recent_list == null) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_UpdateRecent() leave due to list is null", Model_GlobalVariable.ERROR);
            return;
        }
        if (recent_list.size() < 1) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_UpdateRecent() leave due to size = 0", Model_GlobalVariable.ERROR);
            return;
        }
        if (get_WSDJobBusy()) {
            do_thread_job_Cancel();
        }
        mWSDDeviceList = recent_list;
        set_WSDJobStatus(DEF_WSD_JOB_DO_GETUPDATERECENT);
        wsd_main_result = WSD_Main.DEF_WSD_ERR_NOERROR;
        thread_UpdateRecent();
    }

    /**
     * Returns the same field as get_DiscoveryResult. After a refresh it is the caller's list;
     * after a discovery it is the discovered list.
     */
    public List<WSD_Device> get_DiscoveryRecentResult() {
        return mWSDDeviceList;
    }

    /**
     * The worker reads only deviceIP and department_code from w_var. The outcome arrives as
     * DEF_WSD_VERIFY_DEPCODE_OK, NG or DEF_WSD_JOB_ERROR.
     */
    public void do_VerifyDepCode(WSD_Variable w_var) {
        if (get_WSDJobBusy()) {
            do_thread_job_Cancel();
        }
        mWSDVar = w_var;
        set_WSDJobStatus(DEF_WSD_JOB_DO_VERIFYDEPCODE);
        wsd_main_result = WSD_Main.DEF_WSD_ERR_NOERROR;
        thread_VerifyDepCode();
    }

    /**
     * mQueryIP is taken from the job's device so that status checks during image retrieval ask the
     * scanning device.
     */
    public void do_ScanJob(WSD_Variable w_var) {
        if (get_WSDJobBusy()) {
            do_thread_job_Cancel();
        }
        mWSDVar = w_var;
        mQueryIP = mWSDVar.deviceIP;
        set_WSDJobStatus(DEF_WSD_JOB_DO_CREATESCANJOB);
        wsd_main_result = WSD_Main.DEF_WSD_ERR_NOERROR;
        thread_ScanJob();
    }

    /**
     * Set only when retrieval ends with no new image. After a failed scan it still holds the
     * previous scan's list, or null if no scan has finished.
     */
    public List<String> getScanFile() {
        return mFilepathList;
    }

    /**
     * Acts only during image retrieval. A check still waiting in its first sleep is stopped before
     * a new one starts.
     */
    public void do_DetectScannerStatus() {
        if (get_WSDJobStatus() != DEF_WSD_JOB_DO_RETRIEVEIMG) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "get_WSDJobStatus() != DEF_WSD_JOB_DO_RETRIEVEIMG", Model_GlobalVariable.ERROR);
            return;
        }
        do_thread_status_Cancel();
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "start do_DetectScannerStatus()", Model_GlobalVariable.INFO);
        thread_GetStatusFromScannerElement();
    }

    /**
     * A pending global cancel is used up here: the flag is cleared and no thread starts. Example:
     * the flag is set, the result becomes JOBCANCEL, case 5 sees a result other than no error, and
     * the caller gets DEF_WSD_JOB_ERROR with DEF_WSD_JOB_ERR_PRINT.
     */
    public void do_PrintJob(WSD_Variable w_var) {
        if (Model_GlobalVariable.g().getJobCancelStatus()) {
            wsd_main_result = WSD_Main.DEF_WSD_ERR_JOBCANCEL;
            handler_wsd_job.sendEmptyMessage(DEF_MSG_PRINTJOB_FINISH);
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "do_PrintJob() return by job cancel", Model_GlobalVariable.INFO);
            Model_GlobalVariable.g().clearJobCancel();
            return;
        }
        if (get_WSDJobBusy()) {
            do_thread_job_Cancel();
        }
        mWSDVar = w_var;
        set_WSDJobStatus(DEF_WSD_JOB_DO_CREATEPRINTJOB);
        wsd_main_result = WSD_Main.DEF_WSD_ERR_NOERROR;
        thread_PrintJob();
    }

    /**
     * Sleep, probe, sleep, then copy the probe list. The two sleeps are the cancel points around
     * the blocking probe.
     */
    private void thread_Discovery() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_Discovery", Model_GlobalVariable.INFO);
        thread_job = new Thread(new Runnable() {
            public void run() {
                WSD_Main mWSD = new WSD_Main();
                try {
                    Thread.sleep(DEF_TIMER_NORMAL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_Discovery()", Model_GlobalVariable.ERROR);
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_CANCEL_JOB);
                    return;
                }
                // Assigned before the finish message is posted, so the handler reads this probe's
                // result.
                wsd_main_result = mWSD.sendProbe(mContext);
                try {
                    Thread.sleep(DEF_TIMER_NORMAL_DELAY);
                    // An interrupt here, or during sendProbe, cancels the job as above, and the
                    // probe list is left to the discovery that may have replaced this one.
                    mWSDProbeList = mWSD.getProbeResult();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_Discovery()", Model_GlobalVariable.ERROR);
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_CANCEL_JOB);
                    return;
                }
                handler_wsd_job.sendEmptyMessage(DEF_MSG_PROBE_FINISH);
            }
        });
        thread_job.start();
    }

    /**
     * Queries each probed address in turn with the kind set by mDiscoveryType, and adds a device
     * only when a reply arrives. Example: three probe replies where the second device does not
     * answer give a list of two.
     */
    private void thread_DiscoveryGetAllInfo(){
        switch (mDiscoveryType) {
            case Model_GlobalVariable.DEF_WSDJOB_PRINT:
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_DiscoveryGetInfo(PRINT)", Model_GlobalVariable.INFO);
                break;
            case Model_GlobalVariable.DEF_WSDJOB_SCAN:
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_DiscoveryGetInfo(SCAN)", Model_GlobalVariable.INFO);
                break;
        }

        thread_job = new Thread(new Runnable() {
            public void run() {
                boolean isJobCancel = false;
                WSD_Main mWSD = new WSD_Main();
                for (int i=0; i<mWSDProbeList.size(); i++) {
                    WSD_Device w = mWSDProbeList.get(i);
                    WSD_Device rtn = null;
                    switch (mDiscoveryType) {
                        case Model_GlobalVariable.DEF_WSDJOB_PRINT:
                            rtn = mWSD.GetPrinterElements(mContext, w.getIP());
                            break;
                        case Model_GlobalVariable.DEF_WSDJOB_SCAN:
                            rtn = mWSD.GetScannerElements(mContext, w.getIP());
                            break;
                    }
                    if (rtn != null) {
                        // An element reply can lack a name or an address. The matching probe entry
                        // fills them in, so every listed device has both when the probe had them.
                        if (rtn.getFriendlyName().equals("")) {
                            rtn.setFriendlyName(w.getFriendlyName());
                        }
                        if (rtn.getIP().equals("")) {
                            rtn.setIP(w.getIP());
                        }
                        mWSDDeviceList.add(rtn);
                    }
                    // The sleep between devices is the cancel point. A cancel drops the whole
                    // list, but the finish message is still sent below.
                    try {
                        Thread.sleep(DEF_TIMER_NORMAL_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "sleep() exception in thread_DiscoveryGetInfo()", Model_GlobalVariable.ERROR);
                        isJobCancel = true;
                        break;
                    }
                }
                if (isJobCancel) {
                    mWSDDeviceList = null;
                }
                switch (mDiscoveryType) {
                    case Model_GlobalVariable.DEF_WSDJOB_PRINT:
                        handler_wsd_job.sendEmptyMessage(DEF_MSG_PROBE_GETPRINTERELEMENT_FINISH);
                        break;
                    case Model_GlobalVariable.DEF_WSDJOB_SCAN:
                        handler_wsd_job.sendEmptyMessage(DEF_MSG_PROBE_GETSCANNERELEMENT_FINISH);
                        break;
                }
            }
        });
        thread_job.start();
    }

    /**
     * Single query for mQueryIP. A reply is followed by an SNMP department code query on the same
     * device object before it is published.
     */
    private void thread_GetPrinterElement() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_GetPrinterElement", Model_GlobalVariable.INFO);
        thread_job = new Thread(new Runnable() {
            public void run() {
                WSD_Main mWSD = new WSD_Main();
                try {
                    Thread.sleep(DEF_TIMER_NORMAL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_GetPrinterElement()", Model_GlobalVariable.ERROR);
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_CANCEL_JOB);
                    return;
                }
                // On failure a red-status placeholder takes its place, so mWSDPrinterDevice is
                // non-null whenever the finish message is handled.
                WSD_Device w = mWSD.GetPrinterElements(mContext, mQueryIP);
                if (w != null) {
                    mWSD.sendSNMPCommand(w, WSD_Main.DEF_OID_QUERY_DEPCODE_ON_OFF);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "mWSDQueryDevice.getDepCodeEnable() = " + (w.getDepCodeEnable()? "ON" : "OFF"), Model_GlobalVariable.INFO);
                } else {
                    w = new WSD_Device();
                    w.setStatusLevel_Red();
                    w.setStatus(mWSD.getStatusString(false, mContext, WSD_Main.DEF_WSD_PRINTER_STATUS_OFFLINE));
                }
                mWSDPrinterDevice = w;
                handler_wsd_job.sendEmptyMessage(DEF_MSG_SINGLE_GETPRINTERELEMENT_FINISH);
            }
        });
        thread_job.start();
    }

    private void thread_GetPrinterElement_Periodic(final String ip){
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_GetPrinterElement_Periodic", Model_GlobalVariable.INFO);

        thread_UpdatePeriodicPrinter = new Thread(new Runnable() {
            public void run() {
                WSD_Main mWSD = new WSD_Main();
                // Sleeps first, so the first refresh arrives 30 s after start. Each pass queries
                // the ip it was started with and posts a single-element finish
                // message, which sends 2 or 3 to the caller and leaves a running job's status as it
                // is.
                while(bUpdatePrintRunning) {
                    try {
                        Thread.sleep(DEF_TIMER_UPDATEPERIODIC_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_GetPrinterElement_Periodic()", Model_GlobalVariable.ERROR);
                        // An interrupt ends the loop without a message. The canceller has already
                        // cleared the static reference, so a later start makes a new thread.
                        break;
                    }
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "thread_GetPrinterElement_Periodic is running", Model_GlobalVariable.ERROR);
                    WSD_Device w = mWSD.GetPrinterElements(mContext, ip);
                    if (w != null) {
                        mWSD.sendSNMPCommand(w, WSD_Main.DEF_OID_QUERY_DEPCODE_ON_OFF);
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "mWSDQueryDevice.getDepCodeEnable() = " + (w.getDepCodeEnable()? "ON" : "OFF"), Model_GlobalVariable.INFO);
                    } else {
                        w = new WSD_Device();
                        w.setStatusLevel_Red();
                        w.setStatus(mWSD.getStatusString(false, mContext, WSD_Main.DEF_WSD_PRINTER_STATUS_OFFLINE));
                    }
                    mWSDPrinterDevice = w;
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_SINGLE_GETPRINTERELEMENT_FINISH);
                }
            }
        });
        thread_UpdatePeriodicPrinter.start();
    }

    /**
     * Same as the printer query, but with scanner elements and the scanner offline text. The
     * result goes to mWSDScannerDevice.
     */
    private void thread_GetScannerElement() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_GetScannerElement", Model_GlobalVariable.INFO);
        thread_job = new Thread(new Runnable() {
            public void run() {
                WSD_Main mWSD = new WSD_Main();
                try {
                    Thread.sleep(DEF_TIMER_NORMAL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_GetScannerElement()", Model_GlobalVariable.ERROR);
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_CANCEL_JOB);
                    return;
                }
                WSD_Device w = mWSD.GetScannerElements(mContext, mQueryIP);
                if (w != null) {
                    mWSD.sendSNMPCommand(w, WSD_Main.DEF_OID_QUERY_DEPCODE_ON_OFF);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "mWSDQueryDevice.getDepCodeEnable() = " + (w.getDepCodeEnable()? "ON" : "OFF"), Model_GlobalVariable.INFO);
                } else {
                    w = new WSD_Device();
                    w.setStatusLevel_Red();
                    w.setStatus(mWSD.getStatusString(true, mContext, WSD_Main.DEF_WSD_SCANNER_STATUS_OFFLINE));
                }
                mWSDScannerDevice = w;
                handler_wsd_job.sendEmptyMessage(DEF_MSG_SINGLE_GETSCANNERELEMENT_FINISH);
            }
        });
        thread_job.start();
    }

    /**
     * Scanner counterpart of the printer poller, with the same 30 s period and the same message
     * rules.
     */
    private void thread_GetScannerElement_Periodic(final String ip){
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_GetScannerElement_Periodic", Model_GlobalVariable.INFO);

        thread_UpdatePeriodicScanner = new Thread(new Runnable() {
            public void run() {
                WSD_Main mWSD = new WSD_Main();
                while (bUpdateScanRunning) {
                    try {
                       Thread.sleep(DEF_TIMER_UPDATEPERIODIC_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_GetScannerElement_Periodic()", Model_GlobalVariable.ERROR);
                        break;
                    }
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "thread_GetScannerElement_Periodic is running", Model_GlobalVariable.ERROR);
                    WSD_Device w = mWSD.GetScannerElements(mContext, ip);
                    if (w != null) {
                        mWSD.sendSNMPCommand(w, WSD_Main.DEF_OID_QUERY_DEPCODE_ON_OFF);
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "mWSDQueryDevice.getDepCodeEnable() = " + (w.getDepCodeEnable()? "ON" : "OFF"), Model_GlobalVariable.INFO);
                    } else {
                        w = new WSD_Device();
                        w.setStatusLevel_Red();
                        w.setStatus(mWSD.getStatusString(true, mContext, WSD_Main.DEF_WSD_SCANNER_STATUS_OFFLINE));
                    }
                    mWSDScannerDevice = w;
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_SINGLE_GETSCANNERELEMENT_FINISH);
                }
            }
        });
        thread_UpdatePeriodicScanner.start();
    }

    private void thread_UpdateRecent() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_UpdateRecent", Model_GlobalVariable.INFO);
        thread_job = new Thread(new Runnable() {
            public void run() {
            WSD_Main mWSD = new WSD_Main();
            WSD_Device w;
            // The size is read once. Entries are replaced by fresh results or marked red in place,
            // and the caller gets 7 after every device, not once at the end.
            // The list is held here, so a job started later cannot change it under this worker.
            final List<WSD_Device> list = mWSDDeviceList;
            int max_cnt = list.size();
            for (int i=0; i<max_cnt; i++) {
                // Each entry is queried by its own type, so a mixed list of printers and scanners
                // is refreshed in one pass.
                if (list.get(i).getTypeIsScanner()) {
                    w = mWSD.GetScannerElements(mContext, list.get(i).getIP());
                    if (w==null) {
                        list.get(i).setStatusLevel_Red();
                        list.get(i).setStatus(mWSD.getStatusString(true, mContext, WSD_Main.DEF_WSD_SCANNER_STATUS_OFFLINE));
                    } else {
                        // Replacing keeps the list size the same, so max_cnt stays valid for the
                        // whole loop.
                        list.set(i, w);
                    }
                } else {
                    w = mWSD.GetPrinterElements(mContext, list.get(i).getIP());
                    if (w==null) {
                        list.get(i).setStatusLevel_Red();
                        list.get(i).setStatus(mWSD.getStatusString(false, mContext, WSD_Main.DEF_WSD_PRINTER_STATUS_OFFLINE));
                    } else {
                        list.set(i, w);
                    }
                }
                handler_wsd_job.sendEmptyMessage(DEF_MSG_GETUPDATERECENT_FINISH);
                // An interrupt after an entry stops the refresh. Earlier entries keep their new
                // values.
                try {
                    Thread.sleep(DEF_TIMER_UPDATERECENT_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_UpdateRecent()", Model_GlobalVariable.ERROR);
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_CANCEL_JOB);
                    break;
                }
            }
            }
        });
        thread_job.start();
    }

    /**
     * Creates the scan job with the feeder first and falls back to the other source only for the
     * feeder-out-of-paper fault. It then pulls pages until the device has no new image.
     */
    private void thread_ScanJob() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_ScanJob", Model_GlobalVariable.INFO);
        thread_job = new Thread(new Runnable() {
            public void run() {
                boolean normal_fault_with_adf_no_paper = false;
                WSD_Main mWSD = new WSD_Main();
                // Published before the first sleep, so the stop methods and timeout handlers can
                // reach this job at once.
                mWSD_job = mWSD;
                try {
                    Thread.sleep(DEF_TIMER_NORMAL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_ScanJob()", Model_GlobalVariable.ERROR);
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_CANCEL_JOB);
                    return;
                }
                try {
                    //CreateScanJob with ADF first
                    mWSDVar.scan_adf = true;
                    wsd_main_result = mWSD.CreateScanJob(mContext, mWSDVar);
                    if (wsd_main_result != WSD_Main.DEF_WSD_ERR_NOERROR) {
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "CreateScanJob with ADF fail !", Model_GlobalVariable.ERROR);
                    }

                } catch (SoapFault soapFault) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "return with soapFault ", Model_GlobalVariable.ERROR);
                    wsd_main_result = WSD_Main.DEF_WSD_ERR_SCAN_FAULT;  // job aborted by SOAP fault
                    // Only this fault, matched by both reason text and code, counts as expected.
                    // It clears the result so the second attempt runs; other faults keep
                    // SCAN_FAULT.
                    if (soapFault.faultstring.contains(WSD_Main.DEF_WSD_FAULT_ADF_NO_PAPER_REASON) && soapFault.faultcode.equals(WSD_Main.DEF_WSD_FAULT_ADF_NO_PAPER_CODE)){
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "soapFault: ADF no paper", Model_GlobalVariable.ERROR);
                        normal_fault_with_adf_no_paper = true;
                        wsd_main_result = WSD_Main.DEF_WSD_ERR_NOERROR;
                    }
                }

                // A non-fault error from the first attempt skips the fallback and goes to the
                // error path below.
                if (normal_fault_with_adf_no_paper) {
                    try {
                        //CreateScanJob with IR or Flatbed
                        mWSDVar.scan_adf = false;
                        wsd_main_result = mWSD.CreateScanJob(mContext, mWSDVar);
                        if (wsd_main_result != WSD_Main.DEF_WSD_ERR_NOERROR) {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "CreateScanJob with IR/Flatbed fail !", Model_GlobalVariable.ERROR);
                        }

                    } catch (SoapFault soapFault) {
                        soapFault.printStackTrace();
                        Model_GlobalVariable.LOG(ACTIVITY_TAG, "CreateScanJob() return soapFault !", Model_GlobalVariable.ERROR);
                        wsd_main_result = WSD_Main.DEF_WSD_ERR_SCAN_FAULT;  // job aborted by SOAP fault
                    }
                }

                // The status moves to RETRIEVEIMG here. That enables do_DetectScannerStatus and
                // tells the handler that creation succeeded.
                if (wsd_main_result == WSD_Main.DEF_WSD_ERR_NOERROR) {
                    mWSDVar.scan_pages = 0;
                    set_WSDJobStatus(DEF_WSD_JOB_DO_RETRIEVEIMG);
                    while (true) {
                        //RetrieveImage, 10 = all pages received, 8 = error, any other result retries
                        mWSDVar.scan_pages++;
                        wsd_main_result = mWSD.RetrieveImage(mContext, mWSDVar, handler_wait_scanning_job);
                        if (wsd_main_result==WSD_Main.DEF_WSD_ERR_NOERROR) {
                            continue;
                        }
                        if (wsd_main_result==WSD_Main.DEF_WSD_ERR_SCAN_NO_NEW_IMG) {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "RetrieveImage() finish !", Model_GlobalVariable.INFO);
                            // The list is taken from WSD_Main only on this path. An empty list
                            // still ends as a success.
                            mFilepathList = mWSD.getRetrieveFileList();
                            if (mFilepathList.size() > 0) {
                                Model_GlobalVariable.LOG(ACTIVITY_TAG, "get file list OK !", Model_GlobalVariable.INFO);
                            }
                            wsd_main_result = WSD_Main.DEF_WSD_ERR_NOERROR;
                        } else if (wsd_main_result==WSD_Main.DEF_WSD_ERR_SCAN_ERR) {
                            Model_GlobalVariable.LOG(ACTIVITY_TAG, "RetrieveImage() finish with ERR !", Model_GlobalVariable.ERROR);
                        } else {
                            continue;
                        }
                        break;
                    }
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_SCANJOB_FINISH);
                    return;
                }

                // Reached with the status still at CREATESCANJOB. The subcode is kept for
                // getWSDFaultSubcode, and the handler reports a fault as SCANJOB_NO_COMPLETE.
                if (wsd_main_result == WSD_Main.DEF_WSD_ERR_SCAN_FAULT) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "CreateScanJob() return fault = " + mWSD.getFaultSubcode(), Model_GlobalVariable.ERROR);
                    setWSDFaultSubcode(mWSD.getFaultSubcode());
                }
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "CreateScanJob() return ERR before RetrieveImage!", Model_GlobalVariable.ERROR);
                handler_wsd_job.sendEmptyMessage(DEF_MSG_SCANJOB_FINISH);
            }
        });
        thread_job.start();
    }

    /**
     * Runs on its own thread_state so it can overlap the retrieval worker. The device is stored
     * before the message, so the handler sees it.
     */
    private void thread_GetStatusFromScannerElement() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_GetStatusFromScannerElement", Model_GlobalVariable.INFO);
        thread_state = new Thread(new Runnable() {
            public void run() {
                WSD_Main mWSD = new WSD_Main();
                try {
                    Thread.sleep(DEF_TIMER_NORMAL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_GetStatusFromScannerElement()", Model_GlobalVariable.ERROR);
                    return;
                }
                mWSDQueryDevice = mWSD.GetScannerElements(mContext, mQueryIP);
                handler_detect_scan_status_job.sendEmptyMessage(DEF_MSG_DETECT_SCANNER_STATUS);
            }
        });
        thread_state.start();
    }

    /**
     * Two phases: create, then send with the status at SENDDOCUMENT. handler_print_job goes to
     * SendDocument so a timeout can stop the stream of this same WSD_Main.
     */
    private void thread_PrintJob() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_PrintJob", Model_GlobalVariable.INFO);
        thread_job = new Thread(new Runnable() {
            public void run() {
                WSD_Main mWSD = new WSD_Main();
                mWSD_job = mWSD;
                try {
                    Thread.sleep(DEF_TIMER_NORMAL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_PrintJob()", Model_GlobalVariable.ERROR);
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_CANCEL_JOB);
                    return;
                }
                try {
                    wsd_main_result = mWSD.CreatePrintJob(mContext, mWSDVar);
                } catch (SoapFault soapFault) {
                    soapFault.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "CreatePrintJob() return soapFault !", Model_GlobalVariable.ERROR);
                    wsd_main_result = WSD_Main.DEF_WSD_ERR_PRINT_FAULT;  // job aborted by SOAP fault
                }

                // The status stays at CREATEPRINTJOB on this path, and the handler reports the
                // failure as a print error.
                if (wsd_main_result != WSD_Main.DEF_WSD_ERR_NOERROR) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "CreatePrintJob() return ERR before SendDocument!", Model_GlobalVariable.ERROR);
                    handler_wsd_job.sendEmptyMessage(DEF_MSG_PRINTJOB_FINISH);
                    return;
                }

                set_WSDJobStatus(DEF_WSD_JOB_DO_SENDDOCUMENT);
                wsd_main_result = mWSD.SendDocument(mWSDVar, handler_print_job);
                // SendDocument's result, success or not, is judged by the handler when this
                // message is handled.
                handler_wsd_job.sendEmptyMessage(DEF_MSG_PRINTJOB_FINISH);
            }
        });
        thread_job.start();
    }

    /**
     * Builds a temporary device that holds only the address and the code, so the SNMP verify acts
     * on those two values. An interrupt in the first sleep returns without any message.
     */
    private void thread_VerifyDepCode() {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Start thread_VerifyDepCode", Model_GlobalVariable.INFO);
        thread_job = new Thread(new Runnable() {
            public void run() {
                WSD_Main mWSD = new WSD_Main();
                try {
                    Thread.sleep(DEF_TIMER_NORMAL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "InterruptedException in thread_VerifyDepCode()", Model_GlobalVariable.ERROR);
                    return;
                }

                WSD_Device w = new WSD_Device();
                w.setIP(mWSDVar.deviceIP);
                w.setDepCodeString(mWSDVar.department_code);
                wsd_main_result = mWSD.sendSNMPCommand(w, WSD_Main.DEF_OID_QUERY_DEPCODE_VERIFY);
                handler_wsd_job.sendEmptyMessage(DEF_MSG_VERIFY_DEPCODE_FINISH);
            }
        });
        thread_job.start();
    }
}
