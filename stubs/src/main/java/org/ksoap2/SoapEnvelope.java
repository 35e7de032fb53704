// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope, written from the app's callers
// (WSD_Main.java, WSD_JOB.java). Only the members they use.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
	public static final int VER12 = 120;

	/** Namespace of Envelope, Header, Body and Fault. */
	public String env;
	public Element[] headerOut;
	public Object bodyOut;
	/** First child of the reply's Body: a SoapObject, a String (text-only element) or a SoapFault; null for an empty Body. */
	public Object bodyIn;

	/** VER12 is the only version the app uses. */
	public SoapEnvelope(int version) {
		// The version argument is ignored and env is always the SOAP 1.2 namespace; ksoap2 picks
		// the SOAP 1.1 namespace for VER11.
		env = "http://www.w3.org/2003/05/soap-envelope";
	}

	/** Subclasses may replace this and call writeHeader/writeBody themselves. */
	public void write(XmlSerializer writer) throws IOException {
		// ksoap2 uses the prefix v here and also declares prefixes for the schema, schema-instance
		// and encoding namespaces.
		writer.setPrefix("soap", env);
		writer.startTag(env, "Envelope");
		writer.startTag(env, "Header");
		writeHeader(writer);
		writer.endTag(env, "Header");
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	public void writeHeader(XmlSerializer writer) throws IOException {
		if (headerOut != null) {
			for (Element e : headerOut) {
				e.write(writer);
			}
		}
	}

	/** bodyOut is written by SoapSerializationEnvelope. */
	public void writeBody(XmlSerializer writer) throws IOException {
	}
}
