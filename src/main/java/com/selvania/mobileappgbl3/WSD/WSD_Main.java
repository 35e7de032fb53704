/*
 * Finds printers and scanners on the local Wi-Fi network and runs print and scan jobs on them over
 * WSD. Discovery fills the shared WSDDeviceList. Devices come either from SNMP replies (sendProbe
 * runs a broadcast round, then an optional address-range sweep) or from WS-Discovery multicast
 * replies confirmed by a metadata Get. A listed device is then described by GetPrinterElements or
 * GetScannerElements, which also require a supported-model SNMP answer. Scanning is CreateScanJob,
 * which stores the job id and token, followed by one RetrieveImage call per page; printing is
 * CreatePrintJob, which stores the print job id, followed by SendDocument. Timer tasks on a
 * separate thread watch long transfers and post messages to the caller's Handler, and the saved
 * connection lets StopURLConnection or StopPrintDataStream abort a transfer.
 */
package com.selvania.mobileappgbl3.WSD;

import static com.selvania.mobileappgbl3.Model.Model_GlobalVariable.ERROR;
import static com.selvania.mobileappgbl3.Model.Model_GlobalVariable.INFO;
import static com.selvania.mobileappgbl3.Model.Model_GlobalVariable.LOG;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Patterns;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;
import com.selvania.mobileappgbl3.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One instance carries the state of one discovery or job sequence: the device list, the cancel
 * flag, the job identifiers, the last open connection and the single Timer. The timer tasks read
 * the Handler fields from the timer thread, while the transfer methods run on the calling thread.
 */
public class WSD_Main {
	// Handler messages
	public final static int DEF_MSG_CANCEL_PRINT_JOB = 0;
	/**
	 * Posted by the timer tasks: 0 by PrintJobTimer when one write has lasted 30 ticks, 1 by
	 * ScanJobTimer when it sees the global job-cancel flag, and 2 by ScanJobTimer every 30 ticks
	 * while page 1 is awaited.
	 */
	public final static int DEF_MSG_CANCEL_SCAN_JOB = 1;
	public final static int DEF_MSG_DETECT_SCAN_STATUS = 2;

	// SNMP query types
	public final static int DEF_OID_QUERY_DEVICE_NAME = 0;
	/**
	 * Values for the command_type argument of sendSNMPCommand; any other value makes it return
	 * DEF_WSD_ERR_SNMP_FAIL without sending anything.
	 */
	public final static int DEF_OID_QUERY_DEPCODE_ON_OFF = 1;
	public final static int DEF_OID_QUERY_DEPCODE_VERIFY = 2;

	// Error codes
	public final static int DEF_WSD_ERR_NOERROR = 0;
	/**
	 * Result codes returned by the discovery, SNMP, scan and print methods, with 0 meaning
	 * success.
	 */
	public final static int DEF_WSD_ERR_JOBCANCEL = 1;
	public final static int DEF_WSD_ERR_NO_WIFIMANAGER = 2;
	public final static int DEF_WSD_ERR_NO_INTERNET = 3;
	public final static int DEF_WSD_ERR_PROBE_FAIL = 4;
	public final static int DEF_WSD_ERR_PRINT_ERR = 5;
	public final static int DEF_WSD_ERR_PRINT_FAULT = 6;
	public final static int DEF_WSD_ERR_PRINT_NEXT_PAGE = 7;
	public final static int DEF_WSD_ERR_SCAN_ERR = 8;
	public final static int DEF_WSD_ERR_SCAN_FAULT = 9;
	public final static int DEF_WSD_ERR_SCAN_NO_NEW_IMG = 10;
	public final static int DEF_WSD_ERR_SNMP_FAIL = 11;
	public final static int DEF_WSD_ERR_SNMP_DEVICE_NOTSUPPORT = 12;
	public final static int DEF_WSD_ERR_SNMP_VERIFY_NG = 13;

	/**
	 * Put into the SoapFault that CreateScanJob builds and throws when an ADF scan is refused with
	 * an OperationFailed subcode, so the caller can tell this case from other faults by its
	 * faultcode.
	 */
	public final static String DEF_WSD_FAULT_ADF_NO_PAPER_CODE = "500";
	public final static String DEF_WSD_FAULT_ADF_NO_PAPER_REASON = "ADF no paper";
	/**
	 * RetrieveImage looks for this exact text in the body of an HTTP 400 reply; a match yields
	 * DEF_WSD_ERR_SCAN_NO_NEW_IMG instead of DEF_WSD_ERR_SCAN_ERR.
	 */
	public final static String DEF_WSD_FAULT_NO_NEW_IMG_CODE = "400";
	public final static String DEF_WSD_FAULT_NO_NEW_IMG_REASON = "The server has no images available to acquire.";

	/**
	 * Log tag taken from the runtime class, so a subclass would log under its own simple name.
	 */
	private final String ACTIVITY_TAG = getClass().getSimpleName();

	/**
	 * Selectors for how discovered models are accepted: NONE accepts every model, GBL3 needs an
	 * exact match against the six model strings, and ESTUDIO needs the series prefix as a
	 * substring.
	 */
	private final int DEF_TIS_DISCOVERY_FILTER_NONE = 0;
	private final int DEF_TIS_DISCOVERY_FILTER_GBL3 = 1;
	private final int DEF_TIS_DISCOVERY_FILTER_ESTUDIO = 2;

	/**
	 * Exact model strings loaded by the constructor. SNMP replies are searched for them as
	 * substrings, while Get compares the reported ModelNumber with them for equality.
	 */
	private final String DEF_TIS_DEVICE_GBL3_DH_23PPM = "e-STUDIO2329A";
	private final String DEF_TIS_DEVICE_GBL3_DH_28PPM = "e-STUDIO2829A";

	private final String DEF_TIS_DEVICE_GBL3_PH_3IN1 = "e-STUDIO2822AM";
	private final String DEF_TIS_DEVICE_GBL3_PH_4IN1 = "e-STUDIO2822AF";

	private final String DEF_TIS_DEVICE_GBL3_DLNW_23PPM = "e-STUDIO2323AM";
	private final String DEF_TIS_DEVICE_GBL3_DLNW_28PPM = "e-STUDIO2823AM";

	/**
	 * Used only by the ESTUDIO filter, where any model string containing it counts as supported.
	 */
	private final String DEF_TIS_DEVICE_GBL_SERIES = "e-STUDIO";

	/**
	 * Compile-time filter choice read by the constructor and by check_valid_device.
	 * parseDeviceFromSNMPResponse always searches support_device_list, so this choice also decides
	 * what it can match.
	 */
	private final int DEF_TIS_DISCOVERY_FILTER_TYPE = DEF_TIS_DISCOVERY_FILTER_GBL3;

	/**
	 * Length in milliseconds of each listening window. Both SNMP broadcast rounds, the subnet
	 * sweep's first pass plus its wait, the subnet receive phase and the multicast receive loop
	 * each last about this long.
	 */
	private final int DEF_WSD_DISCOVER_INTERVAL = 5000;

	/**
	 * Timeout for the metadata Get that runs once per accepted multicast reply; each such call can
	 * keep the 5000 ms receive loop busy past its window.
	 */
	private final int DEF_WSD_HTTP_DISCOVERY_TIMEOUT = 3000;
	/**
	 * Timeout for the GetPrinterElements and GetScannerElements SOAP calls.
	 */
	private final int DEF_WSD_HTTP_NORMAL_TIMEOUT = 10000;

	/**
	 * Used for the job SOAP calls and as the connect and read timeouts of the raw HTTP transfers,
	 * except that RetrieveImage removes the read timeout for page 1.
	 */
	private final int DEF_WSD_HTTP_JOB_TIMEOUT = 30000;

	/**
	 * Standard SNMP agent port. Every SNMP request here goes to it from an ephemeral local port,
	 * and replies are read from that same local socket.
	 */
	private final int DEF_TIS_SNMP_PROBE_PORT = 161;

	/**
	 * SOAP 1.2, used for every envelope built here and for the SoapFault that CreateScanJob
	 * throws.
	 */
	private final int DEF_WSD_SOAP_VERSION = SoapEnvelope.VER12;

	/**
	 * Passed to HttpTransportSE.setXmlVersionTag so each ksoap2 request starts with this
	 * declaration.
	 */
	private final String DEF_WSD_XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	/**
	 * WS-Discovery multicast group that sendMulticast joins and sends to.
	 */
	private final String DEF_WSD_PROBE_ADDRESS = "239.255.255.250";

	/**
	 * WS-Discovery port on which the group listens for Probe messages.
	 */
	private final int DEF_WSD_PROBE_PORT = 3702;

	/**
	 * Probe template whose Types element asks for scan devices. sendProbe swaps its MessageID for
	 * a fresh UUID, and parseProbeMatch only accepts replies that echo the UUID held in
	 * probeMessageID, so a reply to an older probe is dropped.
	 */
	private final String DEF_WSD_PROBE_MESSAGE = 
			"<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
					"<soap:Envelope "+
					"xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "+
					"xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "+
					"xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" "+
					"xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2006/02/devprof\" "+
					"xmlns:wscn=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\" "+
					"xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">"+
					"<soap:Header>"+
					"<wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>"+
					"<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>"+
					"<wsa:MessageID>urn:uuid:c032cfdd-c3ca-49dc-820e-ee6696ad63e2</wsa:MessageID>"+
					"</soap:Header>"+
					"<soap:Body>"+
					"<wsd:Probe>"+
					"<wsd:Types>wsdp:Device wscn:ScanDeviceType</wsd:Types>"+
					"</wsd:Probe>"+
					"</soap:Body>"+
					"</soap:Envelope>";

	/**
	 * Appended to a device's base URL to form the wsa:To header of printer or scanner service
	 * requests; for the ksoap2 calls the HTTP request itself still goes to the base URL.
	 */
	private final String DEF_WSD_TAG_PRINTER_SERVICE = "/PrinterService";
	private final String DEF_WSD_TAG_SCANNER_SERVICE = "/ScannerService";
	private final String DEF_WSD_HEADER_TAG_ADDRESS = "wsa:Address";
	private final String DEF_WSD_HEADER_TAG_TO = "wsa:To";
	private final String DEF_WSD_HEADER_TAG_ACTION = "wsa:Action";
	private final String DEF_WSD_HEADER_TAG_MSGID = "wsa:MessageID";
	private final String DEF_WSD_HEADER_TAG_REPLYTO = "wsa:ReplyTo";
	private final String DEF_WSD_HEADER_TAG_FROM = "wsa:From";
	/**
	 * Header naming the target service. GetPrinterElements and CreatePrintJob send
	 * DEF_WSD_TAG_URI_PRINT, and GetScannerElements sends DEF_WSD_TAG_URI_SCAN. The literal
	 * "UNS1:" prefix resolves through the declaration written by TISSoapSerializationEnvelope.
	 */
	private final String DEF_WSD_TAG_URI = "UNS1:ServiceIdentifier";
	private final String DEF_WSD_TAG_URI_PRINT = "uri:pri";
	private final String DEF_WSD_TAG_URI_SCAN = "uri:scn";
	/**
	 * WS-Addressing anonymous reply address, so the device answers in the HTTP response of the
	 * same request.
	 */
	private final String DEF_WSD_HEADER_STR_REPLYTO = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";

	/**
	 * wsa:Action values, one per SOAP operation sent through ksoap2; the metadata Get sends no
	 * body, only this action.
	 */
	private final String DEF_WSD_ACTION_STR_GETMETA = "http://schemas.xmlsoap.org/ws/2004/09/transfer/Get";
	private final String DEF_WSD_ACTION_STR_GETPRINTERELEMENTS = "http://schemas.microsoft.com/windows/2006/08/wdp/print/GetPrinterElements";
	private final String DEF_WSD_ACTION_STR_GETSCANNERELEMENTS = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/GetScannerElements";
	private final String DEF_WSD_ACTION_STR_CREATEPRINTJOB = "http://schemas.microsoft.com/windows/2006/08/wdp/print/CreatePrintJob";
	private final String DEF_WSD_ACTION_STR_CREATESCANJOB = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/CreateScanJob";
	/**
	 * Set by RetrieveImage and SendDocument and read from the Timer thread by ScanJobTimer and
	 * PrintJobTimer. Each job method stores its Handler before it starts the matching timer.
	 */
	private Handler handler_scan_caller, handler_print_caller;
	/**
	 * The only Timer. CreatePrintJobTimer and CreateScanJobTimer cancel whatever it holds before
	 * replacing it, so at most one watchdog runs at a time.
	 */
	private Timer timer;

	/**
	 * currentJobID and currentJobToken come from CreateScanJob and are sent in every RetrieveImage
	 * request. mCurrentPrintJobID comes from CreatePrintJob and is written into the SendDocument
	 * SOAP part by StartJob.
	 */
	private String currentJobID,currentJobToken, mCurrentPrintJobID;
	/**
	 * Pages saved since the last CreateScanJob; it is also the index at which the next saved path
	 * is inserted into filepath_list.
	 */
	private int mTotalScanPage;
	/**
	 * Connection opened by the most recent RetrieveImage or SendDocument, kept so that
	 * StopURLConnection or StopPrintDataStream can disconnect it from outside the transfer method.
	 */
	private HttpURLConnection mBackup_rc;
	/**
	 * Body stream of the most recent SendDocument, closed by StopPrintDataStream.
	 */
	private DataOutputStream mBackup_wout;

	/**
	 * Discovered devices. sendProbe replaces the list; both SNMP methods and sendMulticast append
	 * to it. Every adding path first skips an entry whose IP string is already listed.
	 */
	private List<WSD_Device> WSDDeviceList;
	/**
	 * UUID of the last probe built by sendProbe; parseProbeMatch requires each reply to contain
	 * it.
	 */
	private String probeMessageID = "";

	/**
	 * Result of the most recent step in sendProbe.
	 */
	private int wsd_err = 0;
	// SNMP callback result
	private boolean mSNMP_Result_bool;
	private int mSNMP_Result_int;
	private String mSNMP_Result_str;
	/**
	 * Cancel flag for discovery. It is set when a sleep is interrupted or Get sees an interrupted
	 * call, checked by the receive loops to stop early, and cleared at the start of sendProbe and
	 * sendMulticast. Scan and print cancellation use Model_GlobalVariable's job-cancel flag
	 * instead.
	 */
	private boolean  isJobCancel = false;
	/**
	 * Saved page paths of the current scan job. CreateScanJob creates the list, so RetrieveImage
	 * needs CreateScanJob to have run first.
	 */
	private List<String> filepath_list;
	/**
	 * Model strings accepted by the SNMP checks, held in search order.
	 */
	private List<String> support_device_list;

	/**
	 * Fills support_device_list according to the compiled-in filter. With GBL3 it holds six exact
	 * model names. With NONE it stays empty, so parseDeviceFromSNMPResponse matches nothing, while
	 * check_valid_device accepts every model.
	 */
	public WSD_Main(){
		support_device_list = new ArrayList<String>();

		switch(DEF_TIS_DISCOVERY_FILTER_TYPE){
		case DEF_TIS_DISCOVERY_FILTER_NONE:
			break;
		case DEF_TIS_DISCOVERY_FILTER_GBL3:
			support_device_list.add(DEF_TIS_DEVICE_GBL3_DH_23PPM);                 // 0
			support_device_list.add(DEF_TIS_DEVICE_GBL3_DH_28PPM);                 // 1

			support_device_list.add(DEF_TIS_DEVICE_GBL3_PH_3IN1);                  // 2
			support_device_list.add(DEF_TIS_DEVICE_GBL3_PH_4IN1);                  // 3

			support_device_list.add(DEF_TIS_DEVICE_GBL3_DLNW_23PPM);               // 4
			support_device_list.add(DEF_TIS_DEVICE_GBL3_DLNW_28PPM);               // 5
			break;
		case DEF_TIS_DISCOVERY_FILTER_ESTUDIO:
			support_device_list.add(DEF_TIS_DEVICE_GBL_SERIES);
			break;
		}
	}

	/**
	 * Builds a header element whose full name, prefix included (for example "wsa:To"), is written
	 * as given with no namespace of its own; the prefix resolves through the xmlns declarations
	 * that TISSoapSerializationEnvelope puts on the Envelope.
	 */
	public Element headerTag(String tag,String childString) {		
		Element obj_to = new Element().createElement("",tag);
		obj_to.addChild(Element.TEXT, childString);
		return obj_to;
	}

	/**
	 * Same as the text form but nests an element; it is used to wrap wsa:Address inside
	 * wsa:ReplyTo and wsa:From.
	 */
	public Element headerTag(String tag,Element childElement) {
		Element obj_to = new Element().createElement("",tag);
		obj_to.addChild(Element.ELEMENT, childElement);
		return obj_to;
	}

