// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject, written from the app's
// callers (WSD_Main.java). Only the members they use.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A named element whose properties (name, value) keep insertion order; a value is a String or a SoapObject. */
public class SoapObject {
	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public SoapObject addSoapObject(SoapObject soapObject) {
		return addProperty(soapObject.name, soapObject);
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/** The first property with this name. */
	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(i);
	}

	public String getPropertyAsString(int index) {
		return getProperty(index).toString();
	}

	public String getPropertyAsString(String name) {
		return getProperty(name).toString();
	}

	public int getPropertyCount() {
		return values.size();
	}

	public boolean hasProperty(String name) {
		return names.contains(name);
	}
}
