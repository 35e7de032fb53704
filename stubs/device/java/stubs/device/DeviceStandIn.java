// Stand-in for a network printer/scanner (WSD over HTTP + SNMP v1), a test and start fixture.
// It is not a rebuilt device: it answers what WSD_Main.java sends (see shared/PROTOCOL.md)
// from what it is sent and what the test gives it (the public fields below), on a loopback address only.
// HTTP (default port 80): dispatch on the request's <wsa:Action>: GetPrinterElements,
// GetScannerElements, CreatePrintJob, CreateScanJob, RetrieveImage, SendDocument.
// SNMP v1 (default UDP port 161): sysDescr, department-code flag, department-code verify.
// Run alone: java stubs.device.DeviceStandIn [field=value ...], e.g. httpPort=8080 scanPages=DIR.
package stubs.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStandIn {
	/** The loopback address it answers on (127.0.0.0/8). */
	public volatile String address = "127.0.0.1";
	public volatile int httpPort = 80;
	public volatile int snmpPort = 161;

	// printer (GetPrinterElements)
	public volatile String printerName = "Stand-in Printer";
	public volatile String printerState = "Idle";            // Idle, Processing, Printing, Stopped
	public volatile String printerStateReason = "None";      // AttentionRequired, MarkerSupplyEmpty, MediaJam, DoorOpen
	/** DeviceId mentions PostScript when true (the app then prints PDF). */
	public volatile boolean pdfCapable = true;
	public volatile boolean duplexInstalled = true;

	// scanner (GetScannerElements, CreateScanJob)
	public volatile String scannerName = "Stand-in Scanner";
	public volatile String scannerState = "Idle";            // Idle, Processing, Stopped
	public volatile String scannerStateReason = "None";      // None, MediaJam, CoverOpen
	public volatile List<String> formats = Arrays.asList("jfif", "pdf");
	public volatile List<String> colors = Arrays.asList("RGB24", "Grayscale8");
	public volatile boolean adfDuplex = true;
	/** CreateScanJob with InputSource ADF or ADFDuplex is answered with an OperationFailed fault. */
	public volatile boolean adfEmpty = false;

	// SNMP
	/** sysDescr: a model name that WSD_Main accepts (its DEF_TIS_DEVICE_GBL3_* list). */
	public volatile String model = "e-STUDIO2829A";
	public volatile boolean depCodeEnabled = false;
	public volatile String depCode = "12345";

	/** SendDocument writes each job's fileData part (PJL + document, as received) here; null: not written. */
	public volatile File printFolder;
	/** Pages RetrieveImage hands out, one per call, the first one whose content (JPEG or PDF) is the job's Format. */
	public final List<File> scanPages = Collections.synchronizedList(new ArrayList<File>());

	// recorded from the requests
	public volatile String lastScanTicket;
	public volatile String lastPrintTicket;
	public volatile File lastPrintFile;

	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
	private static final String PRINT = "http://schemas.microsoft.com/windows/2006/08/wdp/print";
	private static final String SCAN = "http://schemas.microsoft.com/windows/2006/08/wdp/scan";
	private static final String NO_IMAGES = "The server has no images available to acquire.";
	private static final byte[] OID_SYSDESCR = {0x2b, 0x06, 0x01, 0x02, 0x01, 0x01, 0x01, 0x00};
	private static final byte[] OID_DEPCODE_ON_OFF = {0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0x88, 0x69, 0x02, 0x03, 0x32, 0x01, 0x03, 0x15, 0x03, 0x01, 0x0a, 0x01, 0x01};
	private static final byte[] OID_DEPCODE_VERIFY = {0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0x88, 0x69, 0x02, 0x03, 0x32, 0x01, 0x03, 0x15, 0x04, 0x01, 0x03, 0x01, 0x01};

	private final AtomicInteger jobCounter = new AtomicInteger(100);
	private final Map<String, String> scanJobs = new ConcurrentHashMap<String, String>();   // JobId -> JobToken
	private final Map<String, String> scanFormats = new ConcurrentHashMap<String, String>(); // JobId -> Format
	private final Set<String> printJobs = ConcurrentHashMap.newKeySet();   // JobIds not yet sent
	private HttpServer http;
	private ExecutorService pool;
	private DatagramSocket snmp;

	/** Replaces scanPages with the .jpg/.jpeg/.pdf files of the folder, sorted by name. */
	public DeviceStandIn setScanPages(File folder) {
		File[] files = folder.listFiles((d, n) -> n.toLowerCase().matches(".*\\.(jpe?g|pdf)"));
		Arrays.sort(files);
		synchronized (scanPages) {
			scanPages.clear();
			scanPages.addAll(Arrays.asList(files));
		}
		return this;
	}

	public synchronized void start() throws IOException {
		InetAddress lo = InetAddress.getByName(address);
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ex.close();
			}
		});
		snmp = new DatagramSocket(new InetSocketAddress(lo, snmpPort));
		final DatagramSocket socket = snmp;
		Thread t = new Thread(() -> {
			byte[] buf = new byte[1500];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					byte[] reply = snmpReply(Arrays.copyOf(p.getData(), p.getLength()));
					if (reply != null) {
						socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					}
				} catch (Exception e) {
					if (!socket.isClosed()) {
						e.printStackTrace();
					}
				}
			}
		}, "snmp-stand-in");
		t.setDaemon(true);
		t.start();
		http.start();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
		}
		if (snmp != null) {
			snmp.close();
			snmp = null;
		}
	}

	// ---------------------------------------------------------------- SNMP v1

	/** {tag, value offset, value length} of the TLV at off. */
	private static int[] tlv(byte[] b, int off) {
		int len = b[off + 1] & 0xff, p = off + 2;
		if (len > 0x80) {
			int n = len & 0x7f;
			len = 0;
			while (n-- > 0) {
				len = (len << 8) | (b[p++] & 0xff);
			}
		}
		return new int[] {b[off] & 0xff, p, len};
	}

	private static int end(int[] t) {
		return t[1] + t[2];
	}

	private static byte[] enc(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.write(part, 0, part.length);
		}
		int len = content.size();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(tag);
		if (len >= 0x100) {
			o.write(0x82);
			o.write(len >> 8);
		} else if (len >= 0x80) {
			o.write(0x81);
		}
		o.write(len & 0xff);
		o.write(content.toByteArray(), 0, len);
		return o.toByteArray();
	}

	/**
	 * A GetResponse (0xA2) that echoes version, community, request id and the first varbind's OID.
	 * WSD_Main finds the OID bytes in the reply, reads the 3 bytes after the department-code flag
	 * OID, and reads the verify result at index("private") + 15, which is error-status when every
	 * length before it is one byte and the request id two (as the app sends it).
	 */
	byte[] snmpReply(byte[] b) {
		int[] msg = tlv(b, 0);
		int[] version = tlv(b, msg[1]);
		int[] community = tlv(b, end(version));
		int[] pdu = tlv(b, end(community));
		int[] requestId = tlv(b, pdu[1]);
		int[] varbinds = tlv(b, end(tlv(b, end(tlv(b, end(requestId))))));
		int[] varbind = tlv(b, varbinds[1]);
		int[] oid = tlv(b, varbind[1]);
		int[] value = tlv(b, end(oid));
		byte[] oidBytes = Arrays.copyOfRange(b, oid[1], end(oid));
		String communityText = new String(b, community[1], community[2], StandardCharsets.ISO_8859_1);

		int error = 0;
		byte[] answer = Arrays.copyOfRange(b, end(oid), end(value));   // echoed unless replaced
		// Get requests are answered whatever community string they carry, and only the verify Set
		// checks it, whereas an SNMP v1 agent drops any request whose community it does not
		// accept.
		if (pdu[0] == 0xA0 && Arrays.equals(oidBytes, OID_SYSDESCR)) {
			answer = enc(0x04, model.getBytes(StandardCharsets.UTF_8));
		} else if (pdu[0] == 0xA0 && Arrays.equals(oidBytes, OID_DEPCODE_ON_OFF)) {
			answer = enc(0x02, new byte[] {(byte) (depCodeEnabled ? 3 : 2)});
		} else if (pdu[0] == 0xA3 && Arrays.equals(oidBytes, OID_DEPCODE_VERIFY)) {
			if (!communityText.equals("private")) {
				return null;   // v1: a wrong community is not answered
			}
			String code = new String(b, value[1], value[2], StandardCharsets.UTF_8);
			error = value[0] == 0x04 && code.equals(depCode) ? 0 : 3;   // 3 = badValue
		} else {
			// Every other request, GetNext included, gets noSuchName with its own value echoed
			// back, whereas an SNMP v1 agent answers GetNext with the next object in its MIB and
			// that object's value.
			error = 2;   // noSuchName
		}
		return enc(0x30,
				Arrays.copyOfRange(b, msg[1], end(community)),
				enc(0xA2,
						Arrays.copyOfRange(b, pdu[1], end(requestId)),
						enc(0x02, new byte[] {(byte) error}),
						enc(0x02, new byte[] {(byte) (error == 0 ? 0 : 1)}),
						enc(0x30, enc(0x30, Arrays.copyOfRange(b, varbind[1], end(oid)), answer))));
	}

	// ---------------------------------------------------------------- HTTP / SOAP

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/** Text of the first element with this local name, any prefix. */
	private static String value(String text, String name) {
		return find(text, "<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>\\s*([^<]*?)\\s*</");
	}

	/** The whole first element with this local name, any prefix, decoded as UTF-8. */
	private static String element(String text, String name) {
		String s = find(text, "(<([\\w.-]+:)?" + name + "[\\s>].*?</\\2?" + name + ">)");
		return s == null ? null : new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String el(String name, String content) {
		return "<" + name + ">" + content + "</" + name.split(" ")[0] + ">";
	}

	private static String envelope(String action, String relatesTo, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + SOAP + "\" xmlns:wsa=\"" + WSA + "\" xmlns:wprt=\"" + PRINT
				+ "\" xmlns:wscn=\"" + SCAN + "\"><soap:Header>"
				+ el("wsa:To", WSA + "/role/anonymous") + el("wsa:Action", action)
				+ el("wsa:MessageID", "urn:uuid:" + UUID.randomUUID())
				+ (relatesTo == null ? "" : el("wsa:RelatesTo", esc(relatesTo)))
				+ "</soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String fault(String relatesTo, String code, String subcode, String reason) {
		return envelope(WSA + "/fault", relatesTo, el("soap:Fault",
				el("soap:Code", el("soap:Value", "soap:" + code) + el("soap:Subcode", el("soap:Value", subcode)))
						+ el("soap:Reason", el("soap:Text xml:lang=\"en\"", reason))));
	}

	private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);   // body is never empty: Content-Length
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void soap(HttpExchange ex, int status, String xml) throws IOException {
		reply(ex, status, "application/soap+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
		String action = value(text, "Action");
		String op = action == null ? "" : action.substring(action.lastIndexOf('/') + 1);
		String msgId = value(text, "MessageID");
		String response = action + "Response";
		switch (op) {
		case "GetPrinterElements":
			soap(ex, 200, envelope(response, msgId, el("wprt:GetPrinterElementsResponse",
					el("wprt:PrinterElements", elementData(text, "wprt")))));
			break;
		case "GetScannerElements":
			soap(ex, 200, envelope(response, msgId, el("wscn:GetScannerElementsResponse",
					el("wscn:ScannerElements", elementData(text, "wscn")))));
			break;
		case "CreatePrintJob": {
			lastPrintTicket = element(text, "PrintTicket");
			String jobId = String.valueOf(jobCounter.incrementAndGet());
			printJobs.add(jobId);
			soap(ex, 200, envelope(response, msgId, el("wprt:CreatePrintJobResponse", el("wprt:JobId", jobId))));
			break;
		}
		case "CreateScanJob": {
			String ticket = element(text, "ScanTicket");
			lastScanTicket = ticket;
			String source = ticket == null ? null : value(ticket, "InputSource");
			if (adfEmpty && source != null && source.startsWith("ADF")) {
				soap(ex, 500, fault(msgId, "Receiver", "wscn:OperationFailed", "The ADF has no paper."));
				break;
			}
			String jobId = String.valueOf(jobCounter.incrementAndGet());
			String token = "Token" + UUID.randomUUID().toString().replace("-", "");
			scanJobs.put(jobId, token);
			scanFormats.put(jobId, String.valueOf(ticket == null ? null : value(ticket, "Format")));
			soap(ex, 200, envelope(response, msgId, el("wscn:CreateScanJobResponse",
					el("wscn:JobId", jobId) + el("wscn:JobToken", token))));
			break;
		}
		case "RetrieveImage":
			retrieveImage(ex, text, msgId);
			break;
		case "SendDocument":
			sendDocument(ex, body, text, msgId);
			break;
		default:
			soap(ex, 400, fault(msgId, "Sender", "wsa:ActionNotSupported", "The action is not supported: " + esc(String.valueOf(action))));
		}
	}

	/** One ElementData per requested Name, in the order asked; a name this device does not know is Valid="false". */
	private String elementData(String text, String p) {
		StringBuilder s = new StringBuilder();
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Name>\\s*(?:[\\w.-]+:)?(\\w+)\\s*</").matcher(text);
		while (m.find()) {
			String name = m.group(1), data = null;
			switch (name) {
			case "PrinterStatus":
				data = el("wprt:PrinterState", esc(printerState)) + el("wprt:PrinterPrimaryStateReason", esc(printerStateReason))
						+ el("wprt:PrinterStateReasons", el("wprt:PrinterStateReason", esc(printerStateReason)));
				break;
			case "PrinterConfiguration":
				data = el("wprt:Finishings", el("wprt:DuplexerInstalled", String.valueOf(duplexInstalled)));
				break;
			case "PrinterDescription":
				data = el("wprt:PrinterName", esc(printerName)) + el("wprt:DeviceId", esc("MFG:Stand-in;MDL:" + model
						+ ";CMD:PJL,JPEG" + (pdfCapable ? ",PDF,PostScript" : "") + ";CLS:PRINTER;"));
				break;
			case "ScannerStatus":
				data = el("wscn:ScannerState", esc(scannerState))
						+ el("wscn:ScannerStateReasons", el("wscn:ScannerStateReason", esc(scannerStateReason)));
				break;
			case "ScannerConfiguration": {
				StringBuilder f = new StringBuilder(), c = new StringBuilder();
				for (String format : formats) {
					f.append(el("wscn:FormatValue", esc(format)));
				}
				for (String color : colors) {
					c.append(el("wscn:ColorEntry", esc(color)));
				}
				data = el("wscn:DeviceSettings", el("wscn:FormatsSupported", f.toString()))
						+ el("wscn:Platen", el("wscn:PlatenColor", c.toString()))
						+ el("wscn:ADF", el("wscn:ADFSupportsDuplex", String.valueOf(adfDuplex))
								+ el("wscn:ADFFront", el("wscn:ADFColor", c.toString())));
				break;
			}
			case "ScannerDescription":
				data = el("wscn:ScannerName", esc(scannerName));
				break;
			}
			String tag = p + ":ElementData Name=\"" + p + ":" + name + "\" Valid=\"" + (data != null) + "\"";
			s.append(el(tag, data == null ? "" : el(p + ":" + name, data)));
		}
		return s.toString();
	}

	private static int indexOf(byte[] a, byte[] b, boolean last) {
		int found = -1;
		for (int i = 0; i + b.length <= a.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(a, i, i + b.length), b)) {
				found = i;
				if (!last) {
					break;
				}
			}
		}
		return found;
	}

	private void retrieveImage(HttpExchange ex, String text, String msgId) throws IOException {
		String jobId = value(text, "JobId");
		String token = jobId == null ? null : scanJobs.get(jobId);
		if (token == null || !token.equals(value(text, "JobToken"))) {
			soap(ex, 400, fault(msgId, "Sender", "wscn:ClientErrorJobIdNotFound", "The job id or job token is not valid."));
			return;
		}
		boolean pdf = "pdf".equals(scanFormats.get(jobId));
		byte[] head = pdf ? "%PDF".getBytes(StandardCharsets.ISO_8859_1) : new byte[] {(byte) 0xFF, (byte) 0xD8};
		byte[] tail = pdf ? "%%EOF".getBytes(StandardCharsets.ISO_8859_1) : new byte[] {(byte) 0xFF, (byte) 0xD9};
		byte[] page = null;
		synchronized (scanPages) {
			for (File f : scanPages) {
				byte[] bytes = Files.readAllBytes(f.toPath());
				if (indexOf(Arrays.copyOf(bytes, Math.min(bytes.length, 16)), head, false) == 0) {
					scanPages.remove(f);
					page = bytes;
					break;
				}
			}
		}
		if (page == null) {
			soap(ex, 400, fault(msgId, "Sender", "wscn:ClientErrorNoImagesAvailable", NO_IMAGES));
			return;
		}
		String boundary = "MIMEBoundary" + UUID.randomUUID().toString().replace("-", "");
		String soapPart = "--" + boundary + "\r\nContent-Type: application/xop+xml; charset=utf-8; type=\"application/soap+xml\""
				+ "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <soap@stand-in>\r\n\r\n"
				+ envelope(SCAN + "/RetrieveImageResponse", msgId, el("wscn:RetrieveImageResponse", el("wscn:ScanData",
						"<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:image@stand-in\"/>")));
		String pageHeader = "\r\n--" + boundary + "\r\nContent-Type: " + (pdf ? "application/pdf" : "image/jpeg")
				+ "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <image@stand-in>\r\n\r\n";
		// WM reads the body in 4096-byte pieces, takes the start marker from one piece and looks for
		// the end marker only in the pieces after it: spaces after the SOAP envelope put the start
		// marker whole in one piece and the page's last end marker whole in a later one.
		int end = indexOf(page, tail, true);
		int pad = 0;
		for (; pad < 4096; pad++) {
			int s = soapPart.length() + pad + pageHeader.length(), e = s + end;
			if (s % 4096 <= 4096 - head.length && e / 4096 > s / 4096 && e % 4096 <= 4096 - tail.length) {
				break;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((soapPart + " ".repeat(pad % 4096) + pageHeader).getBytes(StandardCharsets.UTF_8));
		out.write(page);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		reply(ex, 200, "multipart/related; type=\"application/xop+xml\"; boundary=\"" + boundary
				+ "\"; start=\"<soap@stand-in>\"; start-info=\"application/soap+xml\"", out.toByteArray());
	}

	/** Multipart body: keeps the bytes (between its blank line and the next delimiter) of the part whose Content-Id
	 *  the SOAP part's xop:Include href="cid:..." names. */
	private void sendDocument(HttpExchange ex, byte[] body, String text, String msgId) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String boundary = find(type, "boundary=\"?([^\";\\s]+)");
		String jobId = value(text, "JobId");
		String cid = find(text, "<xop:Include href=\"cid:([^\"]+)\"");
		if (boundary == null || jobId == null || !printJobs.remove(jobId)) {
			soap(ex, 400, fault(msgId, "Sender", "wprt:ClientErrorJobIdNotFound", "The job id is not valid."));
			return;
		}
		String delimiter = "--" + boundary;
		byte[] data = null;
		for (int at = text.indexOf(delimiter); at >= 0; ) {
			int next = text.indexOf("\r\n" + delimiter, at + delimiter.length());
			int content = text.indexOf("\r\n\r\n", at);
			if (next < 0 || content < 0 || content > next) {
				break;
			}
			if (cid != null && text.substring(at, content).matches("(?is).*\r\nContent-Id: <" + Pattern.quote(cid) + ">.*")) {
				data = Arrays.copyOfRange(body, content + 4, next);
				break;
			}
			at = next + 2;
		}
		if (data == null) {
			soap(ex, 400, fault(msgId, "Sender", "wprt:ClientErrorMissingDocumentData", "No part that xop:Include names."));
			return;
		}
		if (printFolder != null) {
			printFolder.mkdirs();
			File f = new File(printFolder, "print-" + jobId + ".prn");
			Files.write(f.toPath(), data);
			lastPrintFile = f;
		}
		soap(ex, 200, envelope(PRINT + "/SendDocumentResponse", msgId, el("wprt:SendDocumentResponse", "")));
	}

	// ---------------------------------------------------------------- on its own

	/** Arguments field=value set the public fields (lists comma-separated; scanPages=FOLDER). */
	public static void main(String[] args) throws Exception {
		DeviceStandIn d = new DeviceStandIn();
		for (String arg : args) {
			String name = arg.substring(0, arg.indexOf('=')), v = arg.substring(arg.indexOf('=') + 1);
			if (name.equals("scanPages")) {
				d.setScanPages(new File(v));
				continue;
			}
			Field f = DeviceStandIn.class.getField(name);
			Class<?> t = f.getType();
			f.set(d, t == int.class ? (Object) Integer.parseInt(v) : t == boolean.class ? (Object) Boolean.parseBoolean(v)
					: t == File.class ? new File(v) : t == List.class ? Arrays.asList(v.split(",")) : v);
		}
		d.start();
		System.out.println("device stand-in: HTTP " + d.address + ":" + d.httpPort + ", SNMP udp " + d.address + ":" + d.snmpPort);
	}
}
