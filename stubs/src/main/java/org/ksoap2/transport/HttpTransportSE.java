// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE, written from the app's
// callers (WSD_Main.java). Only the members they use.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** SOAP 1.2 over HTTP POST with HttpURLConnection. */
public class HttpTransportSE {
	/** Set by the callers; responseDump is recorded on every call regardless. */
	public boolean debug;
	/** The raw reply text of the last call (also an error reply), null if none was read. */
	public String responseDump;

	private final String url;
	private final int timeout;
	private String xmlVersionTag = "";
	private HttpURLConnection connection;

	/** timeout in milliseconds, for connect and for each read. */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/** Text written before the envelope, e.g. an XML declaration. */
	public void setXmlVersionTag(String tag) {
		xmlVersionTag = tag;
	}

	/** Nothing is kept between calls that needs resetting. */
	public void reset() {
	}

	/** The connection of the last call, or a new unconnected one. */
	public HttpURLConnection getServiceConnection() throws IOException {
		// ksoap2 returns a new ServiceConnection on each call here, not the HttpURLConnection of
		// the last call.
		return connection != null ? connection : (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * POSTs the envelope and parses the reply into envelope.bodyIn (the first child of Body).
	 * A Fault in Body is stored in bodyIn as a SoapFault and reported by throwing an
	 * XmlPullParserException whose detail is that SoapFault; responseDump holds the reply.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		responseDump = null;
		envelope.bodyIn = null;

		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(xmlVersionTag.getBytes("UTF-8"));
		KXmlSerializer writer = new KXmlSerializer();
		writer.setOutput(request, "UTF-8");
		envelope.write(writer);
		writer.flush();
		byte[] body = request.toByteArray();

		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8"
				+ (soapAction != null ? ";action=\"" + soapAction + "\"" : ""));
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();

		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				reply.write(buf, 0, n);
			}
			in.close();
		}
		// ksoap2 keeps responseDump only when debug is set.
		responseDump = new String(reply.toByteArray(), "UTF-8");

		XmlPullParser p = new KXmlParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(new ByteArrayInputStream(reply.toByteArray()), null);
		p.nextTag();
		p.require(XmlPullParser.START_TAG, envelope.env, "Envelope");
		if (p.nextTag() == XmlPullParser.START_TAG && "Header".equals(p.getName())) {
			read(p);  // the reply's header is not used
			p.nextTag();
		}
		p.require(XmlPullParser.START_TAG, envelope.env, "Body");
		if (p.nextTag() == XmlPullParser.END_TAG) {
			return;  // empty Body
		}
		boolean fault = "Fault".equals(p.getName()) && envelope.env.equals(p.getNamespace());
		envelope.bodyIn = read(p);
		if (fault) {
			SoapFault sf = new SoapFault(SoapEnvelope.VER12);
			sf.faultcode = pick(envelope.bodyIn, "Code", "Value");
			sf.faultstring = pick(envelope.bodyIn, "Reason", "Text");
			envelope.bodyIn = sf;
			// When ksoap2's envelope parses a Fault, it only stores it in bodyIn and leaves
			// getResponse to throw it, whereas this stub also throws here.
			throw new XmlPullParserException("SOAP Fault " + sf.faultcode + ": " + sf.faultstring, null, sf);
		}
	}

	/**
	 * Reads the element at the parser's START_TAG up to its END_TAG. An element with child
	 * elements, or with neither children nor text, becomes a SoapObject whose properties are the
	 * children under their local names; an element with text only becomes that String.
	 */
	private static Object read(XmlPullParser p) throws IOException, XmlPullParserException {
		SoapObject obj = new SoapObject(p.getNamespace(), p.getName());
		StringBuilder text = new StringBuilder();
		int type;
		while ((type = p.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				String name = p.getName();
				obj.addProperty(name, read(p));
			}
			else if (type == XmlPullParser.TEXT) {
				text.append(p.getText());
			}
		}
		// A text-only element becomes a plain String here, where ksoap2 gives a SoapPrimitive
		// holding the text.
		return obj.getPropertyCount() == 0 && text.toString().trim().length() > 0 ? text.toString() : obj;
	}

	/** Text of child a's child b, or null when missing. */
	private static String pick(Object obj, String a, String b) {
		for (String name : new String[] {a, b}) {
			if (!(obj instanceof SoapObject) || !((SoapObject) obj).hasProperty(name)) {
				return null;
			}
			obj = ((SoapObject) obj).getProperty(name);
		}
		return obj.toString();
	}
}
