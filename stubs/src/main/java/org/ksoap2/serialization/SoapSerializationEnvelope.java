// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope, written from
// the app's callers (WSD_Main.java, including its subclass TISSoapSerializationEnvelope).
// Only the members they use.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Set by the callers; this stand-in never writes type or id attributes, whatever their values. */
	public boolean dotNet;
	public boolean implicitTypes;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** Adornments (id and type attributes) are never written. */
	public void setAddAdornments(boolean addAdornments) {
	}

	/** Writes bodyOut (a SoapObject tree) with the names exactly as given, in insertion order. */
	@Override
	public void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut instanceof SoapObject) {
			writeObject(writer, (SoapObject) bodyOut);
		}
	}

	private void writeObject(XmlSerializer writer, SoapObject obj) throws IOException {
		writer.startTag(obj.namespace, obj.name);
		for (int i = 0; i < obj.values.size(); i++) {
			Object value = obj.values.get(i);
			if (value instanceof SoapObject) {
				writeObject(writer, (SoapObject) value);
			}
			else {
				writer.startTag("", obj.names.get(i));
				if (value != null) {
					writer.text(value.toString());
				}
				writer.endTag("", obj.names.get(i));
			}
		}
		writer.endTag(obj.namespace, obj.name);
	}

	/**
	 * Throws the reply's fault; otherwise the first property of bodyIn, or null when there is no
	 * reply body or it has no properties.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		if (bodyIn instanceof SoapObject) {
			SoapObject obj = (SoapObject) bodyIn;
			// With several properties ksoap2 returns all of them in a Vector, while this stub
			// returns only the first.
			return obj.getPropertyCount() == 0 ? null : obj.getProperty(0);
		}
		return bodyIn;
	}
}