	/**
	 * Returns true only when both system services exist and the Wi-Fi NetworkInfo reports
	 * connected; every other path logs and returns false. The discovery methods call it first and
	 * map false to DEF_WSD_ERR_NO_INTERNET.
	 */
	public boolean WSD_CheckWiFi(Context cx){
		boolean rtn = true;
		String wifiInfo = "";
		WifiManager wifiManager = (WifiManager) cx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null){
			WifiInfo tmp = wifiManager.getConnectionInfo();
			// The WifiInfo text is only logged; the decision rests on the ConnectivityManager
			// check below.
			wifiInfo = tmp.toString();
			LOG(ACTIVITY_TAG,"wifi info : " + wifiInfo,INFO);

			// check if connection has been established
			ConnectivityManager connManager = (ConnectivityManager) cx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connManager != null){
				// Only the Wi-Fi network type is checked, so a phone online through mobile data
				// alone gets false.
				if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
					LOG(ACTIVITY_TAG,"NetworkInfo info : Connected",INFO);
					rtn = true;
				}else{
					LOG(ACTIVITY_TAG,"NetworkInfo info : Disconnected",INFO);
					rtn = false;
				}
			}else{
				LOG(ACTIVITY_TAG,"Cannot get NetworkInfo info !",INFO);
				rtn = false;
			}
		}else{
			LOG(ACTIVITY_TAG,"wifi info : NULL !!",INFO);
			rtn = false;
		}
		return rtn;
	}	

	/**
	 * Applies the compiled filter to a model string from Get's ThisModel section. With GBL3 the
	 * match must be exact and case-sensitive, so a model reported with extra text, or no model at
	 * all, is rejected.
	 */
	public boolean check_valid_device(String device_model){
		boolean rtn = false;

		switch(DEF_TIS_DISCOVERY_FILTER_TYPE){
		case DEF_TIS_DISCOVERY_FILTER_NONE:
			rtn = true;
			break;
		case DEF_TIS_DISCOVERY_FILTER_GBL3:
			// Linear scan of the list that stops at the first equal entry.
			for(int i=0; i < support_device_list.size(); i++){
				if(support_device_list.get(i).equals(device_model)){
					rtn = true;
					break;
				}
			}
			break;
		case DEF_TIS_DISCOVERY_FILTER_ESTUDIO:
			// Substring test: any model name containing the series prefix passes, whatever text
			// follows it.
			if(device_model.contains(DEF_TIS_DEVICE_GBL_SERIES)){
				rtn = true;
			}
			break;
		}

		return rtn;
	}

	/**
	 * Runs the SNMP discovery steps in order on a fresh list: the two broadcast rounds first, then
	 * the optional subnet sweep. A cancel or any broadcast failure returns before the sweep. When
	 * the broadcast succeeds, the sweep's code is the result.
	 */
	public int sendProbe(Context cx) {
		String probeXml = DEF_WSD_PROBE_MESSAGE;
		LOG(ACTIVITY_TAG,"sendProbe() start !",INFO);

		// A new list for every probe. getProbeResult() returns null, and getProbeResultCount()
		// throws, until sendProbe has run once. sendSNMPBroadcast, sendSNMPProbeSubnet and
		// sendMulticast all append to this list.
		WSDDeviceList = new ArrayList<WSD_Device>();
		// randomly generated UUID
		probeMessageID = UUID.randomUUID().toString();
		// The regular expression matches the template's single MessageID element and writes the
		// new UUID in its place.
		probeXml = probeXml.replaceAll("<wsa:MessageID>urn:uuid:.*</wsa:MessageID>",
				"<wsa:MessageID>urn:uuid:" + probeMessageID + "</wsa:MessageID>");

		// Reset so that a previous discovery's cancel or error does not end this one at once.
		wsd_err = DEF_WSD_ERR_NOERROR;
		isJobCancel = false;

		wsd_err = sendSNMPBroadcast(cx);
		if(wsd_err == DEF_WSD_ERR_JOBCANCEL){
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast() stop by job cancel !",INFO);
			return wsd_err;
		}
		else if(wsd_err != DEF_WSD_ERR_NOERROR){
			// Errors such as DEF_WSD_ERR_NO_INTERNET (3) from the Wi-Fi check end discovery here,
			// before the subnet sweep.
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast() fail !. Err : "+String.valueOf(wsd_err),ERROR);
			return wsd_err;
		}
		else {
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast() OK !",INFO);
		}

		// Runs only after a clean broadcast. Its code, including DEF_WSD_ERR_NO_INTERNET or
		// DEF_WSD_ERR_PROBE_FAIL, becomes the result.
		wsd_err = sendSNMPProbeSubnet(cx);
		if(wsd_err == DEF_WSD_ERR_JOBCANCEL){
			LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() stop by job cancel !",INFO);
			return wsd_err;
		}

		return wsd_err;
	}	

	/**
	 * Returns the live list object. A later sendProbe installs a new list, so a reference kept
	 * from an earlier call no longer sees new devices.
	 */
	public List<WSD_Device> getProbeResult() {
		return WSDDeviceList;
	}

	public int getProbeResultCount() {
		return WSDDeviceList.size();
	}

	/**
	 * Subcode of the last scan fault recognized by CreateScanJob. It keeps its value until the
	 * next fault sets it, so it only describes the current job right after a
	 * DEF_WSD_ERR_SCAN_FAULT result.
	 */
	private String fault_subcode;
	private final static String DEF_WSD_FAULT_SUBCODE_INTERNALERROR = "ServerErrorInternalError";
	private final static String DEF_WSD_FAULT_SUBCODE_NOTACCEPTING = "ServerErrorNotAcceptingJobs";
	private final static String DEF_WSD_FAULT_SUBCODE_TEMPORARYERROR = "ServerErrorTemporaryError";
	private final static String DEF_WSD_FAULT_SUBCODE_OPERATION = "OperationFailed";

	public String getFaultSubcode(){
		return fault_subcode;
	}

	/**
	 * Stores the subcode and logs it; null stands for a fault whose body held none of the four
	 * known subcode names.
	 */
	private void setFaultSubcode(String code_string){
		fault_subcode = code_string;
		if(code_string == null){
			LOG(ACTIVITY_TAG,"setFaultSubcode is null -> other Fault",ERROR);
		}
		else {
			LOG(ACTIVITY_TAG,"setFaultSubcode = "+fault_subcode,ERROR);
		}
	}

	public int sendSNMPBroadcast(Context cx){
		int rtn = DEF_WSD_ERR_NOERROR;
		String SNMPBroadcastIP = "";

		if(WSD_CheckWiFi(cx) == false){
			LOG(ACTIVITY_TAG,"WSD Error: Network is disconnected",ERROR);
			return DEF_WSD_ERR_NO_INTERNET;
		}

		// System.setProperty changes a process-wide property on every call; it is not a setting of
		// this socket.
		System.setProperty("java.net.preferIPv4Stack" , "true");

		// find the local broadcast address
		try {
			// Walks every non-loopback interface and every address on it. The last address that
			// has a broadcast address wins, so with two such interfaces the later one in the
			// enumeration is used.
			Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
			while(niEnum.hasMoreElements()){
				NetworkInterface ni = niEnum.nextElement();
				if(!ni.isLoopback()){
					for(InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()){
						if(interfaceAddress.getBroadcast()!=null){
							// Drops the first character of InetAddress.toString(), which has the
							// form "hostname/literal"; this leaves only the literal when the
							// hostname part is empty.
							SNMPBroadcastIP =interfaceAddress.getBroadcast().toString().substring(1);
							LOG(ACTIVITY_TAG,"sendSNMPBroadcast() Get local broadcast ip : "+SNMPBroadcastIP,INFO);
						}
					}
				}
			}
		}catch (SocketException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast() getBroadcast fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_PROBE_FAIL;
		}

		InetAddress serverAddr;
		try {
			// getByName on a dotted literal parses it without a name lookup.
			serverAddr = InetAddress.getByName(SNMPBroadcastIP);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast() InetAddress.getByName fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_PROBE_FAIL;
		}

		DatagramSocket ds_probe_socket;
		try {
			ds_probe_socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast() DatagramSocket fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_PROBE_FAIL;
		}

		// The same bytes as sendData_DEVICE_NAME in sendSNMPCommand; sendSNMPProbeSubnet sends
		// them too.
		byte[] sendData_BYTE = {0x30,0x27,0x02,0x01,0x00,0x04,0x06,0x70,0x75,0x62,0x6c,0x69,0x63,(byte)0xa0,0x1a,0x02,
				0x02,0x30,0x39,0x02,0x01,0x00,0x02,0x01,0x00,0x30,0x0e,0x30,0x0c,0x06,0x08,0x2b,
				0x06,0x01,0x02,0x01,0x01,0x01,0x00,0x05,0x00};

		// One packet object serves both rounds; the second round sends it again unchanged.
		DatagramPacket send_Packet = new DatagramPacket(sendData_BYTE,sendData_BYTE.length, serverAddr, DEF_TIS_SNMP_PROBE_PORT);
		try {
			ds_probe_socket.send(send_Packet);
			// A short pause after the send before listening starts.
			Thread.sleep(10L);
		} catch (InterruptedException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast(1st) send fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_PROBE_FAIL;
		} catch (IOException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast(1st) send fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_PROBE_FAIL;
		}

		List<String> rx_data_List = new ArrayList<String>();

		// Replies longer than 512 bytes are cut to the buffer size by DatagramPacket, so a model
		// name past that point would not be seen.
		byte[] rx_buffer = new byte[512];
		long start = System.currentTimeMillis();
		int socket_timeout_cnt = 0;
		DatagramPacket receive_Packet = new DatagramPacket(rx_buffer, rx_buffer.length);

		try {
			// A 500 ms receive timeout brings each pass back to check the 5000 ms window and the
			// cancel flag even when nobody answers; about ten timeouts fit into one silent round.
			ds_probe_socket.setSoTimeout(500);
		} catch (SocketException e) {
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast(1st): setSoTimeout fail !. Err : "+e.getMessage(),ERROR);
			e.printStackTrace();
			return DEF_WSD_ERR_PROBE_FAIL;
		}

		// Each pass zeroes the buffer and waits for one reply. A timeout only counts and falls
		// through: the packet then still reports the previous length over a zeroed buffer, which
		// holds no model name, so nothing is added.
		do{
			// RX
			try {
				Arrays.fill(rx_buffer, (byte) 0); 
				ds_probe_socket.receive(receive_Packet);
			}
			catch (SocketTimeoutException e) {
				socket_timeout_cnt++;
			}
			catch (SocketException e) {
				LOG(ACTIVITY_TAG,"sendSNMPBroadcast(1st) err: SocketException",ERROR);
				e.printStackTrace();
				rtn = DEF_WSD_ERR_PROBE_FAIL;
				break;
			}
			catch (IOException e) {
				LOG(ACTIVITY_TAG,"sendSNMPBroadcast(1st) err: IOException",ERROR);
				e.printStackTrace();
				rtn = DEF_WSD_ERR_PROBE_FAIL;
				break;
			}

			LOG(ACTIVITY_TAG,"sendSNMPBroadcast(1st) Rx OK !",INFO);
			LOG(ACTIVITY_TAG,"receive_Packet.getData size = " + receive_Packet.getData().length + ", packet = "
					+ receive_Packet.getLength(),INFO);

			if(receive_Packet.getLength() > 0){
				// new String(byte[]) decodes the whole 512-byte buffer with the platform charset,
				// not just getLength() bytes; trim() removes the zeroed tail.
				String receiveData = new String(receive_Packet.getData()).trim();

				String device_name = parseDeviceFromSNMPResponse(receiveData);
				if(device_name != null){
					WSD_Device w = new WSD_Device();
					String ip_addr = Model_GlobalVariable.get_IP(receive_Packet.getSocketAddress().toString());

					// All three SNMP paths build the same URL form, so duplicates are caught
					// across rounds and across the broadcast and subnet methods; a device
					// answering both rounds is listed once.
					String full_ip_addr = "http://" + ip_addr + ":80";
					// filter out old entry
					boolean check_redundant = false;
					for(int i =0; i < WSDDeviceList.size(); i++){
						if(WSDDeviceList.get(i).getIP().equals(full_ip_addr)){
							check_redundant = true;
							break;
						}
					}
					if(check_redundant == false){
						w.setIP(full_ip_addr);
						LOG(ACTIVITY_TAG,device_name+" at "+w.getIP(),INFO);
						WSDDeviceList.add(w);
					}
				}
			}
			// Sleep 10 msec
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				// Should Not happen !
				LOG(ACTIVITY_TAG,"sendSNMPBroadcast(1st) InterruptedException leave !",ERROR);
				// An interrupt is treated as a cancel: the loop ends and the method returns
				// DEF_WSD_ERR_JOBCANCEL.
				isJobCancel = true;
			}
		} while (!isJobCancel && System.currentTimeMillis() - start < DEF_WSD_DISCOVER_INTERVAL);
		LOG(ACTIVITY_TAG,"sendSNMPBroadcast(1st) over ! currentTime = "+String.valueOf(System.currentTimeMillis()-start), INFO);

		if(socket_timeout_cnt > 0){
			LOG(ACTIVITY_TAG,"socket_timeout_cnt = "+String.valueOf(socket_timeout_cnt), ERROR);
		}

		if(WSDDeviceList.size() > 0){
			LOG(ACTIVITY_TAG,"1st Probe Find "+String.valueOf(WSDDeviceList.size()) + " device...", INFO);
		}
		else {
			LOG(ACTIVITY_TAG,"Can't find WSD device.",INFO);
		}

		// A socket error in the first round returns before the second send; a cancel returns
		// DEF_WSD_ERR_JOBCANCEL.
		if(rtn != DEF_WSD_ERR_NOERROR){
			return rtn;
		}

		if(isJobCancel){
			return DEF_WSD_ERR_JOBCANCEL;
		}

		// 2nd SNMP xmit
		try {
			// Second round: the same request is sent again and replies are handled as in the first
			// round, with devices already listed skipped.
			ds_probe_socket.send(send_Packet);
			Thread.sleep(10L);
		} catch (InterruptedException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast(2nd) send fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_PROBE_FAIL;
		} catch (IOException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast(2nd) send fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_PROBE_FAIL;
		}

		// The 5000 ms window restarts from the second send.
		start = System.currentTimeMillis();
		socket_timeout_cnt = 0;

		try {
			ds_probe_socket.setSoTimeout(500);
		} catch (SocketException e) {
			LOG(ACTIVITY_TAG,"sendSNMPBroadcast(2nd): setSoTimeout fail !. Err : "+e.getMessage(),ERROR);
			e.printStackTrace();
			return DEF_WSD_ERR_PROBE_FAIL;
		}

		do{
			// RX
			try {
				Arrays.fill(rx_buffer, (byte) 0); 
				ds_probe_socket.receive(receive_Packet);
			}
			catch (SocketTimeoutException e) {
				socket_timeout_cnt++;
			}
			catch (SocketException e) {
				LOG(ACTIVITY_TAG,"sendSNMPBroadcast(2nd) err: SocketException",ERROR);
				e.printStackTrace();
				rtn = DEF_WSD_ERR_PROBE_FAIL;
				break;
			}
			catch (IOException e) {
				LOG(ACTIVITY_TAG,"sendSNMPBroadcast(2nd) err: IOException",ERROR);
				e.printStackTrace();
				rtn = DEF_WSD_ERR_PROBE_FAIL;
				break;
			}

			LOG(ACTIVITY_TAG,"sendSNMPBroadcast(2nd) Rx OK !",INFO);
			LOG(ACTIVITY_TAG,"receive_Packet.getData size = " + receive_Packet.getData().length + ", packet = "
					+ receive_Packet.getLength(),INFO);

			if(receive_Packet.getLength() > 0){
				String receiveData = new String(receive_Packet.getData()).trim();

				String device_name = parseDeviceFromSNMPResponse(receiveData);
				if(device_name != null){
					WSD_Device w = new WSD_Device();
					String ip_addr = Model_GlobalVariable.get_IP(receive_Packet.getSocketAddress().toString());

					String full_ip_addr = "http://" + ip_addr + ":80";
					// filter out old entry
					boolean check_redundant = false;
					for(int i =0; i < WSDDeviceList.size(); i++){
						if(WSDDeviceList.get(i).getIP().equals(full_ip_addr)){
							check_redundant = true;
							break;
						}
					}
					if(check_redundant == false){
						w.setIP(full_ip_addr);
						LOG(ACTIVITY_TAG,device_name+" at "+w.getIP(),INFO);
						WSDDeviceList.add(w);
					}
				}
			}
			// Sleep 10 msec
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				// Should Not happen !
				LOG(ACTIVITY_TAG,"sendSNMPBroadcast(2nd) InterruptedException leave !",ERROR);
				isJobCancel = true;
			}
		} while (!isJobCancel && System.currentTimeMillis() - start < DEF_WSD_DISCOVER_INTERVAL);
		LOG(ACTIVITY_TAG,"sendSNMPBroadcast(2nd) over ! currentTime = "+String.valueOf(System.currentTimeMillis()-start), INFO);

		if(socket_timeout_cnt > 0){
			LOG(ACTIVITY_TAG,"socket_timeout_cnt = "+String.valueOf(socket_timeout_cnt), ERROR);
		}

		if(WSDDeviceList.size() > 0){
			LOG(ACTIVITY_TAG,"2nd Probe Find "+String.valueOf(WSDDeviceList.size()) + " device...", INFO);
		}
		else {
			LOG(ACTIVITY_TAG,"Can't find WSD device.",INFO);
		}

		// A socket error code wins over a cancel. Otherwise a cancel gives DEF_WSD_ERR_JOBCANCEL
		// and a clean finish gives DEF_WSD_ERR_NOERROR.
		rtn = (rtn == DEF_WSD_ERR_NOERROR) ? ((isJobCancel == true) ? DEF_WSD_ERR_JOBCANCEL : DEF_WSD_ERR_NOERROR) : rtn;
		return rtn;
	}

	/**
	 * Probes every address in a range stored in shared preferences, but only when the subnet
	 * switch there is on. It sends the SNMP request to each address in a first pass, waits until
	 * about 5 seconds have passed, and sends to every address again. It then listens for 5 seconds
	 * and lists each supported model that answers, with the same URL form and duplicate check as
	 * sendSNMPBroadcast. A switched-off sweep returns DEF_WSD_ERR_NOERROR at once.
	 */
	public int sendSNMPProbeSubnet(Context cx){
		int rtn = DEF_WSD_ERR_NOERROR;
		byte[] sendData_BYTE = {0x30,0x27,0x02,0x01,0x00,0x04,0x06,0x70,0x75,0x62,0x6c,0x69,0x63,(byte)0xa0,0x1a,0x02,
				0x02,0x30,0x39,0x02,0x01,0x00,0x02,0x01,0x00,0x30,0x0e,0x30,0x0c,0x06,0x08,0x2b,
				0x06,0x01,0x02,0x01,0x01,0x01,0x00,0x05,0x00};

		if(WSD_CheckWiFi(cx) == false){
			LOG(ACTIVITY_TAG,"WSD Error: Network is disconnected",ERROR);
			return DEF_WSD_ERR_NO_INTERNET;
		}

		SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(cx);
		// Missing keys read as false and 0, so no sweep runs until the switch has been stored.
		boolean mSubnetSwitch = sharedPreferences.getBoolean("DiscoverSubnet_SubnetSwitch", false);
		LOG(ACTIVITY_TAG,"subnet function is => "+String.valueOf((mSubnetSwitch)?"ON":"OFF"), INFO);
		if(mSubnetSwitch == false){
			return rtn;
		}

		// The range is inclusive and counted as integers that get_IpAddrString turns into address
		// strings. With start greater than end neither pass sends anything, yet the method still
		// waits and listens for about 10 seconds.
		int ip_start_val = sharedPreferences.getInt("DiscoverSubnet_StartIP", 0);
		int ip_end_val = sharedPreferences.getInt("DiscoverSubnet_EndIP", 0);

		byte[] rx_buffer = new byte[512];
		String receiveDataStr;

		long start;
		long end;
		start = System.currentTimeMillis();

		DatagramSocket ds_probe_socket;
		try {
			ds_probe_socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() DatagramSocket fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_PROBE_FAIL;
		}

		String ip_str;
		InetAddress serverAddr;
		DatagramPacket send_Packet;

		LOG(ACTIVITY_TAG,"Start probe by subnet setting !",INFO);

		// The 1 ms sleep for each address also gives an interrupt a point at which to end the
		// pass.
		for(int ip_val = ip_start_val; ip_val <= ip_end_val; ip_val++){
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() InterruptedException leave !",ERROR);
				isJobCancel = true;
				break;
			}

			ip_str = Model_GlobalVariable.g().get_IpAddrString(ip_val);

			LOG(ACTIVITY_TAG,"1st link: "+ip_str, INFO);

			try {
				serverAddr = InetAddress.getByName(ip_str);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet("+ip_str+") InetAddress.getByName fail !. Err : "+e.getMessage(),ERROR);
				continue;
			}

			send_Packet = new DatagramPacket(sendData_BYTE,sendData_BYTE.length, serverAddr, DEF_TIS_SNMP_PROBE_PORT);

			// send only
			try {
				ds_probe_socket.send(send_Packet);
			} catch (IOException e) {
				e.printStackTrace();
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet("+ip_str+") send fail !. Err : "+e.getMessage(),ERROR);
				continue;
			}

			DatagramPacket receive_Packet = new DatagramPacket(rx_buffer, rx_buffer.length);
			try {
				// A 1 ms timeout keeps the first pass moving. A reply caught here is only logged;
				// devices are listed only from the receive phase at the end.
				ds_probe_socket.setSoTimeout(1);
			} catch (SocketException e) {
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet("+ip_str+"): setSoTimeout fail !. Err : "+e.getMessage(),ERROR);
				e.printStackTrace();
			}
			// Quick RX 
			try {
				Arrays.fill(rx_buffer, (byte) 0); 
				ds_probe_socket.receive(receive_Packet);
				// receive OK
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet("+ip_str+") alive !",INFO);
			}
			catch (SocketTimeoutException e) {
				// No answer within 1 ms is the normal case, not an error.
				continue;
			}
			catch (SocketException e) {
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet("+ip_str+") err: SocketException",ERROR);
				e.printStackTrace();
				continue;
			}
			catch (IOException e) {
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet("+ip_str+") err: IOException",ERROR);
				e.printStackTrace();
				continue;
			}
		}

		end = System.currentTimeMillis();

		LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() subnet probe (1st) period = "+String.valueOf(end-start),ERROR);

		try {
			LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() delay "+String.valueOf(DEF_WSD_DISCOVER_INTERVAL - (end - start))+"ms after 1st probe", INFO);
			// Pads the first pass to 5000 ms in total. A pass that took 1200 ms sleeps 3800 ms,
			// and one that took 6000 ms sleeps 0 through Math.max.
			Thread.sleep(Math.max(0L, DEF_WSD_DISCOVER_INTERVAL - (end - start)));
		} catch (InterruptedException e) {
			// Should Not happen !
			LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() InterruptedException leave !",ERROR);
			isJobCancel = true;
		}

		if(isJobCancel == true){
			LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() Job cancel in probe (1st) period",ERROR);
			return DEF_WSD_ERR_JOBCANCEL;
		}

		start = System.currentTimeMillis();
		// 2nd link for missing one
		for(int ip_val = ip_start_val; ip_val <= ip_end_val; ip_val++){
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() InterruptedException leave !",ERROR);
				isJobCancel = true;
				break;
			}

			ip_str = Model_GlobalVariable.g().get_IpAddrString(ip_val);

			LOG(ACTIVITY_TAG,"2nd link: "+ip_str, INFO);

			try {
				serverAddr = InetAddress.getByName(ip_str);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet("+ip_str+") InetAddress.getByName fail !. Err : "+e.getMessage(),ERROR);
				continue;
			}

			send_Packet = new DatagramPacket(sendData_BYTE,sendData_BYTE.length, serverAddr, DEF_TIS_SNMP_PROBE_PORT);

			// send only
			try {
				ds_probe_socket.send(send_Packet);
			} catch (IOException e) {
				e.printStackTrace();
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet("+ip_str+") send fail !. Err : "+e.getMessage(),ERROR);
			}
		}

		// Checked after the second pass because an interrupt there only breaks out of the loop.
		if(isJobCancel == true){
			LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() Job cancel in probe (2nd) period",ERROR);
			return DEF_WSD_ERR_JOBCANCEL;
		}
		// general receive
		DatagramPacket receive_Packet = new DatagramPacket(rx_buffer, rx_buffer.length);
		try {
			// A 500 ms receive timeout lets the loop check its clock while no reply is waiting.
			ds_probe_socket.setSoTimeout(500);
		} catch (SocketException e) {
			LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet(): RX setSoTimeout fail !. Err : "+e.getMessage(),ERROR);
			e.printStackTrace();
		}

		start = System.currentTimeMillis();
		LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() RX start = "+String.valueOf(start), INFO);
		// Receive phase. Every error or timeout continues to the loop test, which ends the phase
		// once 5000 ms have passed since it began; a cancel leaves through the break below.
		do{
			// RX
			try {
				Arrays.fill(rx_buffer, (byte) 0); 
				ds_probe_socket.receive(receive_Packet);
			}
			catch (SocketTimeoutException e) {
				continue;
			}
			catch (SocketException e) {
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() err: SocketException",ERROR);
				e.printStackTrace();
				continue;
			}
			catch (IOException e) {
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() err: IOException",ERROR);
				e.printStackTrace();
				continue;
			}

			if(receive_Packet.getLength() > 0){
				// convert to string
				receiveDataStr = new String(receive_Packet.getData(), StandardCharsets.UTF_8);
				String device_name = parseDeviceFromSNMPResponse(receiveDataStr);
				if(device_name != null){
					WSD_Device w = new WSD_Device();
					String ip_addr = Model_GlobalVariable.get_IP(receive_Packet.getSocketAddress().toString());

					String full_ip_addr = "http://" + ip_addr + ":80";
					// filter out old entry
					boolean check_redundant = false;
					for(int i =0; i < WSDDeviceList.size(); i++){
						if(WSDDeviceList.get(i).getIP().equals(full_ip_addr)){
							check_redundant = true;
							break;
						}
					}
					if(check_redundant == false){
						w.setIP(full_ip_addr);
						LOG(ACTIVITY_TAG,device_name+" at "+w.getIP(),INFO);
						WSDDeviceList.add(w);
					}
				}
			}
			else {
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() err: NO valid RX data !",ERROR);
			}

			try {
				Thread.sleep(10);	// Sleep 10ms
			} catch (InterruptedException e) {
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() InterruptedException leave !",ERROR);
				isJobCancel = true;
			}

			if(isJobCancel == true){
				break;
			}

		} while (System.currentTimeMillis() - start < DEF_WSD_DISCOVER_INTERVAL || isJobCancel == true);

		end = System.currentTimeMillis();
		LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() RX end = "+String.valueOf(end), INFO);

		if(rtn == DEF_WSD_ERR_NOERROR){
			if(isJobCancel == true){
				LOG(ACTIVITY_TAG,"sendSNMPProbeSubnet() Job cancel in probe (2nd) period with rx data",ERROR);
				return DEF_WSD_ERR_JOBCANCEL;
			}
		}

		return rtn;
	}

	/**
	 * Returns the first entry of support_device_list, in list order, that occurs anywhere in the
	 * reply text, or null when none does. A reply containing the entries at index 1 and index 4
	 * returns the index 1 entry.
	 */
	private String parseDeviceFromSNMPResponse(String response_data){
		for(int i =0; i < support_device_list.size(); i++){
			if(response_data.contains(support_device_list.get(i))){
				LOG(ACTIVITY_TAG,"parseDeviceFromSNMPResponse() Find : "+support_device_list.get(i),INFO);
				return support_device_list.get(i);
			}

		}

		LOG(ACTIVITY_TAG,"parseDeviceFromSNMPResponse() not support device !",INFO);
		return null;
	}

	/**
	 * Multicasts the given WS-Discovery message once and collects replies for about 5 seconds. A
	 * device is added only after passing parseProbeMatch, the optional subnet range from
	 * preferences, and a metadata Get that returns a non-empty friendly name. Returns
	 * DEF_WSD_ERR_NO_INTERNET without Wi-Fi, DEF_WSD_ERR_NO_WIFIMANAGER when the service is
	 * missing, DEF_WSD_ERR_PROBE_FAIL on a socket error in the loop, DEF_WSD_ERR_JOBCANCEL on
	 * cancel, and success otherwise. WSDDeviceList must already exist from sendProbe.
	 */
	public int sendMulticast(Context context, String messageStr) {
		int rtn = DEF_WSD_ERR_NOERROR;

		if(WSD_CheckWiFi(context) == false){
			LOG(ACTIVITY_TAG,"WSD Error: Network is disconnected",ERROR);
			return DEF_WSD_ERR_NO_INTERNET;
		}

		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifi!= null){
			// Android filters incoming multicast on Wi-Fi unless a MulticastLock is held; the lock
			// is released after the receive loop.
			WifiManager.MulticastLock mLock = wifi.createMulticastLock("mylock");
			mLock.acquire();

			// Cleared here as well, so a cancel left over from an earlier discovery does not end
			// this loop.
			isJobCancel = false;

			try {
				InetAddress group = InetAddress.getByName(DEF_WSD_PROBE_ADDRESS);
				MulticastSocket multiSocket = new MulticastSocket();
				// The group is joined only around the send. WS-Discovery replies come back as
				// unicast to this socket's port, so leaving the group does not stop them.
				multiSocket.joinGroup(group);
				// send request
				byte[] requestData = messageStr.getBytes();
				DatagramPacket requestPacket = new DatagramPacket(requestData, requestData.length, group, DEF_WSD_PROBE_PORT);
				multiSocket.send(requestPacket);

				// no longer need to multicast
				multiSocket.leaveGroup(group);

				long start = System.currentTimeMillis();
				long currentTime = 0;
				int socket_timeout_cnt = 0;

				// Probe replies of up to 4096 bytes fit; longer ones are cut.
				byte[] buffer = new byte[4096];
				SharedPreferences sharedPreferences = Model_GlobalVariable.getSharedPreferences(context);
				// Same preference keys as sendSNMPProbeSubnet, but here they filter replies
				// instead of choosing targets.
				boolean mSubnetSwitch = sharedPreferences.getBoolean("DiscoverSubnet_SubnetSwitch", false);
				int ip_start_val = sharedPreferences.getInt("DiscoverSubnet_StartIP", 0);
				int ip_end_val = sharedPreferences.getInt("DiscoverSubnet_EndIP", 0);
				LOG(ACTIVITY_TAG,"subnet filter is = "+String.valueOf((mSubnetSwitch)?"ON":"OFF"), INFO);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				do {
					boolean valid_subnet_ip = true;
					try {
						LOG(ACTIVITY_TAG,"sendMulticast() : receive wait. current time = "+String.valueOf(currentTime),INFO);
						// Set on every pass; 500 ms lets the loop recheck the elapsed time while
						// no reply arrives.
						multiSocket.setSoTimeout(500);  // 500ms
						multiSocket.receive(packet);
					}catch (SocketTimeoutException e) {
						// After a timeout the packet still holds the previous reply, so it is
						// parsed again; parseProbeMatch drops it if that device was already added.
						socket_timeout_cnt++;
					}
					catch (SocketException se){
						LOG(ACTIVITY_TAG,"sendMulticast() err: SocketException",ERROR);
						se.printStackTrace();
						rtn = DEF_WSD_ERR_PROBE_FAIL;
						break;
					}
					catch (IOException e) {
						LOG(ACTIVITY_TAG,"sendMulticast() err: IOException",ERROR);
						e.printStackTrace();
						rtn = DEF_WSD_ERR_PROBE_FAIL;
						break;
					}

					// Start parsing the response.
					LOG(ACTIVITY_TAG,"sendMulticast() Rx OK !",INFO);
					LOG(ACTIVITY_TAG,"packet.getData size = " + packet.getData().length + ", packet = " + packet.getLength(),INFO);

					if(packet.getLength() > 0){
						String receiveData = new String(packet.getData()).trim();
						WSD_Device w;
						w = parseProbeMatch(receiveData);
						// apply subnet discovery filter after compare and filter out the duplicated entry
						if (w != null) {
							LOG(ACTIVITY_TAG,"Device IP   = " + w.getIP(),INFO);
							LOG(ACTIVITY_TAG,"Device Addr = " + w.getDeviceAddr(),INFO);

							if (mSubnetSwitch == true) {
								// Patterns.IP_ADDRESS finds the first dotted address inside the
								// device URL. When the URL holds no literal address, the device is
								// kept without a range check.
								Pattern pattern = Patterns.IP_ADDRESS;
								Matcher matcher = pattern.matcher(w.getIP());
								if(matcher.find()){
									String str_probe_ip = matcher.group();
									int probe_ip = Model_GlobalVariable.g().get_IpAddrValue(str_probe_ip);

									// Inclusive range test against the preference values, compared
									// as the integers produced by get_IpAddrValue.
									if(probe_ip > ip_end_val || probe_ip < ip_start_val){
										LOG(ACTIVITY_TAG,"The IP (" + str_probe_ip + ") is outside subnet !",INFO);
										valid_subnet_ip = false;
									}
								}
								else {
									LOG(ACTIVITY_TAG,"The IP (" + w.getIP() + ") retrieve fail!",INFO);
								}
							}

							if (valid_subnet_ip == true) {
								// Get returns null on failure and an empty name for unsupported
								// models; both leave the device out. Each accepted reply costs one
								// blocking SOAP call inside the window.
								String friend_name = Get(w.getIP(), w.getDeviceAddr());
								if(friend_name != null && !friend_name.equals("")){
									w.setFriendlyName(friend_name);
									WSDDeviceList.add(w);
								}
							}							
						}
					}

					// Sleep 10 msec
					try {
						Thread.sleep(10L);
					} catch (InterruptedException e) {
						// Should Not happen !
						LOG(ACTIVITY_TAG,"sendMulticast() InterruptedException leave !",ERROR);
						isJobCancel = true;
					}

					if(isJobCancel == true){
						break;
					}

					currentTime = System.currentTimeMillis() - start;
				} while (currentTime < DEF_WSD_DISCOVER_INTERVAL);
				LOG(ACTIVITY_TAG,"sendMulticast() over ! currentTime = "+String.valueOf(System.currentTimeMillis()-start), INFO);

				if(socket_timeout_cnt > 0){
					LOG(ACTIVITY_TAG,"socket_timeout_cnt = "+String.valueOf(socket_timeout_cnt), ERROR);
				}
				multiSocket.close();
			} catch (IOException e) {
				LOG(ACTIVITY_TAG,"sendMulticast() try err: IOException",ERROR);
				e.printStackTrace();
			}

			// Reached after the try whether or not an IOException was caught there.
			mLock.release();

			if(WSDDeviceList.size() > 0){
				LOG(ACTIVITY_TAG,"Find "+String.valueOf(WSDDeviceList.size()) + " device...", INFO);
			}
			else {
				LOG(ACTIVITY_TAG,"Can't find WSD device.",INFO);
			}
		}
		else {
			LOG(ACTIVITY_TAG,"WSD Error: WifiManager  fail !",ERROR);
			return DEF_WSD_ERR_NO_WIFIMANAGER;
		}

		// Same precedence as in sendSNMPBroadcast: a socket error, then a cancel, then success.
		rtn = (rtn == DEF_WSD_ERR_NOERROR) ? ((isJobCancel == true) ? DEF_WSD_ERR_JOBCANCEL : DEF_WSD_ERR_NOERROR) : rtn;
		return rtn;
	}

	/**
	 * Parse to see if the message is a ProbeMatches and is a Devices Probe
	 * (printer/scanner/multifunction).
	 * <p>
	 * rule to filter out unwanted entry
	 * 
	 * 1. Add the probe response to Probe List 
	 * 2. Filter out the entry that IP already in list
	 * 
	 * @param xml
	 *            The probe Match xml.
	 * @return the matched device, or null if the entry is invalid or already listed
	 */
	private WSD_Device parseProbeMatch(String xml) {
		// Check if it is for scanner capable device
		WSD_Device w = null;

		// filter out the entry in case that the xml is not consistent with sent
		if (xml.contains(this.probeMessageID)
				&& xml.contains("sca:ScanDeviceType</wsd:Types>")) {
			// contains: <wsa:Address>...</wsa:Address>
			int tagStartIdx = xml.indexOf("<wsa:Address>");
			// indexOf takes the first occurrence of each tag, so when one reply holds several
			// addresses only the first is used.
			int tagEndIdx = xml.indexOf("</wsa:Address>");
			String tagString;

			// Reaching this point needs the reply to echo probeMessageID and to name the scan type
			// with the literal "sca:" prefix; a reply using another prefix for that namespace was
			// dropped above.
			if (tagStartIdx == -1 || tagEndIdx == -1) {
				LOG(ACTIVITY_TAG,"filter out invalid xml entry",INFO);
				return w;
			} else {
				// filter out entry <wsa:Address> header
				tagString = xml.substring(tagStartIdx + "<wsa:Address>".length(), tagEndIdx);
			}
			String deviceAddr = tagString;

			// contains: <wsd:XAddrs>...</wsd:XAddrs>
			// filter out the base url of devices
			tagStartIdx = xml.indexOf("<wsd:XAddrs>");
			tagEndIdx = xml.indexOf("/DeviceService</wsd:XAddrs>");

			if (tagStartIdx == -1 || tagEndIdx == -1) {
				LOG(ACTIVITY_TAG,"filter out invalid xml entry",INFO);
				return w;
			} else {
				tagString = xml.substring(tagStartIdx + "<wsd:XAddrs>".length(), tagEndIdx);
			}

			// filter out the entry that URL already in List
			for (int i = 0; i < this.WSDDeviceList.size(); i++) {
				if (this.WSDDeviceList.get(i).getIP().equals(tagString)) {
					LOG(ACTIVITY_TAG,"filter out redundant entry",INFO);
					return w;
				}
			}

			// deviceAddr later becomes the wsa:To and MessageID of the metadata Get.
			w = new WSD_Device();
			w.setDeviceAddr(deviceAddr);
			w.setIP(tagString);
		} else {
			LOG(ACTIVITY_TAG,"filter out invalid xml entry",INFO);
		}

		return w;
	}

	/**
	 * Sends a WS-Transfer Get to device_ip and returns the FriendlyName found under
	 * MetadataSection and ThisDevice in the reply. Returns null when there is no response, when
	 * the structure differs, or on any exception.
	 */
	private String Probe_TCP(String device_ip) {
		String device_addr;
		HttpTransportSE ht;
		SoapObject out;

		try {
			device_addr = null;

			TISSoapSerializationEnvelope envelope = new TISSoapSerializationEnvelope(DEF_WSD_SOAP_VERSION);

			Element[] headRequest = new Element[5];

			headRequest[0] = headerTag(DEF_WSD_HEADER_TAG_TO, device_addr);
			headRequest[1] = headerTag(DEF_WSD_HEADER_TAG_ACTION, DEF_WSD_ACTION_STR_GETMETA);
			headRequest[2] = headerTag(DEF_WSD_HEADER_TAG_MSGID, device_addr);
			headRequest[3] = headerTag(DEF_WSD_HEADER_TAG_REPLYTO, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, DEF_WSD_HEADER_STR_REPLYTO));
			headRequest[4] = headerTag(DEF_WSD_HEADER_TAG_FROM, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, device_ip));

			envelope.headerOut = headRequest;

			ht = new HttpTransportSE(device_ip, DEF_WSD_HTTP_DISCOVERY_TIMEOUT);
			ht.setXmlVersionTag(DEF_WSD_XML_HEADER);

			// The SOAP action argument is null; the operation is named by the wsa:Action header
			// instead.
			ht.call(null, envelope);

			if (envelope.getResponse() != null) {
				// envelope.bodyIn == org.ksoap2.serialization.SoapObject
				out = (SoapObject) envelope.bodyIn;

				SoapObject propertyObj, propertyID;
				// getProperty by name takes only the first MetadataSection; Get searches all of
				// them.
				propertyObj = (SoapObject)out.getProperty("MetadataSection");
				propertyID = (SoapObject)propertyObj.getProperty("ThisDevice");
				device_addr = propertyID.getPropertyAsString("FriendlyName");
				LOG(ACTIVITY_TAG,"Device address : " + device_addr,INFO);
			}
			else {
				LOG(ACTIVITY_TAG,"envelope no response",ERROR);
			}

			if (ht != null) {
				// release the socket
				ht.reset();
				try {
					// Closes the HTTP connection so the socket is freed; a failure here discards a
					// name that was already read.
					ht.getServiceConnection().disconnect();
				}
				catch(IOException e) {
					LOG(ACTIVITY_TAG,"Probe_TCP() err: HttpTransportSE disconnect fail.",ERROR);
					e.printStackTrace();
					device_addr = null;
				}
			}
		}

		catch (Exception e) {
			LOG(ACTIVITY_TAG, "Probe_TCP() parse err: Exception with "+device_ip,ERROR);
			e.printStackTrace();
			device_addr = null;
		}

		return device_addr;
	}

	public int sendSNMPCommand(WSD_Device w, int command_type){
		// OID.DEVICE_NAME : 1.3.6.1.2.1.1.1.0
		byte[] BYTE_OID_DEVICE_NAME = {0x2b,0x06,0x01,0x02,0x01,0x01,0x01,0x00};
		// The request arrays are rebuilt on every call, so a department code copied into the
		// VERIFY packet never carries over to a later call. sendSNMPCommand sends one prebuilt
		// request chosen by command_type to the host of the device URL and waits up to 500 ms for
		// one reply. DEPCODE_ON_OFF sets the device's department-code flag, DEPCODE_VERIFY checks
		// the code, and DEVICE_NAME checks for a supported model.
		byte[] sendData_DEVICE_NAME = {0x30,0x27,0x02,0x01,0x00,0x04,0x06,0x70,0x75,0x62,0x6c,0x69,0x63,(byte)0xa0,0x1a,0x02,
				0x02,0x30,0x39,0x02,0x01,0x00,0x02,0x01,0x00,0x30,0x0e,0x30,0x0c,0x06,0x08,0x2b,
				0x06,0x01,0x02,0x01,0x01,0x01,0x00,0x05,0x00};

		// OID.DEPCODE_ON_OFF : 1.3.6.1.4.1.1129.2.3.50.1.3.21.3.1.10.1.1
		byte[] BYTE_OID_DEPCODE_ON_OFF = {0x2b,0x06,0x01,0x04,0x01,(byte)0x88,0x69,0x02,0x03,0x32,0x01,0x03,0x15,0x03,0x01,0x0a,0x01,0x01};
		byte[] sendData_DEPCODE_ON_OFF = {0x30,0x31,0x02,0x01,0x00,0x04,0x06,0x70,0x75,0x62,0x6c,0x69,0x63,(byte)0xa0,0x24,0x02,
				0x02,0x30,0x39,0x02,0x01,0x00,0x02,0x01,0x00,0x30,0x18,0x30,0x16,0x06,0x12,0x2b,
				0x06,0x01,0x04,0x01,(byte)0x88,0x69,0x02,0x03,0x32,0x01,0x03,0x15,0x03,0x01,0x0a,0x01,0x01,0x05,
				0x00};

		// OID.DEPCODE_VERIFY : 1.3.6.1.4.1.1129.2.3.50.1.3.21.4.1.3.1.1
		byte[] BYTE_OID_DEPCODE_VERIFY = {0x2b,0x06,0x01,0x04,0x01,(byte)0x88,0x69,0x02,0x03,0x32,0x01,0x03,0x15,0x04,0x01,0x03,0x01,0x01};
		// The trailing bytes of this packet are overwritten with the department code below.
		byte[] sendData_DEPCODE_VERIFY = {0x30,0x37,0x02,0x01,0x00,0x04,0x07,0x70,0x72,0x69,0x76,0x61,0x74,0x65,(byte)0xa3,0x29,
				0x02,0x02,0x30,0x39,0x02,0x01,0x00,0x02,0x01,0x00,0x30,0x1d,0x30,0x1b,0x06,0x12,0x2b,
				0x06,0x01,0x04,0x01,(byte)0x88,0x69,0x02,0x03,0x32,0x01,0x03,0x15,0x04,0x01,0x03,0x01,0x01,
				0x04,0x05,0x30,0x30,0x30,0x30,0x30};

		int rtn = DEF_WSD_ERR_NOERROR;
		InetAddress targetAddr;
		try {
			// Only the host of the stored URL is resolved; the SNMP port is fixed.
			targetAddr = InetAddress.getByName(Model_GlobalVariable.get_IP(w.getIP()));
		} catch (UnknownHostException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPCommand() targetAddr.getByName fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_SNMP_FAIL;
		}

		DatagramSocket ds_snmp_socket;
		try {
			ds_snmp_socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPCommand() DatagramSocket fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_SNMP_FAIL;
		}

		byte[] sendData_BYTE = null;

		// prepare TX/RX packet
		switch (command_type){
		case DEF_OID_QUERY_DEPCODE_ON_OFF:
			sendData_BYTE = sendData_DEPCODE_ON_OFF;
			break;
		case DEF_OID_QUERY_DEPCODE_VERIFY:
			sendData_BYTE = sendData_DEPCODE_VERIFY;
			// prepare depcode
			byte[] byte_DepCode;

			// copy the department code to the end of the SNMP packet
			byte_DepCode = w.getDepCodeString().getBytes();
			// The code is right-aligned at the end of the 57-byte packet. A 5-byte code starts at
			// index 52 and replaces the last five bytes; a 3-byte code starts at 54 and leaves the
			// two bytes before it unchanged. getBytes uses the platform charset.
			int target_index = sendData_BYTE.length - byte_DepCode.length;
			System.arraycopy(byte_DepCode, 0, sendData_BYTE, target_index, byte_DepCode.length);
			LOG(ACTIVITY_TAG,"sendSNMPCommand() get DepCode",INFO);
			break;
		case DEF_OID_QUERY_DEVICE_NAME:
			sendData_BYTE = sendData_DEVICE_NAME;
			break;
		}

		// Still null here only for an unknown command_type.
		if(sendData_BYTE == null){
			LOG(ACTIVITY_TAG,"sendSNMPCommand() send fail !. Err : NO command_type",ERROR);
			return DEF_WSD_ERR_SNMP_FAIL;
		}

		DatagramPacket send_Packet = new DatagramPacket(sendData_BYTE,sendData_BYTE.length, targetAddr, DEF_TIS_SNMP_PROBE_PORT);

		try {
			ds_snmp_socket.send(send_Packet);
		} catch (IOException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"sendSNMPCommand() send fail !. Err : "+e.getMessage(),ERROR);
			return DEF_WSD_ERR_SNMP_FAIL;
		}

		byte[] rx_buffer = new byte[512];
		DatagramPacket receive_Packet = new DatagramPacket(rx_buffer, rx_buffer.length);
		try {
			// A single reply is awaited for 500 ms, with no retry.
			ds_snmp_socket.setSoTimeout(500);
		} catch (SocketException e) {
			LOG(ACTIVITY_TAG,"sendSNMPCommand(): setSoTimeout fail !. Err : "+e.getMessage(),ERROR);
			e.printStackTrace();
			return DEF_WSD_ERR_SNMP_FAIL;
		}

		// RX
		try {
			Arrays.fill(rx_buffer, (byte) 0); 
			ds_snmp_socket.receive(receive_Packet);
		}
		catch (SocketTimeoutException e) {
			LOG(ACTIVITY_TAG,"sendSNMPCommand() err: SocketTimeoutException",ERROR);
			rtn = DEF_WSD_ERR_SNMP_FAIL;
		}
		catch (SocketException e) {
			LOG(ACTIVITY_TAG,"sendSNMPCommand() err: SocketException",ERROR);
			e.printStackTrace();
			rtn = DEF_WSD_ERR_SNMP_FAIL;
		}
		catch (IOException e) {
			LOG(ACTIVITY_TAG,"sendSNMPCommand() err: IOException",ERROR);
			e.printStackTrace();
			rtn = DEF_WSD_ERR_SNMP_FAIL;
		}

		// When receive failed, the packet still reports its full 512-byte length over the zeroed
		// buffer, so this branch runs, finds no OID and sets DEF_WSD_ERR_SNMP_FAIL again.
		if(receive_Packet.getLength() > 0){
			LOG(ACTIVITY_TAG,"sendSNMPCommand() Rx OK !",INFO);
			LOG(ACTIVITY_TAG,"receive_Packet.getData size = " + receive_Packet.getData().length + ", packet = "
					+ receive_Packet.getLength(),INFO);

			// convert to byte array
			byte[] receiveData = receive_Packet.getData();

			// convert to string
			String receiveDataStr;
			String OID_DEPCODE_ON_OFF;
			String OID_DEPCODE_VERIFY;
			String OID_DEVICE_NAME;
			// The reply is turned into text only to test whether the OID bytes occur; the exact
			// position is then found on the raw bytes with byte_indexOf.
			receiveDataStr = new String(receiveData, StandardCharsets.UTF_8);

			int target_index, target_offset;

			switch (command_type){
			case DEF_OID_QUERY_DEPCODE_ON_OFF:
				// convert to string
				OID_DEPCODE_ON_OFF = new String(BYTE_OID_DEPCODE_ON_OFF, StandardCharsets.UTF_8);
				if(receiveDataStr.contains(OID_DEPCODE_ON_OFF)){
					// byte_indexOf gives where the 18-byte OID starts in the raw reply, and the
					// three bytes right after it are compared with a fixed value. For an OID found
					// at index 40, the bytes at 58, 59 and 60 are checked.
					target_index = byte_indexOf(receiveData, BYTE_OID_DEPCODE_ON_OFF);
					LOG(ACTIVITY_TAG,"check: target_index = "+target_index,INFO);

					byte[] check_return = new byte[3];
					System.arraycopy(receiveData, BYTE_OID_DEPCODE_ON_OFF.length+target_index, check_return, 0, check_return.length);
					// Exactly this value turns the flag on and any other value turns it off; both
					// outcomes count as success.
					if(check_return[0] == (byte)0x02 && check_return[1] == (byte)0x01 && check_return[2] == (byte)0x03){
						w.setDepCodeEnable(true);
					}
					else {
						w.setDepCodeEnable(false);
					}
					rtn = DEF_WSD_ERR_NOERROR;
				}
				else {
					LOG(ACTIVITY_TAG,"sendSNMPCommand() err: NO matched SNMP result returned !",ERROR);
					rtn = DEF_WSD_ERR_SNMP_FAIL;
				}
				break;
			case DEF_OID_QUERY_DEPCODE_VERIFY:
				OID_DEPCODE_VERIFY = new String(BYTE_OID_DEPCODE_VERIFY, StandardCharsets.UTF_8);
				if (receiveDataStr.contains(OID_DEPCODE_VERIFY)) {
					// the result byte sits at a fixed offset after the community name
					byte[] key_private = { 0x70, 0x72, 0x69, 0x76, 0x61, 0x74,
							0x65 }; // private
					// The result byte is located from where key_private first occurs in the reply,
					// not from the OID.
					target_index = byte_indexOf(receiveData, key_private);
					// Fixed offset of 15: key_private found at index 7 means byte 22 is read, and
					// a search that fails (index -1) reads byte 14.
					target_offset = 15;

					LOG(ACTIVITY_TAG, "check: target_index = " + target_index, INFO);

					byte[] check_return = new byte[1];
					System.arraycopy(receiveData, target_index + target_offset,
							check_return, 0, check_return.length);
					// A zero byte gives success; any other value gives DEF_WSD_ERR_SNMP_VERIFY_NG.
					if (check_return[0] == (byte) 0x00) {
						rtn = DEF_WSD_ERR_NOERROR;
					}
					else {
						rtn = DEF_WSD_ERR_SNMP_VERIFY_NG;
					}
				}
				else {
					LOG(ACTIVITY_TAG,"sendSNMPCommand() err: NO matched SNMP result returned !",ERROR);
					rtn = DEF_WSD_ERR_SNMP_FAIL;
				}
				break;
			case DEF_OID_QUERY_DEVICE_NAME:
				OID_DEVICE_NAME = new String(BYTE_OID_DEVICE_NAME, StandardCharsets.UTF_8);
				// The OID's presence ties the reply to this request; the model search then chooses
				// between success and DEF_WSD_ERR_SNMP_DEVICE_NOTSUPPORT.
				if(receiveDataStr.contains(OID_DEVICE_NAME)){
					String device_name = parseDeviceFromSNMPResponse(receiveDataStr);  // Pass or fail
					rtn = (device_name == null)? DEF_WSD_ERR_SNMP_DEVICE_NOTSUPPORT : DEF_WSD_ERR_NOERROR;
				}
				else {
					LOG(ACTIVITY_TAG,"sendSNMPCommand() err: NO matched SNMP result returned !",ERROR);
					rtn = DEF_WSD_ERR_SNMP_FAIL;
				}
				break;
			}
		}
		else {
			LOG(ACTIVITY_TAG,"sendSNMPCommand() err: NO valid RX data !",ERROR);
			rtn = DEF_WSD_ERR_SNMP_FAIL;
		}

		return rtn;
	}

	/**
	 * Naive search for the first index at which smallerArray occurs in outerArray, or -1.
	 * Searching {2,3} in {1,2,3,2,3} returns 1. A pattern longer than the outer array leaves the
	 * loop bound at zero or below and returns -1 at once; an empty pattern returns 0.
	 */
	public int byte_indexOf(byte[] outerArray, byte[] smallerArray) {
		for(int i = 0; i < outerArray.length - smallerArray.length+1; ++i) {
			boolean found = true;
			for(int j = 0; j < smallerArray.length; ++j) {
				if (outerArray[i+j] != smallerArray[j]) {
					found = false;
					break;
				}
			}
			if (found) return i;
		}
		return -1;
	}

	/**
	 * Plain storage for SNMP results; nothing in this class assigns these fields except the
	 * setters.
	 */
	public boolean getSNMPResult_Bool(){
		return mSNMP_Result_bool;
	}
	public void setSNMPResult_Bool(boolean val){
		mSNMP_Result_bool = val;
	}
	public int getSNMPResult_Int(){
		return mSNMP_Result_int;
	}
	public void setSNMPResult_Int(int val){
		mSNMP_Result_int = val;
	}
	public String getSNMPResult_Str(){
		return mSNMP_Result_str;
	}
	public void setSNMPResult_Str(String val){
		mSNMP_Result_str = val;
	}

	/**
	 * Sends a WS-Transfer Get whose wsa:To is the device's endpoint address, posting it to
	 * device_ip with a 3-second timeout. It walks every section of the reply, keeping the last
	 * FriendlyName under ThisDevice and the last ModelNumber under ThisModel. It returns the name,
	 * an empty string when the model fails check_valid_device, or null on no response or any
	 * exception. An exception with no message, or one mentioning "thread interrupted", also sets
	 * isJobCancel, which ends the sendMulticast loop.
	 */
	public String Get(String device_ip, String device_addr) {
		String friendlyName;
		HttpTransportSE ht;
		SoapObject resultsRequestSOAP;
		SoapObject propertyObj_tmp;
		SoapObject propertyID;

		friendlyName = null;
		ht = null;

		try {
			// Starts with no model text, so a reply without ThisModel fails the model check below.
			String model_number = "";

			TISSoapSerializationEnvelope envelope = new TISSoapSerializationEnvelope(DEF_WSD_SOAP_VERSION);

			Element[] headRequest = new Element[5];

			headRequest[0] = headerTag(DEF_WSD_HEADER_TAG_TO, device_addr);
			headRequest[1] = headerTag(DEF_WSD_HEADER_TAG_ACTION, DEF_WSD_ACTION_STR_GETMETA);
			// The endpoint address doubles as the MessageID.
			headRequest[2] = headerTag(DEF_WSD_HEADER_TAG_MSGID, device_addr);
			headRequest[3] = headerTag(DEF_WSD_HEADER_TAG_REPLYTO, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, DEF_WSD_HEADER_STR_REPLYTO));
			headRequest[4] = headerTag(DEF_WSD_HEADER_TAG_FROM, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, device_ip));

			envelope.headerOut = headRequest;

			ht = new HttpTransportSE(device_ip, DEF_WSD_HTTP_DISCOVERY_TIMEOUT);
			ht.setXmlVersionTag(DEF_WSD_XML_HEADER);

			ht.call(null, envelope);

			if (envelope.getResponse() != null) {
				// envelope.bodyIn == org.ksoap2.serialization.SoapObject
				resultsRequestSOAP = (SoapObject) envelope.bodyIn;
				// Every property at this level is cast to SoapObject, so a plain-text property
				// here throws ClassCastException, which the catch turns into null.
				for(int i = 0; i < resultsRequestSOAP.getPropertyCount(); i++){
					propertyObj_tmp = (SoapObject)resultsRequestSOAP.getProperty(i);
					if(propertyObj_tmp.hasProperty("ThisDevice")){
						propertyID = (SoapObject)propertyObj_tmp.getProperty("ThisDevice");
						friendlyName = propertyID.getPropertyAsString("FriendlyName");
					}
					// get device model to check the supported device list
					if(propertyObj_tmp.hasProperty("ThisModel")){
						propertyID = (SoapObject)propertyObj_tmp.getProperty("ThisModel");
						model_number = propertyID.getPropertyAsString("ModelNumber");
					}
				}
				LOG(ACTIVITY_TAG,"Device FriendlyName : " + friendlyName + " ("+model_number+")",INFO);

				if(!check_valid_device(model_number)){
					LOG(ACTIVITY_TAG,"Pass non-support device !",INFO);
					friendlyName = "";
				}
			}
			else {
				LOG(ACTIVITY_TAG,"envelope no response",ERROR);
			}

			if (ht != null) {
				// release the socket
				ht.reset();
				try {
					ht.getServiceConnection().disconnect();
				}
				catch(IOException e) {
					LOG(ACTIVITY_TAG,"Get() err: HttpTransportSE disconnect fail.",ERROR);
					e.printStackTrace();
					friendlyName = null;
				}
			}
		}

		catch (Exception e) {
			LOG(ACTIVITY_TAG, "Get() parse err: Exception with "+device_ip,ERROR);
			e.printStackTrace();

			LOG(ACTIVITY_TAG,"Exception e = " + e.getMessage(),ERROR);

			// An exception with no message is treated like an interrupt, so the discovery loop is
			// told to stop.
			if(e.getMessage() == null){
				// Unknown reason.
				isJobCancel = true;
				friendlyName = null;
			}
			else {
				if(e.getMessage().contains("thread interrupted")){
					isJobCancel = true;
				}

				friendlyName = null;
			}
		}

		return friendlyName;
	}

	/**
	 * Asks the printer service for its status, configuration, description and capabilities
	 * elements and builds a WSD_Device from them. It fills in state and reason, printer name, PDF
	 * printing when DeviceId mentions PostScript, duplex when DuplexerInstalled is exactly "true",
	 * and a status text and colour level. Returns null on no response, when PrinterConfiguration
	 * or Finishings is missing, when the SNMP model check fails, or on any exception.
	 */
	public WSD_Device GetPrinterElements(Context cx, String device_ip) {
		SoapObject propertyObj_tmp, propertyObj_PrinterElements;
		SoapObject propertyObj_PrinterStatus;   // PrinterState(Processing,Stopped,Printing,Idle), PrinterPrimaryStateReason
		SoapObject propertyObj_PrinterDescription; // PrinterName, DeviceId
		SoapObject propertyObj_PrinterConfiguration; // Finishings: DuplexerInstalled

		/*
		 * PrinterState: Idle, Processing, Stopped, Printing
		 * PrinterPrimaryStateReason checked when Stopped:
		 *     AttentionRequired, MarkerSupplyEmpty, MediaJam, DoorOpen
		 */
		WSD_Device device;

		try {
			TISSoapSerializationEnvelope envelope = new TISSoapSerializationEnvelope(DEF_WSD_SOAP_VERSION);
			// These settings keep ksoap2 from adding type and id attributes to the request
			// elements.
			envelope.dotNet = false;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			// A fresh id for each request; it also serves as the wsa:From address.
			String msgID = "urn:uuid:"+UUID.randomUUID().toString();

			Element[] headRequest = new Element[6];
			headRequest[0] = headerTag(DEF_WSD_HEADER_TAG_TO, device_ip+DEF_WSD_TAG_PRINTER_SERVICE);
			headRequest[1] = headerTag(DEF_WSD_HEADER_TAG_ACTION, DEF_WSD_ACTION_STR_GETPRINTERELEMENTS);
			headRequest[2] = headerTag(DEF_WSD_HEADER_TAG_MSGID, msgID);  // to be unique
			headRequest[3] = headerTag(DEF_WSD_HEADER_TAG_REPLYTO, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, DEF_WSD_HEADER_STR_REPLYTO));
			headRequest[4] = headerTag(DEF_WSD_HEADER_TAG_FROM, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, msgID));
			headRequest[5] = headerTag(DEF_WSD_TAG_URI, DEF_WSD_TAG_URI_PRINT);

			// Prepare soap body
			SoapObject bodyRequest;
			// Element names carry literal "pri:" prefixes that resolve through the envelope's
			// prefix declarations; the SoapObject namespace stays empty.
			bodyRequest = new SoapObject("", "pri:GetPrinterElementsRequest");

			SoapObject bodyRequestedElements = new SoapObject("", "pri:RequestedElements");

			bodyRequestedElements.addProperty("pri:Name", "pri:PrinterStatus");
			bodyRequestedElements.addProperty("pri:Name", "pri:PrinterConfiguration");
			bodyRequestedElements.addProperty("pri:Name", "pri:PrinterDescription");
			bodyRequestedElements.addProperty("pri:Name", "pri:PrinterCapabilities");

			bodyRequest.addSoapObject(bodyRequestedElements);

			envelope.headerOut = headRequest;
			envelope.bodyOut = bodyRequest;

			LOG(ACTIVITY_TAG, "GetPrinterElements() IP = "+device_ip, INFO);

			HttpTransportSE ht = new HttpTransportSE(device_ip, DEF_WSD_HTTP_NORMAL_TIMEOUT);
			ht.setXmlVersionTag(DEF_WSD_XML_HEADER);

			// Do call
			ht.call(null, envelope);

			if (envelope.getResponse() != null) {
				device = new WSD_Device();
				// parse response
				SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
				// getProperty by name throws a RuntimeException when PrinterElements is absent;
				// the catch at the end turns that into null.
				propertyObj_PrinterElements = (SoapObject)resultsRequestSOAP.getProperty("PrinterElements");

				propertyObj_PrinterStatus = null;
				propertyObj_PrinterDescription = null;
				propertyObj_PrinterConfiguration = null;

				// Each child is checked for all three groups; if a group appears more than once,
				// the last one wins.
				for(int i = 0; i < propertyObj_PrinterElements.getPropertyCount(); i++){
					propertyObj_tmp = (SoapObject)propertyObj_PrinterElements.getProperty(i);

					if(propertyObj_tmp.hasProperty("PrinterStatus")) {
						propertyObj_PrinterStatus = (SoapObject)propertyObj_tmp.getProperty("PrinterStatus");
					}

					if(propertyObj_tmp.hasProperty("PrinterDescription")) {
						propertyObj_PrinterDescription = (SoapObject)propertyObj_tmp.getProperty("PrinterDescription");
					}

					if(propertyObj_tmp.hasProperty("PrinterConfiguration")) {
						propertyObj_PrinterConfiguration = (SoapObject)propertyObj_tmp.getProperty("PrinterConfiguration");
					}
				}

				// (0) set default supported
				device.setPDFPrint(false);

				// (1) parse out printer status detail
				if(propertyObj_PrinterStatus == null){
					LOG(ACTIVITY_TAG,"GetPrinterElements() contains no PrinterStatus",ERROR);
					device.setPDFPrint(false);
				}
				else {
					// getPropertyAsString also throws for an absent name, so a status without
					// PrinterState or PrinterPrimaryStateReason ends in the RuntimeException
					// handler with null.
					String printer_state = propertyObj_PrinterStatus.getPropertyAsString("PrinterState");
					// Idle/Processing/Stopped/Printing
					device.setPrinterState(printer_state);
					String printer_state_reason = propertyObj_PrinterStatus.getPropertyAsString("PrinterPrimaryStateReason");
					device.setPrimaryStateReason(printer_state_reason);
					LOG(ACTIVITY_TAG,"-> PrinterState = "+printer_state,INFO);
					LOG(ACTIVITY_TAG,"-> PrinterPrimaryStateReason : "+printer_state_reason,INFO);
				}

				// (2) parse out PDL support
				if(propertyObj_PrinterDescription == null) {
					LOG(ACTIVITY_TAG,"GetPrinterElements() contains no PrinterDescription",ERROR);
					device.setPDFPrint(false);
				}
				else{
					String device_id = propertyObj_PrinterDescription.getPropertyAsString("DeviceId");
					// Substring test on the device id; any mention of PostScript turns PDF
					// printing on.
					if(device_id.contains("PostScript")){
						device.setPDFPrint(true);
					}

					String printer_name = propertyObj_PrinterDescription.getPropertyAsString("PrinterName");
					device.setFriendlyName(printer_name);
				}
				LOG(ACTIVITY_TAG,"-> Device Name = " + device.getFriendlyName(),INFO);
				LOG(ACTIVITY_TAG,"-> PDF Print : " + String.valueOf(device.getPDFPrint()),INFO);

				// A missing configuration rejects the device even though the status and
				// description were already parsed.
				if(propertyObj_PrinterConfiguration == null){
					LOG(ACTIVITY_TAG,"GetPrinterElements() contains no PrinterConfiguration",ERROR);
					return null;
				}

				// (3) parse out Duplex support
				if(propertyObj_PrinterConfiguration.hasProperty("Finishings")){
					SoapObject propertyObj_Finishings = (SoapObject)propertyObj_PrinterConfiguration.getProperty("Finishings");
					if(propertyObj_Finishings.hasProperty("DuplexerInstalled")){
						String val = propertyObj_Finishings.getPropertyAsString("DuplexerInstalled");
						// Only the exact lower-case text "true" counts; anything else, including
						// "True", means no duplexer.
						if(val.equals("true")){
							LOG(ACTIVITY_TAG,"-> DuplexerInstalled : "+val,INFO);
							device.setDuplexPrint(true);
						}
						else{
							LOG(ACTIVITY_TAG,"-> DuplexerInstalled : "+val,INFO);
							device.setDuplexPrint(false);
						}
					}
					else {
						LOG(ACTIVITY_TAG,"GetPrinterElements() contains no DuplexerInstalled field!",ERROR);
						device.setDuplexPrint(false);
					}
				}
				else {
					LOG(ACTIVITY_TAG,"GetPrinterElements() contains no Finishings field !",ERROR);
					return null;
				}

				// (4) Color print is always reported as unsupported
				device.setColorPrint(false);
				LOG(ACTIVITY_TAG,"-> ColorMode : BW",INFO);

				device.setTypeIsScanner(false);
				device.setIP(device_ip);
				// translate the printer state into a status string
				device.setStatusLevel_Black();
				// Starts as ready at the black level. Only a Stopped state with one of the four
				// listed reasons changes it; Stopped with any other reason keeps the ready text.
				device.setStatus(getStatusString(false, cx, DEF_WSD_PRINTER_STATUS_READY));

				if(device.getPrinterState().equals(DEF_WSD_PRINTER_STATE_STOPPED)){
					if(device.getPrinterPrimaryStateReason().equals(DEF_WSD_PRINTER_STATEREASON_ATTENTION)){
						device.setStatusLevel_Red();
						device.setStatus(getStatusString(false, cx, DEF_WSD_PRINTER_STATUS_FATAL));
					}
					else if (device.getPrinterPrimaryStateReason().equals(DEF_WSD_PRINTER_STATEREASON_TONEREMPTY)){
						device.setStatusLevel_Red();
						device.setStatus(getStatusString(false, cx, DEF_WSD_PRINTER_STATUS_TONEREMPTY));
					}
					else if (device.getPrinterPrimaryStateReason().equals(DEF_WSD_PRINTER_STATEREASON_JAM)){
						device.setStatusLevel_Yellow();
						device.setStatus(getStatusString(false, cx, DEF_WSD_PRINTER_STATUS_FEEDJAM));
					}
					else if (device.getPrinterPrimaryStateReason().equals(DEF_WSD_PRINTER_STATEREASON_DOOROPEN)){
						device.setStatusLevel_Yellow();
						device.setStatus(getStatusString(false, cx, DEF_WSD_PRINTER_STATUS_DOOROPEN));
					}
					LOG(ACTIVITY_TAG,"set printer Status = "+device.getStatus(),ERROR);
				}

				// (5) confirm the device model by SNMP
				if(sendSNMPCommand(device, DEF_OID_QUERY_DEVICE_NAME) == DEF_WSD_ERR_NOERROR){
					LOG(ACTIVITY_TAG,"-> Device support : Yes",INFO);
				}
				else{
					LOG(ACTIVITY_TAG,"-> Device support : None",ERROR);
					return null;
				}
			}
			else {
				LOG(ACTIVITY_TAG, "GetPrinterElements() no response. !",INFO);
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG, "GetPrinterElements() Error from "+device_ip+" ! (MalformedURLException)",ERROR);
			return null;
		} catch (RuntimeException e){
			if(e.getMessage().contains("illegal property")){
				LOG(ACTIVITY_TAG, "GetPrinterElements() Error = "+ e.getMessage(), ERROR);
			}
			else {
				LOG(ACTIVITY_TAG, "GetPrinterElements() Error = RuntimeException", ERROR);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG, "GetPrinterElements() Error !",ERROR);
			return null;
		}

		return device;
	}

	/**
	 * Asks the scanner service for status, configuration and description and builds a WSD_Device.
	 * Returns null on no response or any exception, and without ScannerConfiguration or a
	 * DeviceSettings/FormatsSupported listing pdf or jfif. Also returns null when a Platen lacks a
	 * usable PlatenColor, when neither Platen nor ADF exists, or when the SNMP model check fails.
	 * The friendly name and status are optional, and duplex comes from ADFSupportsDuplex.
	 */
	public WSD_Device GetScannerElements(Context cx, String device_ip) {
		SoapObject propertyObj_tmp, propertyObj_ScannerElements;
		SoapObject propertyObj_ScannerDescription;  // ScannerName
		SoapObject propertyObj_ScannerConfiguration;  // DeviceSettings(FormatsSupported), Platen(PlatenColor), ADF(ADFSupportsDuplex)
		SoapObject propertyObj_ScannerStatus; // ScannerState, ScannerStateReasons(MediaJam, CoverOpen, None)

		WSD_Device device;

		try {
			TISSoapSerializationEnvelope envelope = new TISSoapSerializationEnvelope(DEF_WSD_SOAP_VERSION);
			envelope.dotNet = false;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			String msgID = "urn:uuid:"+UUID.randomUUID().toString();

			Element[] headRequest = new Element[6];
			// The ScannerService path appears only in wsa:To; the HTTP request goes to device_ip
			// itself.
			headRequest[0] = headerTag(DEF_WSD_HEADER_TAG_TO, device_ip+DEF_WSD_TAG_SCANNER_SERVICE);
			headRequest[1] = headerTag(DEF_WSD_HEADER_TAG_ACTION, DEF_WSD_ACTION_STR_GETSCANNERELEMENTS);
			headRequest[2] = headerTag(DEF_WSD_HEADER_TAG_MSGID, msgID);  // to be unique
			headRequest[3] = headerTag(DEF_WSD_HEADER_TAG_REPLYTO, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, DEF_WSD_HEADER_STR_REPLYTO));
			headRequest[4] = headerTag(DEF_WSD_HEADER_TAG_FROM, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, msgID));
			headRequest[5] = headerTag(DEF_WSD_TAG_URI, DEF_WSD_TAG_URI_SCAN);

			// prepare body
			SoapObject bodyRequest;
			bodyRequest = new SoapObject("", "sca:GetScannerElementsRequest");

			SoapObject bodyRequestedElements = new SoapObject("", "sca:RequestedElements");

			// Asks for three element groups; unlike the printer request, no capabilities group is
			// requested.
			bodyRequestedElements.addProperty("sca:Name", "sca:ScannerStatus");
			bodyRequestedElements.addProperty("sca:Name", "sca:ScannerConfiguration");
			bodyRequestedElements.addProperty("sca:Name", "sca:ScannerDescription");

			bodyRequest.addSoapObject(bodyRequestedElements);
			envelope.headerOut = headRequest;
			envelope.bodyOut = bodyRequest;

			LOG(ACTIVITY_TAG,"GetScannerElements() IP = "+device_ip, INFO);

			HttpTransportSE ht = new HttpTransportSE(device_ip, DEF_WSD_HTTP_NORMAL_TIMEOUT);
			ht.setXmlVersionTag(DEF_WSD_XML_HEADER);

			// Do call
			ht.call(null, envelope);

			if (envelope.getResponse() != null) {
				device = new WSD_Device();
				// parse response
				SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
				propertyObj_ScannerElements = (SoapObject)resultsRequestSOAP.getProperty("ScannerElements");

				propertyObj_ScannerDescription = null;
				propertyObj_ScannerConfiguration = null;
				propertyObj_ScannerStatus = null;

				// The last occurrence of each group wins, as in GetPrinterElements.
				for(int i = 0; i < propertyObj_ScannerElements.getPropertyCount(); i++){
					propertyObj_tmp = (SoapObject)propertyObj_ScannerElements.getProperty(i);

					if(propertyObj_tmp.hasProperty("ScannerDescription"))
						propertyObj_ScannerDescription = (SoapObject)propertyObj_tmp.getProperty("ScannerDescription");

					if(propertyObj_tmp.hasProperty("ScannerConfiguration"))
						propertyObj_ScannerConfiguration = (SoapObject)propertyObj_tmp.getProperty("ScannerConfiguration");

					if(propertyObj_tmp.hasProperty("ScannerStatus"))
						propertyObj_ScannerStatus = (SoapObject)propertyObj_tmp.getProperty("ScannerStatus");
				}

				// (1) parse out devices friendly name
				if(propertyObj_ScannerDescription == null) {
					LOG(ACTIVITY_TAG,"GetScannerElements() contains no ScannerDescription",ERROR);
				}
				else{
					String friendlyName = propertyObj_ScannerDescription.getPropertyAsString("ScannerName");
					device.setFriendlyName(friendlyName);
					LOG(ACTIVITY_TAG,"-> Device Name = " + device.getFriendlyName(),INFO);
				}

				// (2) parse out ScannerConfiguration
				if(propertyObj_ScannerConfiguration == null){
					// The configuration is required because formats, colour modes and feed units
					// are all read from it.
					LOG(ACTIVITY_TAG,"GetScannerElements() contains no ScannerConfiguration",ERROR);
					return null;
				}

				// Each stays null when its unit is absent, which the check after step (5) relies
				// on.
				SoapObject propertyObj_Platen = null;
				SoapObject propertyObj_ADF = null;

				// (3) parse out supported file formats
				if(propertyObj_ScannerConfiguration.hasProperty("DeviceSettings")) {
					SoapObject propertyObj_DeviceSettings = (SoapObject)propertyObj_ScannerConfiguration.getProperty("DeviceSettings");
					if(propertyObj_DeviceSettings.hasProperty("FormatsSupported")){
						SoapObject propertyObj_FormatsSupported = (SoapObject)propertyObj_DeviceSettings.getProperty("FormatsSupported");
						// A FormatsSupported with no entries rejects the device.
						if(propertyObj_FormatsSupported.getPropertyCount() == 0){
							LOG(ACTIVITY_TAG,"GetScannerElements() contains no FormatsSupported !",ERROR);
							return null;
						}
						String fmt;
						device.setPDF(false);
						device.setJPG(false);
						for(int i = 0; i < propertyObj_FormatsSupported.getPropertyCount(); i++) {
							fmt = propertyObj_FormatsSupported.getPropertyAsString(i);
							// Substring tests, so any format name containing "pdf" or "jfif"
							// counts; a list holding only other formats rejects the device below.
							if(fmt.contains("pdf")){
								device.setPDF(true);
								LOG(ACTIVITY_TAG,"-> FormatsSupported : "+fmt,INFO);
							}
							if(fmt.contains("jfif")){
								device.setJPG(true);
								LOG(ACTIVITY_TAG,"-> FormatsSupported : "+fmt,INFO);
							}
						}

						// check if PDF/JPG supported
						if(device.getPDF() == false && device.getJPG() == false){
							LOG(ACTIVITY_TAG,"GetScannerElements() contains no valid FormatsSupported type !",ERROR);
							return null;
						}
					}
					else {
						LOG(ACTIVITY_TAG,"GetScannerElements() contains no FormatsSupported field!",ERROR);
						return null;
					}
				}
				else {
					LOG(ACTIVITY_TAG,"GetScannerElements() contains no DeviceSettings !",ERROR);
					return null;
				}

				// (4) parse out Color/BlackWhite/Gray support (from Platen)
				if(propertyObj_ScannerConfiguration.hasProperty("Platen")){
					propertyObj_Platen = (SoapObject)propertyObj_ScannerConfiguration.getProperty("Platen");
					if(propertyObj_Platen.hasProperty("PlatenColor")){
						// All three modes start off, so only names listed under PlatenColor turn
						// them on.
						device.setColorScan(false);
						device.setBWScan(false);
						device.setGrayScan(false);

						String fmt;
						SoapObject propertyObj_PlatenColor = (SoapObject)propertyObj_Platen.getProperty("PlatenColor");
						for(int i = 0; i < propertyObj_PlatenColor.getPropertyCount(); i++) {
							fmt = propertyObj_PlatenColor.getPropertyAsString(i);
							if(fmt.contains("RGB24")){
								device.setColorScan(true);
								LOG(ACTIVITY_TAG,"-> PlatenColor : "+fmt,INFO);
							}
							if(fmt.contains("BlackAndWhite1")){
								device.setBWScan(true);
								LOG(ACTIVITY_TAG,"-> PlatenColor : "+fmt,INFO);
							}
							// Either gray depth counts as gray support; CreateScanJob requests
							// Grayscale8 for non-colour jobs.
							if(fmt.contains("Grayscale4") || fmt.contains("Grayscale8")){
								device.setGrayScan(true);
								LOG(ACTIVITY_TAG,"-> PlatenColor : "+fmt,INFO);
							}
						}

						// check if color/bw/gray scaled
						if(device.getColorScan() == false && device.getBWScan() == false && device.getGrayScan() == false){
							LOG(ACTIVITY_TAG,"GetScannerElements() contains no valid PlatenColor type !",ERROR);
							return null;
						}
					}
					else {
						LOG(ACTIVITY_TAG,"GetScannerElements() contains no PlatenColor definition !",ERROR);
						return null;
					}
				}

				// (5) parse out ADF support
				if(propertyObj_ScannerConfiguration.hasProperty("ADF")){
					// The ADF is optional. When present, duplex defaults to off and only the exact
					// value "true" turns it on.
					propertyObj_ADF = (SoapObject)propertyObj_ScannerConfiguration.getProperty("ADF");

					// (6) parse out ADF Duplex support
					device.setDuplex(false);  // default not support
					if(propertyObj_ADF.hasProperty("ADFSupportsDuplex")) {
						String val = propertyObj_ADF.getPropertyAsString("ADFSupportsDuplex");
						if(val.equals("true")){
							LOG(ACTIVITY_TAG,"-> ADFSupportsDuplex : "+val,INFO);
							device.setDuplex(true);
						}
						else{
							LOG(ACTIVITY_TAG,"-> ADFSupportsDuplex : "+val,INFO);
							device.setDuplex(false);
						}
					}
					else {
						LOG(ACTIVITY_TAG,"GetScannerElements() contains no ADFSupportsDuplex field!",ERROR);
						// error not to report
						device.setDuplex(false);
					}
				}

				// check Platen and ADF at least any one exist
				if(propertyObj_Platen == null && propertyObj_ADF == null){
					LOG(ACTIVITY_TAG,"GetScannerElements() contains no scan unit !",ERROR);
					return null;
				}

				// (7) parse out ScannerStatus
				if(propertyObj_ScannerStatus == null){
					LOG(ACTIVITY_TAG,"GetScannerElements() contains no ScannerStatus",ERROR);
				}
				else {
					// ScannerState is read with getPropertyAsString, which throws when the status
					// lacks it, so the result is then null.
					String device_status = propertyObj_ScannerStatus.getPropertyAsString("ScannerState");
					device.setScannerStatus(device_status);
					LOG(ACTIVITY_TAG,"device_status -> "+device_status,INFO);

					if(propertyObj_ScannerStatus.hasProperty("ScannerStateReasons")){
						SoapObject propertyObj_ScannerStateReasons = (SoapObject)propertyObj_ScannerStatus.getProperty("ScannerStateReasons");
						// Only the first ScannerStateReason is read.
						String state_reason = propertyObj_ScannerStateReasons.getPropertyAsString("ScannerStateReason");
						device.setScannerStateReason(state_reason);
						LOG(ACTIVITY_TAG,"state_reasons -> "+state_reason,INFO);
					}
					else {
						LOG(ACTIVITY_TAG,"ScannerStatus contains no ScannerStateReasons",ERROR);
					}
				}

				// set scanner status
				device.setTypeIsScanner(true);
				device.setIP(device_ip);
	
				// translate the scanner state into a status string
				device.setStatusLevel_Black();
				device.setStatus(getStatusString(true, cx, DEF_WSD_SCANNER_STATUS_READY));
				// Stopped wins over any reason and gives the red fatal text. Otherwise MediaJam
				// gives the red ADF-jam text and CoverOpen the yellow cover-open text; anything
				// else stays ready.
				if(device.getScannerStatus().equals(DEF_WSD_SCANNER_STATUS_STOPPED)){
					
					device.setStatusLevel_Red();
					device.setStatus(getStatusString(true, cx, DEF_WSD_SCANNER_STATUS_FATAL));
					LOG(ACTIVITY_TAG,"set scanner Status = "+device.getStatus(),ERROR);
				}
				else if (device.getScannerStateReason().equals(DEF_WSD_SCANNER_STATEREASON_JAM)){
					device.setStatusLevel_Red();
					device.setStatus(getStatusString(true, cx, DEF_WSD_SCANNER_STATUS_ADFJAM));
					LOG(ACTIVITY_TAG,"set scanner Status = "+device.getStatus(),ERROR);
				}
				else if (device.getScannerStateReason().equals(DEF_WSD_SCANNER_STATEREASON_COVEROPEN)){
					device.setStatusLevel_Yellow();
					device.setStatus(getStatusString(true, cx, DEF_WSD_SCANNER_STATUS_COVEROPEN));
					LOG(ACTIVITY_TAG,"set scanner Status = "+device.getStatus(),ERROR);
				}

				// (8) confirm the device model by SNMP
				if(sendSNMPCommand(device, DEF_OID_QUERY_DEVICE_NAME) == DEF_WSD_ERR_NOERROR){
					LOG(ACTIVITY_TAG,"-> Device support : Yes",INFO);
				}
				else{
					LOG(ACTIVITY_TAG,"-> Device support : None",ERROR);
					return null;
				}
			}
			else {
				LOG(ACTIVITY_TAG, "GetScannerElements() no response. !",ERROR);
				return null;
			}
		} catch (RuntimeException e){
			if(e.getMessage().contains("illegal property")){
				LOG(ACTIVITY_TAG, "GetScannerElements() Error = "+ e.getMessage(), ERROR);
			}
			else {
				LOG(ACTIVITY_TAG, "GetScannerElements() Error = RuntimeException", ERROR);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG, "GetScannerElements() Error !",ERROR);
			return null;
		}

		return device;
	}

	// Scanner status codes and WSD state strings
	public final static int DEF_WSD_SCANNER_STATUS_READY = 0;
	/**
	 * The int codes select a text in getStatusString; the String constants are compared with the
	 * state and reason texts the device reports.
	 */
	public final static String DEF_WSD_SCANNER_STATUS_IDLE = "Idle";
	public final static int DEF_WSD_SCANNER_STATUS_FATAL = 1;
	public final static int DEF_WSD_SCANNER_STATUS_FEEDJAM = 2;
	public final static int DEF_WSD_SCANNER_STATUS_ADFJAM = 3;
	public final static int DEF_WSD_SCANNER_STATUS_COVEROPEN = 4;
	public final static int DEF_WSD_SCANNER_STATUS_OFFLINE = 255;

	public final static String DEF_WSD_SCANNER_STATEREASON_NONE = "None";
	public final static String DEF_WSD_SCANNER_STATEREASON_COVEROPEN = "CoverOpen";
	public final static String DEF_WSD_SCANNER_STATEREASON_JAM = "MediaJam";

	public final static String DEF_WSD_SCANNER_STATUS_PROCESSING = "Processing";
	public final static String DEF_WSD_SCANNER_STATUS_STOPPED = "Stopped";

	/**
	 * Printer codes share the values 0 to 4 and 255 with the scanner codes, so the isScanner flag
	 * of getStatusString decides the meaning: 3 is ADF jam for a scanner but toner empty for a
	 * printer.
	 */
	public final static int DEF_WSD_PRINTER_STATUS_READY = 0;
	public final static int DEF_WSD_PRINTER_STATUS_FATAL = 1;
	public final static int DEF_WSD_PRINTER_STATUS_FEEDJAM = 2;
	public final static int DEF_WSD_PRINTER_STATUS_TONEREMPTY  = 3;
	public final static int DEF_WSD_PRINTER_STATUS_DOOROPEN  = 4;
	public final static int DEF_WSD_PRINTER_STATUS_OFFLINE = 255;

	public final static String DEF_WSD_PRINTER_STATEREASON_NONE = "None";
	public final static String DEF_WSD_PRINTER_STATEREASON_ATTENTION = "AttentionRequired";
	public final static String DEF_WSD_PRINTER_STATEREASON_DOOROPEN = "DoorOpen";
	public final static String DEF_WSD_PRINTER_STATEREASON_TONEREMPTY = "MarkerSupplyEmpty";
	public final static String DEF_WSD_PRINTER_STATEREASON_JAM = "MediaJam";

	public final static String DEF_WSD_PRINTER_STATE_IDLE = "Idle";
	public final static String DEF_WSD_PRINTER_STATE_PROCESSING = "Processing";
	public final static String DEF_WSD_PRINTER_STATE_STOPPED = "Stopped";
	public final static String DEF_WSD_PRINTER_STATE_PRINTING = "Printing";

	/**
	 * Maps a status code to a localized string from the app resources, using the scanner or
	 * printer table. A code in neither table, such as 99, falls back to the ready text.
	 */
	public String getStatusString(boolean isScanner, Context cx, int status){
		String rtn = null;

		if(isScanner){
			switch(status){
			case DEF_WSD_SCANNER_STATUS_READY:
				rtn = cx.getResources().getString(R.string.str_devicestatus_ready);
				break;
			case DEF_WSD_SCANNER_STATUS_FATAL:
				rtn = cx.getResources().getString(R.string.str_devicestatus_fetal);
				break;
			case DEF_WSD_SCANNER_STATUS_FEEDJAM:
				rtn = cx.getResources().getString(R.string.str_devicestatus_feedjam);
				break;
			case DEF_WSD_SCANNER_STATUS_ADFJAM:
				rtn = cx.getResources().getString(R.string.str_devicestatus_adf_jam);
				break;
			case DEF_WSD_SCANNER_STATUS_COVEROPEN:
				rtn = cx.getResources().getString(R.string.str_devicestatus_cover_open);
				break;
			case DEF_WSD_SCANNER_STATUS_OFFLINE:
				rtn = cx.getResources().getString(R.string.str_devicestatus_offline);
				break;
			}
		}
		else {
			switch(status){
			case DEF_WSD_PRINTER_STATUS_READY:
				rtn = cx.getResources().getString(R.string.str_devicestatus_ready);
				break;
			case DEF_WSD_PRINTER_STATUS_FATAL:
				rtn = cx.getResources().getString(R.string.str_devicestatus_fetal);
				break;
			case DEF_WSD_PRINTER_STATUS_FEEDJAM:
				rtn = cx.getResources().getString(R.string.str_devicestatus_feedjam);
				break;
			case DEF_WSD_PRINTER_STATUS_TONEREMPTY:
				rtn = cx.getResources().getString(R.string.str_devicestatus_toner_empty);
				break;
			case DEF_WSD_PRINTER_STATUS_DOOROPEN:
				rtn = cx.getResources().getString(R.string.str_devicestatus_door_open);
				break;
			case DEF_WSD_PRINTER_STATUS_OFFLINE:
				rtn = cx.getResources().getString(R.string.str_devicestatus_offline);
				break;
			}
		}

		// Handle default
		if(rtn == null){  // DEF_WSD_SCANNER_STATUS_READY DEF_WSD_PRINTER_STATUS_READY  
			rtn = cx.getResources().getString(R.string.str_devicestatus_ready);
		}

		return rtn;
	}

	/**
	 * Builds and sends a CreateScanJob request from the settings in w. On success it stores the
	 * returned JobId and JobToken for RetrieveImage, and it always starts a new page list and page
	 * count. When ksoap2 cannot parse the reply, the raw text is searched for a SOAP fault. An ADF
	 * job failing with OperationFailed throws a SoapFault carrying
	 * DEF_WSD_FAULT_ADF_NO_PAPER_CODE; other faults record a subcode and return
	 * DEF_WSD_ERR_SCAN_FAULT; anything else returns DEF_WSD_ERR_SCAN_ERR.
	 */
	public int CreateScanJob(Context cx, WSD_Variable w) throws SoapFault {
		// Reset before the request, so a failed job leaves an empty list rather than the previous
		// job's pages.
		filepath_list = new ArrayList<String>();
		mTotalScanPage = 0;

		LOG(ACTIVITY_TAG,"CreateScanJob w.deviceIP = "+w.deviceIP,INFO);
		TISSoapSerializationEnvelope envelope = new TISSoapSerializationEnvelope(DEF_WSD_SOAP_VERSION);
		envelope.dotNet = false;
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);

		String msgID = "urn:uuid:"+UUID.randomUUID().toString();

		Element[] headRequest = new Element[4];
		headRequest[0] = headerTag(DEF_WSD_HEADER_TAG_TO, w.deviceIP+DEF_WSD_TAG_SCANNER_SERVICE);
		headRequest[1] = headerTag(DEF_WSD_HEADER_TAG_ACTION, DEF_WSD_ACTION_STR_CREATESCANJOB);
		headRequest[2] = headerTag(DEF_WSD_HEADER_TAG_MSGID, msgID);  // to be unique
		headRequest[3] = headerTag(DEF_WSD_HEADER_TAG_REPLYTO, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, DEF_WSD_HEADER_STR_REPLYTO));

		// prepare body
		SoapObject bodyRequest;
		bodyRequest = new SoapObject("", "sca:CreateScanJobRequest");

		SoapObject bodyScanTicket = new SoapObject("", "sca:ScanTicket");
		SoapObject bodyJobDescription = new SoapObject("", "sca:JobDescription");
		SoapObject bodyDocumentParameters = new SoapObject("", "sca:DocumentParameters");
		SoapObject bodyInputSize = new SoapObject("", "sca:InputSize");
		SoapObject bodyScaling = new SoapObject("", "sca:Scaling");
		SoapObject bodyMediaSides = new SoapObject("", "sca:MediaSides");
		SoapObject bodyMediaFront = new SoapObject("", "sca:MediaFront");
		SoapObject bodyResolution = new SoapObject("", "sca:Resolution");

		// Fill out scan job parameters
		bodyJobDescription.addProperty("sca:JobName", "AndroidJob");
		bodyJobDescription.addProperty("sca:JobOriginatingUserName", "USER");
		
		// Allow empty DeptCode for scanning	
		String str_department_code = Model_GlobalVariable.Read_String_spEditor(cx, "Department Code", null);
		if(str_department_code == null){
			bodyJobDescription.addProperty("sca:JobInformation", "");
		}
		else {
			bodyJobDescription.addProperty("sca:JobInformation", str_department_code);
		}

		// Any value other than the PDF constant requests JPEG.
		if(w.scan_filetype == WSD_Variable.DEF_WSD_VAR_FILE_PDF){
			bodyDocumentParameters.addProperty("sca:Format", "pdf");  // image/pdf
		}
		else {
			bodyDocumentParameters.addProperty("sca:Format", "jfif");  // image/jpeg
		}

		bodyDocumentParameters.addProperty("sca:CompressionQualityFactor", "90");  // JPEG Q90

		// feed mode
		if(w.scan_adf){
			// Duplex applies only to ADF feeding; scan_duplex is ignored for the platen.
			if(w.scan_duplex){
				LOG(ACTIVITY_TAG,"CreateScanJob : ADF with duplex scan",INFO);
				bodyDocumentParameters.addProperty("sca:InputSource", "ADFDuplex");
			}
			else {
				bodyDocumentParameters.addProperty("sca:InputSource", "ADF");
			}
		}
		else {
			bodyDocumentParameters.addProperty("sca:InputSource", "Platen");
		}

		bodyDocumentParameters.addProperty("sca:ContentType", "Auto");
		// Document size
		bodyInputSize.addProperty("sca:DocumentSizeAutoDetect", "true");
		bodyDocumentParameters.addSoapObject(bodyInputSize);
		// Scaling
		bodyScaling.addProperty("sca:ScalingWidth", "100");
		bodyScaling.addProperty("sca:ScalingHeight", "100");
		bodyDocumentParameters.addSoapObject(bodyScaling);
		// Rotation
		bodyDocumentParameters.addProperty("sca:Rotation", "0");
		// Color mode
		if(w.scan_colormode == WSD_Variable.DEF_WSD_VAR_COLOR_COLOR) {
			bodyMediaFront.addProperty("sca:ColorProcessing", "RGB24");
		}
		else {
			bodyMediaFront.addProperty("sca:ColorProcessing", "Grayscale8");   // enable Gray scale under B&W page
		}

		// Resolution
		switch(w.scan_res){
		case WSD_Variable.DEF_WSD_VAR_RES_300:
			bodyResolution.addProperty("sca:Width", "300");
			bodyResolution.addProperty("sca:Height", "300");
			break;
		case WSD_Variable.DEF_WSD_VAR_RES_400:
			bodyResolution.addProperty("sca:Width", "400");
			bodyResolution.addProperty("sca:Height", "400");
			break;
		// Only the 300 and 400 constants are sent as such; every other value, unknown ones
		// included, gives 200 dpi.
		default:
			bodyResolution.addProperty("sca:Width", "200");
			bodyResolution.addProperty("sca:Height", "200");
			break;
		}
		// Builds the nesting Resolution inside MediaFront inside MediaSides inside
		// DocumentParameters; ScanTicket then holds JobDescription before DocumentParameters.
		bodyMediaFront.addSoapObject(bodyResolution);
		bodyMediaSides.addSoapObject(bodyMediaFront);
		bodyDocumentParameters.addSoapObject(bodyMediaSides);

		bodyScanTicket.addSoapObject(bodyJobDescription);
		bodyScanTicket.addSoapObject(bodyDocumentParameters);
		bodyRequest.addSoapObject(bodyScanTicket);

		// Complete envelope
		envelope.headerOut = headRequest;
		envelope.bodyOut = bodyRequest;

		HttpTransportSE ht = new HttpTransportSE(w.deviceIP, DEF_WSD_HTTP_JOB_TIMEOUT);
		// debug makes HttpTransportSE keep the raw reply in responseDump, which the fault handling
		// below reads.
		ht.debug = true;

		try {
			ht.setXmlVersionTag(DEF_WSD_XML_HEADER);
			ht.call(null, envelope);
		} catch (XmlPullParserException e) {
			// Without a dump there is nothing to inspect, so the failure is a plain scan error.
			if(ht.responseDump == null){
				LOG(ACTIVITY_TAG,"responseDump content is null",ERROR);
				return DEF_WSD_ERR_SCAN_ERR;
			}
			if(ht.responseDump.contains("soap:Fault")){
				// Checked first. For an ADF job the OperationFailed subcode becomes a thrown fault
				// with the ADF-no-paper code and text, so the caller needs a SoapFault handler as
				// well as the return code.
				if(w.scan_adf && ht.responseDump.contains(DEF_WSD_FAULT_SUBCODE_OPERATION)){
					LOG(ACTIVITY_TAG,"CreateScanJob fail due to ADF no paper now.",INFO);
					SoapFault sf = new SoapFault(DEF_WSD_SOAP_VERSION);
					sf.faultcode = DEF_WSD_FAULT_ADF_NO_PAPER_CODE;
					sf.faultstring = DEF_WSD_FAULT_ADF_NO_PAPER_REASON;
					throw sf;
				}
				else if(ht.responseDump.contains(DEF_WSD_FAULT_SUBCODE_INTERNALERROR)){
					// The first subcode found, in the order of these checks, wins.
					setFaultSubcode(DEF_WSD_FAULT_SUBCODE_INTERNALERROR);
				}
				else if(ht.responseDump.contains(DEF_WSD_FAULT_SUBCODE_NOTACCEPTING)){
					setFaultSubcode(DEF_WSD_FAULT_SUBCODE_NOTACCEPTING);
				}
				else if(ht.responseDump.contains(DEF_WSD_FAULT_SUBCODE_TEMPORARYERROR)){
					setFaultSubcode(DEF_WSD_FAULT_SUBCODE_TEMPORARYERROR);
				}
				else if(ht.responseDump.contains(DEF_WSD_FAULT_SUBCODE_OPERATION)){
					setFaultSubcode(DEF_WSD_FAULT_SUBCODE_OPERATION);
				}
				else {
					setFaultSubcode(null);
				}

				// For an unknown fault the whole reply is logged.
				if(getFaultSubcode() == null){
					LOG(ACTIVITY_TAG,"responseDump: " + ht.responseDump,ERROR);
					LOG(ACTIVITY_TAG,"XmlPullParserException msg ="+e.getMessage(),ERROR);
				}
				return DEF_WSD_ERR_SCAN_FAULT;
			}
			else {
				LOG(ACTIVITY_TAG,"responseDump content do not contain soap:Fault",ERROR);
				return DEF_WSD_ERR_SCAN_ERR;
			}
		} catch (Exception e) {
			// Any other failure, such as an IOException, is a plain scan error and leaves
			// fault_subcode as it was.
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"Exception = " + e.getMessage(),ERROR);
			return DEF_WSD_ERR_SCAN_ERR;
		}

		try
		{
			// getResponse throws SoapFault when the body is a fault; that case is handled below as
			// DEF_WSD_ERR_SCAN_FAULT.
			if (envelope.getResponse() != null){
				SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
				// Both values are needed by every RetrieveImage call of this job.
				currentJobID = resultsRequestSOAP.getPropertyAsString("JobId");  // JobId, JobToken
				currentJobToken = resultsRequestSOAP.getPropertyAsString("JobToken");

				LOG(ACTIVITY_TAG,"CreateScanJobResponse",INFO);
				LOG(ACTIVITY_TAG,"currentJobID =  "+currentJobID,INFO);
				LOG(ACTIVITY_TAG,"currentJobToken =  "+currentJobToken,INFO);
			}
			else {
				LOG(ACTIVITY_TAG,"CreateScanJobResponse : envelope no response",ERROR);
				return DEF_WSD_ERR_SCAN_ERR;
			}
		}
		catch (SoapFault e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"SoapFault(getResponse) = " + e.getMessage(),ERROR);
			return DEF_WSD_ERR_SCAN_FAULT;
		}
		return DEF_WSD_ERR_NOERROR;
	}

	/**
	 * Fetches one page of the current scan job into a new temporary file and adds its path to
	 * filepath_list on success. It posts a hand-written RetrieveImageRequest with the stored job
	 * id and token to the device URL. From the reply it keeps only the bytes from the first
	 * file-start marker to the first file-end marker of the chosen format. A 400 reply saying no
	 * image is available deletes the file and returns DEF_WSD_ERR_SCAN_NO_NEW_IMG; other failures
	 * return DEF_WSD_ERR_SCAN_ERR.
	 */
	public int RetrieveImage(Context cx, WSD_Variable w, Handler handler_caller) {
		// Stored for ScanJobTimer, which posts cancel and status messages to it while page 1 is
		// awaited.
		handler_scan_caller = handler_caller;

		int rtn_err = DEF_WSD_ERR_NOERROR;
		String gSavedFilePath;

		try {
			int byte_index, readLen = 0;
			byte[]imgData = new byte[4096];

			LOG(ACTIVITY_TAG,"RetrieveImage() from " + w.deviceIP,INFO);

			gSavedFilePath = Model_GlobalVariable.g().Get_File_Saved_Tmp_Folder_Path(cx);
			LOG(ACTIVITY_TAG,"RetrieveImage FolderPath: " + gSavedFilePath,INFO);
			File dir = new File (gSavedFilePath);
			// mkdir creates only the last folder level; if a parent is missing it fails, and
			// opening the file below then throws.
			if(!dir.exists()) {
				dir.mkdir();
			}

			// The call number keeps pages of the same second apart (and in order).
			String str_filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + String.format("_%03d", w.scan_pages);
			if(w.scan_filetype == WSD_Variable.DEF_WSD_VAR_FILE_PDF){
				str_filename +=".pdf";
			}
			else {
				str_filename +=".jpg";
			}
			gSavedFilePath = gSavedFilePath + str_filename;

			// foundStart and foundTail split the read loop into two phases: skip until the start
			// marker, then copy until the end marker.
			boolean foundStart = false;
			boolean foundTail = false;
			byte[] jpegHeader = {(byte)0xFF,(byte)0xD8};
			byte[] pdfHeader = {0x25,0x50,0x44,0x46};  // "%PDF"
			byte[] jpegTail = {(byte)0xFF,(byte)0xD9};
			byte[] pdfTail = {0x25,0x25,0x45,0x4F,0x46};  // "%%EOF"

			// The file exists from here on, even if no image data ever arrives.
			OutputStream outputStream = new FileOutputStream(gSavedFilePath);
			try
			{

				String msgID = "urn:uuid:"+UUID.randomUUID().toString();

				// The request goes to the device's base URL; the ScannerService path appears only
				// in wsa:To.
				URL url = new URL(w.deviceIP);
				HttpURLConnection rc = (HttpURLConnection) url.openConnection();
				// Backup the pointer for stop the TX
				mBackup_rc = rc;

				rc.setRequestMethod("POST");
				rc.setConnectTimeout(DEF_WSD_HTTP_JOB_TIMEOUT);  // connection timeout
				// Page 1 has no read timeout (0 means wait forever), so the wait covers the time
				// the device spends scanning; later pages must start answering within 30 seconds.
				if(w.scan_pages == 1){
					rc.setReadTimeout(0);  // read time out. 0 for support continue scan mode
				}
				else {
					rc.setReadTimeout(DEF_WSD_HTTP_JOB_TIMEOUT);  // read time
				}
				rc.setDoOutput(true);
				rc.setDoInput(true);
				rc.setRequestProperty("Content-Type", "application/soap+xml");

				OutputStream out = rc.getOutputStream();
				Writer wout = new OutputStreamWriter(out);

				wout.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				wout.write("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:UNS1=\"http://www.microsoft.com/windows/test/testdevice/11/2005\" xmlns:wscn=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\">");

				wout.write("<soap:Header>");
				wout.write("<wsa:To>"+w.deviceIP+"/ScannerService</wsa:To>");
				wout.write("<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/scan/RetrieveImage</wsa:Action>");
				wout.write("<wsa:MessageID>"+msgID+"</wsa:MessageID>");
				wout.write("<wsa:ReplyTo>");
				wout.write("<wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>");
				wout.write("</wsa:ReplyTo>");
				wout.write("</soap:Header>");

				wout.write("<soap:Body>");
				wout.write("<wscn:RetrieveImageRequest>");
				// The id and token must come from this job's CreateScanJob; the same pair is sent
				// for every page.
				wout.write("<wscn:JobId>"+currentJobID+"</wscn:JobId>");
				wout.write("<wscn:JobToken>"+currentJobToken+"</wscn:JobToken>");
				wout.write("<wscn:DocumentDescription>");
				wout.write("<wscn:DocumentName>Scan_2016_12_02_15_06_40_1</wscn:DocumentName>");
				wout.write("</wscn:DocumentDescription>");
				wout.write("</wscn:RetrieveImageRequest>");
				wout.write("</soap:Body>");
				wout.write("</soap:Envelope>");

				wout.flush();
				// Closing the writer also closes the connection's output stream, which completes
				// the request body.
				wout.close();

				LOG(ACTIVITY_TAG,"RetrieveImage page = " +String.valueOf(w.scan_pages),INFO);

				LOG(ACTIVITY_TAG,"RetrieveImage HTTP timeout = " +String.valueOf(rc.getReadTimeout()),INFO);

				if(w.scan_pages == 1){
					// Start timer to watch job cancel while scanning
					LOG(ACTIVITY_TAG,"RetrieveImage -> Wait for finishing Scanning...",INFO);
					// Started only for page 1, before the blocking response read; it is cancelled
					// again when the page ends or the 400 reply is handled.
					CreateScanJobTimer();
				}

				rc.connect();
				// getResponseCode blocks until the reply headers arrive; with the page-1 read
				// timeout of 0 this wait has no limit.
				int rcode = rc.getResponseCode();
				LOG(ACTIVITY_TAG,"responsecode: " +rc.getResponseCode() + " " +rc.getResponseMessage(),INFO);

				LOG(ACTIVITY_TAG,"RetrieveImage -> Start rx image data ...",INFO);

				// Only code 400 is examined as a SOAP fault. Other error codes make getInputStream
				// throw an IOException below, which gives DEF_WSD_ERR_SCAN_ERR.
				if(rcode == 400)
				{
					BufferedReader br;
					// For code 400 this always takes the error stream.
					if (200 <= rcode && rcode <= 299) {
						br = new BufferedReader(new InputStreamReader(rc.getInputStream()));
					} else {
						br = new BufferedReader(new InputStreamReader(rc.getErrorStream()));
					}
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					// The fault must contain the exact no-image reason text; otherwise the body is
					// logged and the result is a plain scan error.
					if(sb.toString().contains("soap:Fault") && sb.toString().contains(DEF_WSD_FAULT_NO_NEW_IMG_REASON)){
						LOG(ACTIVITY_TAG,"response: "+DEF_WSD_FAULT_NO_NEW_IMG_REASON,INFO);
						rtn_err = DEF_WSD_ERR_SCAN_NO_NEW_IMG;

						outputStream.flush();
						File tmp_file = new File(gSavedFilePath);
						if(tmp_file.exists()) {
							tmp_file.delete();
						}

						outputStream.flush();
						outputStream.close();

						LOG(ACTIVITY_TAG,"RetrieveImage -> Stop timer detect.",INFO);
						CancelTimer();

						return rtn_err;
					}
					else {
						LOG(ACTIVITY_TAG,"responsebody: " + sb.toString(), ERROR);
						rtn_err = DEF_WSD_ERR_SCAN_ERR;

						outputStream.flush();
						outputStream.close();

						LOG(ACTIVITY_TAG,"RetrieveImage -> Stop timer detect.",INFO);
						CancelTimer();

						return rtn_err;
					}
				}

				InputStream in =  new BufferedInputStream(rc.getInputStream());
				int nRead;

				LOG(ACTIVITY_TAG,"content-Length =  " + rc.getHeaderField("content-Length"),INFO);
				LOG(ACTIVITY_TAG,"      boundary =  " + rc.getHeaderField("boundary"),INFO);

				// Each read fills at most 4096 bytes. The read runs before the foundTail test, so
				// once the tail has been seen one more chunk is read and dropped before the loop
				// ends.
				while ((nRead = in.read(imgData)) != -1 && foundTail == false) {

					// Markers are searched only inside a single chunk, so a marker split across
					// two reads is not found at that point.
					if(foundStart == false) {
						if(w.scan_filetype == WSD_Variable.DEF_WSD_VAR_FILE_PDF){
							// The header is searched for in the nRead bytes just read. When it is
							// found at offset k, nRead - k bytes are written; for example, k = 300
							// in a full read writes 3796 bytes.
							byte_index = byte_indexOf(Arrays.copyOf(imgData, nRead), pdfHeader);
							if(byte_index != -1){
								foundStart = true;
								// Search HEADER ONLY to filter out image data
								outputStream.write(imgData, byte_index, nRead-byte_index);
								// readLen only feeds the log.
								readLen = readLen + (nRead-byte_index);
								LOG(ACTIVITY_TAG,"Rx data found PDF Start !",INFO);
							}
						}

						if(w.scan_filetype == WSD_Variable.DEF_WSD_VAR_FILE_JPG){
							byte_index = byte_indexOf(Arrays.copyOf(imgData, nRead), jpegHeader);
							if(byte_index != -1){
								foundStart = true;
								// Search HEADER ONLY to filter out image data
								outputStream.write(imgData, byte_index, nRead-byte_index);
								readLen = readLen + (nRead-byte_index);
								LOG(ACTIVITY_TAG,"Rx data found JPEG Start !",INFO);
							}
						}
					}
					else if(foundTail == false) {

						// The chunk holding the tail is written only up to and including the
						// marker: a PDF tail found at index 100 writes 105 bytes.
						if(w.scan_filetype == WSD_Variable.DEF_WSD_VAR_FILE_PDF){
							byte_index = byte_indexOf(Arrays.copyOf(imgData, nRead), pdfTail);
							if(byte_index != -1){
								foundTail = true;
								// Search TAIL ONLY to filter out image data
								outputStream.write(imgData, 0, byte_index+pdfTail.length);
								readLen = readLen + (byte_index+pdfTail.length);
								LOG(ACTIVITY_TAG,"Rx data found PDF Tail !",INFO);
							}
						}
						else if(w.scan_filetype == WSD_Variable.DEF_WSD_VAR_FILE_JPG){
							byte_index = byte_indexOf(Arrays.copyOf(imgData, nRead), jpegTail);
							if(byte_index != -1){
								foundTail = true;
								// Search TAIL ONLY to filter out image data
								outputStream.write(imgData, 0, byte_index+jpegTail.length);
								readLen = readLen + (byte_index+jpegTail.length);
								LOG(ACTIVITY_TAG,"Rx data found JPEG Tail !",INFO);
							}
						}

						// no tail found, write down the imgData and wait for more and more data 
						if(foundTail == false){
							outputStream.write(imgData, 0, nRead);
							readLen = readLen + nRead;
						}
					}
				} // end while

				LOG(ACTIVITY_TAG,"Rx data finished !",INFO);
			}
			catch (FileNotFoundException e) {
				// These errors are recorded while the method still closes the file and stops the
				// timer below; the partial file stays on disk but is not listed.
				e.printStackTrace();
				LOG(ACTIVITY_TAG,"FileNotFoundException : " +e.getMessage(),ERROR);
				rtn_err = DEF_WSD_ERR_SCAN_ERR;
			}
			catch (ProtocolException e) {
				e.printStackTrace();
				LOG(ACTIVITY_TAG,"ProtocolException : " +e.getMessage(),ERROR);
				rtn_err = DEF_WSD_ERR_SCAN_ERR;
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
				LOG(ACTIVITY_TAG,"MalformedURLException : " +e.getMessage(),ERROR);
				rtn_err = DEF_WSD_ERR_SCAN_ERR;
			}
			catch (SocketTimeoutException e) {
				e.printStackTrace();
				LOG(ACTIVITY_TAG,"SocketTimeoutException : " +e.getMessage(),ERROR);
				rtn_err = DEF_WSD_ERR_SCAN_ERR;
			}
			catch (IOException e) {
				e.printStackTrace();
				LOG(ACTIVITY_TAG,"IOException : " +e.getMessage(),ERROR);
				rtn_err = DEF_WSD_ERR_SCAN_ERR;
			}

			outputStream.flush();
			outputStream.close();

			if(w.scan_pages == 1){
				// Finish Scan get image data.
				LOG(ACTIVITY_TAG,"RetrieveImage -> Stop timer detect.",INFO);
				CancelTimer();
			}

			// success return
			if(rtn_err == DEF_WSD_ERR_NOERROR){
				// Only a clean page is counted.
				mTotalScanPage++;
				LOG(ACTIVITY_TAG,"Page "+String.valueOf(mTotalScanPage)+" OK",INFO);
				LOG(ACTIVITY_TAG,"imgData.length =  "+readLen ,INFO);
				LOG(ACTIVITY_TAG,"imgData save to : "+gSavedFilePath,INFO);
				// Inserting at mTotalScanPage-1 appends, since CreateScanJob emptied the list and
				// it grows by one per counted page; the third saved page goes to index 2.
				filepath_list.add((mTotalScanPage-1),gSavedFilePath);
			}
		}
		catch (Exception e) {
			// Reached for failures outside the transfer, such as the output file failing to open.
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"Exception : " +e.getMessage(),ERROR);
			rtn_err = DEF_WSD_ERR_SCAN_ERR;
		}

		return rtn_err;
	}

	/**
	 * Live list of the current job's saved page paths, in page order; null before the first
	 * CreateScanJob.
	 */
	public List<String> getRetrieveFileList(){
		return filepath_list;
	}

	/**
	 * Disconnects the connection saved by the most recent RetrieveImage or SendDocument; one of
	 * them must have run first.
	 */
	public void StopURLConnection(){
		LOG(ACTIVITY_TAG,"StopURLConnection !",ERROR);
		mBackup_rc.disconnect();
	}

	/**
	 * Sends CreatePrintJob with only a job name and user name and stores the returned JobId for
	 * SendDocument. A transport IOException or a reply without a body gives DEF_WSD_ERR_PRINT_ERR.
	 * An unparsable reply or a SOAP fault gives DEF_WSD_ERR_PRINT_FAULT.
	 */
	public int CreatePrintJob(Context cx, WSD_Variable w) throws SoapFault {
		LOG(ACTIVITY_TAG,"CreatePrintJob() from " + w.deviceIP,INFO);

		TISSoapSerializationEnvelope envelope = new TISSoapSerializationEnvelope(DEF_WSD_SOAP_VERSION);
		envelope.dotNet = false;
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);

		String msgID = "urn:uuid:"+UUID.randomUUID().toString();

		// Five headers, including the print service identifier but no wsa:From.
		Element[] headRequest = new Element[5];
		headRequest[0] = headerTag(DEF_WSD_HEADER_TAG_TO, w.deviceIP+DEF_WSD_TAG_PRINTER_SERVICE);
		headRequest[1] = headerTag(DEF_WSD_HEADER_TAG_ACTION, DEF_WSD_ACTION_STR_CREATEPRINTJOB);
		headRequest[2] = headerTag(DEF_WSD_HEADER_TAG_MSGID, msgID);  // to be unique
		headRequest[3] = headerTag(DEF_WSD_HEADER_TAG_REPLYTO, headerTag(DEF_WSD_HEADER_TAG_ADDRESS, DEF_WSD_HEADER_STR_REPLYTO));
		headRequest[4] = headerTag(DEF_WSD_TAG_URI, DEF_WSD_TAG_URI_PRINT);

		// prepare body
		SoapObject bodyRequest;
		bodyRequest = new SoapObject("", "pri:CreatePrintJobRequest");

		SoapObject bodyPrintTicket = new SoapObject("", "pri:PrintTicket");
		SoapObject bodyJobDescription = new SoapObject("", "pri:JobDescription");

		bodyJobDescription.addProperty("pri:JobName", "AndroidJob");
		bodyJobDescription.addProperty("pri:JobOriginatingUserName", "user@mail.example");

		bodyPrintTicket.addSoapObject(bodyJobDescription);

		bodyRequest.addSoapObject(bodyPrintTicket);

		envelope.headerOut = headRequest;
		envelope.bodyOut = bodyRequest;

		HttpTransportSE ht = new HttpTransportSE(w.deviceIP, DEF_WSD_HTTP_JOB_TIMEOUT);
		ht.debug = true;  // record XmlPullParserException detail in responseDump

		ht.setXmlVersionTag(DEF_WSD_XML_HEADER);
		try {
			ht.call(null, envelope);
		} catch (IOException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"CreatePrintJob() Exception: IOException ",ERROR);
			return DEF_WSD_ERR_PRINT_ERR;
		} catch (XmlPullParserException e) {
			// responseDump is filled because debug is on.
			LOG(ACTIVITY_TAG,"responseDump: "+ht.responseDump,ERROR);
			LOG(ACTIVITY_TAG,"XmlPullParserException msg ="+e.getMessage(),ERROR);
			return DEF_WSD_ERR_PRINT_FAULT;
		}

		try
		{
			if (envelope.getResponse() != null) {
				SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
				// Read later by StartJob; the next CreatePrintJob overwrites it.
				mCurrentPrintJobID = resultsRequestSOAP.getPropertyAsString("JobId");
				LOG(ACTIVITY_TAG,"CreatePrintJobResponse",INFO);
				LOG(ACTIVITY_TAG,"Print JobID = "+mCurrentPrintJobID,INFO);
			}
			else {
				LOG(ACTIVITY_TAG,"CreatePrintJobResponse : envelope no response",ERROR);
				return DEF_WSD_ERR_PRINT_ERR;
			}
		}
		catch (SoapFault e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"SoapFault(getResponse) = " + e.getMessage(),ERROR);
			return DEF_WSD_ERR_PRINT_FAULT;
		}

		return DEF_WSD_ERR_NOERROR;
	}

	/**
	 * Streams one document to the print service as a multipart POST. The first part is the SOAP
	 * SendDocument envelope from StartJob. The binary part holds the PJL header from StartDoc, the
	 * file bytes from ParserDoc and the PJL trailer from EndDoc, and EndJob closes the body. The
	 * nested calls stop at the first write that fails or sees the global cancel flag; the
	 * connection is then dropped and DEF_WSD_ERR_PRINT_ERR returned. Only an HTTP 200 reply counts
	 * as success, and CreatePrintJob must have run first.
	 */
	public int SendDocument(WSD_Variable w, Handler handler_caller){

		// Stays false unless the final 200 check passes, so every caught exception returns
		// DEF_WSD_ERR_PRINT_ERR.
		boolean result = false;  // error handler

		// Stored for PrintJobTimer, which each TIS_Write* call below starts.
		handler_print_caller = handler_caller;

		try
		{
			String servicePath = "PrinterService";

			// Must be the same text as the boundary in StartJob and EndJob, which write it
			// themselves.
			String boundary = "Gz_z3I8UKkLJh8vkX3WWT-ZCVLIKCK";
			// Unlike the ksoap2 calls, this request goes to the PrinterService path itself.
			URL url = new URL(w.deviceIP+"/"+servicePath);
			HttpURLConnection rc = (HttpURLConnection) url.openConnection();
			// Backup the pointer for stop the TX
			mBackup_rc = rc;

			rc.setUseCaches(false);
			// Chunked streaming sends the body as it is written instead of buffering it, so the
			// file length need not be known in advance.
			rc.setChunkedStreamingMode(4096);
			rc.setRequestMethod("POST");

			rc.setConnectTimeout(DEF_WSD_HTTP_JOB_TIMEOUT);
			rc.setReadTimeout(DEF_WSD_HTTP_JOB_TIMEOUT);
			rc.setRequestProperty("Cache-Control", "no-cache");
			rc.setRequestProperty("Connection", "close");
			rc.setRequestProperty("Pragma", "no-cache");
			rc.setRequestProperty("MIME-Version", "1.0");

			rc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			rc.setDoOutput(true);
			rc.setDoInput(true);

			// getOutputStream opens the connection; each write then goes out in 4096-byte chunks.
			DataOutputStream wout = new DataOutputStream(rc.getOutputStream());

			// Backup the pointer for stop the TX
			mBackup_wout = wout;

			// Header
			boolean rc_bool = false;
			// The parts must go out in this order: job header, document header, data, document
			// trailer, job trailer; the numbers mark that order.
			if(TIS_WriteString(wout, StartJob(w))){  // 1
				if(TIS_WriteString(wout, StartDoc(w))){  // 2
					// Data (One page)
					File imageFile = new File(w.print_filepath);
					if(ParserDoc(imageFile, w, wout))  // 3
						// Footer
						if(TIS_WriteString(wout, EndDoc()))  // 4
							if(TIS_WriteString(wout, EndJob()))  // 5
								rc_bool = true;
				}
			}

			if(rc_bool == false){
				LOG(ACTIVITY_TAG,"Error in TIS_WriteString() or ParserDoc()",ERROR);
				rc.disconnect();
				return DEF_WSD_ERR_PRINT_ERR;  // error handler
			}

			wout.flush();
			wout.close();
			// The connection has been open since getOutputStream, so connect() has no further
			// effect; getResponseCode below waits for the reply.
			rc.connect();
			LOG(ACTIVITY_TAG,"responsecode: " +rc.getResponseCode() + " " +rc.getResponseMessage(),INFO);
			if(rc.getResponseCode() == HttpURLConnection.HTTP_OK) {  // error handler
				LOG(ACTIVITY_TAG,"Send All job done.",INFO);
				result = true;
			}
		}

		catch (ProtocolException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"ProtocolException " + e.getMessage() ,ERROR);
			LOG(ACTIVITY_TAG,"e.printStackTrace() = " + e.toString(),ERROR);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"e.printStackTrace() = " + e.toString(),ERROR);
		}
		catch (IOException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"e.printStackTrace() = " + e.toString(),ERROR);
		}

		if(result == false){
			return DEF_WSD_ERR_PRINT_ERR;
		}
		else {
			return DEF_WSD_ERR_NOERROR;
		}
	}

	/**
	 * Closes the saved print body stream and disconnects the saved connection; SendDocument must
	 * have run first. An IOException from close is logged, and the disconnect still happens.
	 */
	public void StopPrintDataStream(){
		LOG(ACTIVITY_TAG,"StopPrintDataStream !",ERROR);
		try {
			mBackup_wout.close();
		} catch (IOException e) {
			e.printStackTrace();
			LOG(ACTIVITY_TAG,"StopPrintDataStream -> e.printStackTrace() = " + e.toString(),ERROR);
		}
		mBackup_rc.disconnect();
	}

	/**
	 * Copies the file into the request in 4096-byte chunks through TIS_WriteByte, so each chunk
	 * gets its own 30-second watchdog and cancel check; a 10000-byte file goes out as 4096, 4096
	 * and 1808 bytes. The loop ends at end of file or after the first failed write. For PDF print
	 * jobs the file is deleted afterwards, whether the copy succeeded or a read or open error
	 * occurred.
	 */
	@SuppressLint("LongLogTag")
	private boolean ParserDoc(File f, WSD_Variable w, DataOutputStream wout) {
		String TAG = "==ParserFile==";
		boolean rc_bool;
		InputStream inputStream;
		int bytesRead;
		byte[] b;

		try{
			rc_bool = true;
			inputStream = new FileInputStream(f);
			b = new byte[4096];  // 4K

			// The read happens before the rc_bool test, so after a failed write one more chunk is
			// read but not sent.
			while ((bytesRead = inputStream.read(b)) != -1 && rc_bool == true)
			{
				rc_bool = TIS_WriteByte(wout, b, 0, bytesRead);
			}
			inputStream.close();

		} catch (IOException e) {
			if(w.print_filetype == Model_GlobalVariable.g().PDF){
				if(f.exists()) {
					f.delete();
				}
			}
			e.printStackTrace();
			LOG(TAG, "e.printStackTrace() = " + e.toString(),ERROR);
			return false;
		}

		if(w.print_filetype == Model_GlobalVariable.g().PDF){
			if(f.exists()) {
				f.delete();
			}
		}

		return rc_bool;
	}

	/**
	 * Builds the start of the multipart body. The first part carries the SendDocumentRequest SOAP
	 * envelope with the JobId from CreatePrintJob and an XOP Include pointing at the second part.
	 * Then come the headers of the second part, whose body is the binary print stream written
	 * next.
	 */
	private String StartJob(WSD_Variable w) {
		String crlf = "\r\n";
		String twoHyphens = "--";
		String boundary =  "Gz_z3I8UKkLJh8vkX3WWT-ZCVLIKCK";

		// A fresh MessageID for each document.
		String msgID = "urn:uuid:"+UUID.randomUUID().toString();

		String s;

		s = twoHyphens + boundary + crlf;

		s += "Content-Disposition: form-data; name=\"soap\"" + crlf;
		s += "Content-Type: text/plain; charset=US-ASCII" + crlf;
		s += "Content-Transfer-Encoding: 8bit" + crlf;
		s += crlf;

		s += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		s += "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:UNS1=\"http://www.microsoft.com/windows/test/testdevice/11/2005\" xmlns:pri=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\" xmlns:xop=\"http://www.w3.org/2004/08/xop/include\">";
		s += "<soap:Header>";
		s += "<wsa:To>"+w.deviceIP+"/PrinterService</wsa:To>";
		s += "<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/SendDocument</wsa:Action>";
		s += "<wsa:MessageID>"+msgID+"</wsa:MessageID>";
		s += "<wsa:ReplyTo>";
		s += "<wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>";
		s += "</wsa:ReplyTo>";
		s += "<UNS1:ServiceIdentifier>";
		s += "uri:prn";
		s += "</UNS1:ServiceIdentifier>";
		s += "</soap:Header>";
		s += "<soap:Body>";
		s += "<pri:SendDocumentRequest>";
		s += "<pri:JobId>"+mCurrentPrintJobID+"</pri:JobId>";
		s += "<pri:DocumentDescription>";
		s += "<pri:DocumentId>";
		s += "1";
		s += "</pri:DocumentId>";
		s += "<pri:Compression>";
		s += "None";
		s += "</pri:Compression>";
		s += "<pri:Format>";
		s += "unknown";
		s += "</pri:Format>";
		s += "</pri:DocumentDescription>";
		s += "<pri:LastDocument>";
		s += "true";
		s += "</pri:LastDocument>";
		s += "<pri:DocumentData>";
		// This cid must equal the Content-Id of the binary part below, minus the angle brackets,
		// so the device can resolve the Include to the file data.
		s += "<xop:Include href=\"cid:b6608d45-d098-45ad-9ddf-e5d8d645b2b5@body\"></xop:Include>";
		s += "</pri:DocumentData>";
		s += "</pri:SendDocumentRequest>";
		s += "</soap:Body>";
		s += "</soap:Envelope>";
		s += crlf;

		s += twoHyphens + boundary + crlf;

		// The job name also serves as the file name of the binary part.
		s += "Content-Disposition: form-data; name=\"fileData\"; filename=\"" + w.print_job_name + "\"" + crlf;
		s += "Content-Type: application/octet-stream" + crlf;
		s += "Content-Transfer-Encoding: binary" + crlf;
		s += "Content-Id: <b6608d45-d098-45ad-9ddf-e5d8d645b2b5@body>" + crlf;
		s += crlf;

		return s;
	}

	/**
	 * Builds the PJL header that opens the binary part. It holds a UEL escape; job comments with
	 * app and phone details; the job name, department code, copy count and timestamp; and an ENTER
	 * LANGUAGE line chosen from the file type. PDF with the bypass flag on gives PDF, PDF without
	 * it gives TIFF, and anything else gives JPEG.
	 */
	private String StartDoc(WSD_Variable w) {
		// A one-byte array decoded as UTF-8 yields the single ESC character that starts the PJL
		// sequence.
		String esc = new String(new byte[]{0x1B}, StandardCharsets.UTF_8);
		String char0a = "\n";

		String s;
		s = esc;

		s += "%-12345X@PJL COMMENT SAMPLE CORP Android Application with ENTER LANGUAGE" + char0a;
		s += "@PJL COMMENT DSSC APPLICATION APPINFO=" + w.print_app_ver + char0a;
		s += "@PJL COMMENT DSSC APPLICATION APPPLATFORM=" + w.print_phone_ver + char0a;
		s += "@PJL COMMENT DSSC APPLICATION APPDEVICE=" + w.print_phone_model + char0a;
		s += "@PJL JOB NAME=\"" + w.print_job_name + "\"" + char0a;
		s += "@PJL COMMENT DSSC PRINT DUPLEX=0" + char0a;
		s += "@PJL COMMENT DSSC PRINT USERLOGIN=Mobile User" + char0a;
		s += "@PJL COMMENT DSSC PRINT ACCESSCODE=" + w.department_code + char0a;  // department number
		// print_copies goes into QTY as a decimal number.
		s += "@PJL SET QTY=" + String.valueOf(w.print_copies) + char0a;   // total copy of the job

		s += "@PJL SET TIMESTAMP=" + w.print_time + char0a;
		s += "@PJL COMMENT DSSC PRINT ALTERNATION=0" + char0a;  // always 0, disable the feature
		// Uses Model_GlobalVariable's constants, so print_filetype and print_bypasspdf_flg must
		// hold those same codes.
		if(w.print_filetype == Model_GlobalVariable.g().PDF){
			if(w.print_bypasspdf_flg == Model_GlobalVariable.g().BYPASS_PDF_ON) {
				s += "@PJL ENTER LANGUAGE=PDF" + char0a;
			}
			else {
				s += "@PJL ENTER LANGUAGE=TIFF" + char0a;
			}
		}
		else {
			s += "@PJL ENTER LANGUAGE=JPEG" + char0a;
		}

		return s;
	}

	/**
	 * Returns the PJL trailer written after the file data: it ends the PJL job and then exits the
	 * printer language with a final UEL.
	 */
	private String EndDoc() {
		// <ESC>%-12345X@PJL EOJ<LF><ESC>%-12345X<CR><LF>

		String esc = new String(new byte[]{0x1B}, StandardCharsets.UTF_8);
		String crlf = "\r\n";
		String char0a = "\n";

		String s;

		s = esc;
		s += "%-12345X@PJL EOJ" + char0a;
		s += esc;
		s += "%-12345X" + crlf;

		return s;
	}

	/**
	 * Ends the binary part with a CRLF and closes the multipart body with the boundary plus two
	 * trailing hyphens, which marks the last part.
	 */
	private String EndJob() {
		String crlf = "\r\n";
		String twoHyphens = "--";
		String boundary =  "Gz_z3I8UKkLJh8vkX3WWT-ZCVLIKCK";

		String s;

		s =  crlf;
		s += twoHyphens + boundary + twoHyphens + crlf;
		return s;
	}



	/**
	 * Watchdog for a single write in SendDocument. It runs every second starting one second after
	 * creation, so tick reaches 30 about 30 seconds in; it then cancels the timer and posts
	 * DEF_MSG_CANCEL_PRINT_JOB. A write that finishes sooner cancels the timer first, so nothing
	 * is posted.
	 */
	private class PrintJobTimer extends TimerTask {
		String TAG = "==PrintJobTimer==";
		int tick = 1;

		@Override
		public void run() {
			if(tick == 30){
				LOG(TAG,"Print Timer " + String.valueOf(tick),ERROR);
				CancelTimer();
				// CancelTimer runs on the timer thread here; a Timer.cancel called from one of its
				// tasks makes the current run the last.
				handler_print_caller.sendEmptyMessage(WSD_Main.DEF_MSG_CANCEL_PRINT_JOB);
			}
			tick++;
		}
	}

	/**
	 * Runs every second while page 1 of a scan is awaited. When the global cancel flag is set, it
	 * clears the flag and posts DEF_MSG_CANCEL_SCAN_JOB; otherwise it posts
	 * DEF_MSG_DETECT_SCAN_STATUS every 30 ticks. It never stops itself; RetrieveImage cancels it.
	 */
	private class ScanJobTimer extends TimerTask {
		int tick = 1;

		@Override
		public void run() {
			if(Model_GlobalVariable.g().getJobCancelStatus()==true){
				LOG(ACTIVITY_TAG,"ScanJobTimer() return by job cancel",INFO);
				Model_GlobalVariable.g().clearJobCancel();
				// Clearing the flag first keeps the next tick from posting the same cancel again.
				handler_scan_caller.sendEmptyMessage(WSD_Main.DEF_MSG_CANCEL_SCAN_JOB);
			}
			else {
				if(tick == 30){
					LOG(ACTIVITY_TAG,"Scan Timer "+String.valueOf(tick)+" sec",ERROR);
					handler_scan_caller.sendEmptyMessage(WSD_Main.DEF_MSG_DETECT_SCAN_STATUS);  // check the scanner status
					// Reset to 0 because tick++ follows, so the next status message comes 30 ticks
					// later: at 60 s, 90 s and so on.
					tick = 0;
				}
				tick++;
			}
		}
	}

	/**
	 * Replaces any running timer, scan or print, with a new daemon Timer that runs PrintJobTimer
	 * first after 1 second and then every second.
	 */
	private void CreatePrintJobTimer() {
		LOG("==CreatePrintJobTimer==","CreatePrintJobTimer.",INFO);
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		timer = new Timer(true);
		timer.schedule(new PrintJobTimer(), 1000, 1000);  // run 1 sec later loop 1 sec 
	}

	/**
	 * Same replacement for the scan watchdog; starting either watchdog cancels the other.
	 */
	private void CreateScanJobTimer() {
		LOG(ACTIVITY_TAG,"CreateScanJobTimer.",INFO);
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		timer = new Timer(true);
		timer.schedule(new ScanJobTimer(), 1000, 1000);  // run 1 sec later loop 1 sec 
	}


	/**
	 * Stops and drops the current timer, whichever task it runs; with no timer it does nothing.
	 */
	public void CancelTimer() {
		LOG("==CancelTimer==","CancelTimer.",INFO);
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Writes one block of bytes under a new 30-second print watchdog and cancels the watchdog
	 * right after. Returns false when the write throws or when the global job-cancel flag is set
	 * afterwards; in the second case it clears the flag, so one cancel request stops one job.
	 */
	private boolean TIS_WriteByte(DataOutputStream out, byte[] data, int offset, int len) {
		String TAG = "==TIS_WriteByte==";
		boolean rtn;

		try {
			rtn = true;
			// The timer is created and destroyed for every block, so its 30 ticks measure only
			// this one write.
			CreatePrintJobTimer();
			out.write(data, offset, len);
			CancelTimer();
		} catch (IOException e) {
			CancelTimer();
			e.printStackTrace();
			LOG(TAG, "e.printStackTrace() = " + e.toString(),ERROR);
			return false;
		}

		if(Model_GlobalVariable.g().getJobCancelStatus()==true){
			LOG(TAG,"get job cancel at TIS_WriteByte()",ERROR);
			rtn = false;
			Model_GlobalVariable.g().clearJobCancel();
		}

		return rtn;
	}

	/**
	 * Same as TIS_WriteByte for text. DataOutputStream.writeBytes keeps only the low byte of each
	 * char, so text reaches the device unchanged only when every character fits in one byte.
	 */
	private boolean TIS_WriteString(DataOutputStream out, String data) {
		String TAG = "==TIS_WriteString==";
		boolean rtn;

		try {
			rtn = true;
			CreatePrintJobTimer();
			out.writeBytes(data);
			CancelTimer();
		} catch (IOException e) {
			CancelTimer();
			e.printStackTrace();
			LOG(TAG, "e.printStackTrace() = " + e.toString(),ERROR);
			return false;
		}

		if(Model_GlobalVariable.g().getJobCancelStatus()==true){
			LOG(TAG,"get job cancel at TIS_WriteString()",ERROR);
			rtn = false;
			Model_GlobalVariable.g().clearJobCancel();
		}

		return rtn;
	}

	/**
	 * Envelope that writes its own Envelope, Header and Body tags under fixed prefixes, so the
	 * literal "soap:", "wsa:", "UNS1:", "sca:" and "pri:" names used by headerTag and the
	 * SoapObject bodies resolve to their namespaces.
	 */
	public class TISSoapSerializationEnvelope extends SoapSerializationEnvelope {

		private final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
		private final String SOAPENV = "http://www.w3.org/2003/05/soap-envelope";
		private final String UNS1 = "http://www.microsoft.com/windows/test/testdevice/11/2005";
		private final String SCAN = "http://schemas.microsoft.com/windows/2006/08/wdp/scan";
		private final String PRINT = "http://schemas.microsoft.com/windows/2006/08/wdp/print";

		/**
		 * These lower-case fields supply the namespace URIs bound in write(); the upper-case
		 * constants above hold the same values.
		 */
		private String wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing";
		private String uns="http://www.microsoft.com/windows/test/testdevice/11/2005";
		private String sca="http://schemas.microsoft.com/windows/2006/08/wdp/scan";
		private String pri="http://schemas.microsoft.com/windows/2006/08/wdp/print";

		/**
		 * Sets env to the SOAP 1.2 namespace after super, so the "soap" prefix and the envelope
		 * tags use it whatever the parent chose from the version.
		 */
		private TISSoapSerializationEnvelope(int version){
			super(version);
			env = "http://www.w3.org/2003/05/soap-envelope";
		}

		@Override
		public void write(XmlSerializer writer) throws IOException{
			writer.setPrefix("soap", env);
			writer.setPrefix("wsa", wsa);
			writer.setPrefix("UNS1", uns);
			writer.setPrefix("sca", sca);
			writer.setPrefix("pri", pri);

			writer.startTag(env, "Envelope");
			writer.startTag(env, "Header");
			writeHeader(writer);
			writer.endTag(env, "Header");
			writer.startTag(env, "Body");
			writeBody(writer);
			writer.endTag(env, "Body");
			writer.endTag(env, "Envelope");
		}
	}
}
