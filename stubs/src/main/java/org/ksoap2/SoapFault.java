// Stand-in for ksoap2-android's org.ksoap2.SoapFault, written from the app's callers
// (WSD_Main.java, WSD_JOB.java). Only the members they use.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	/** SOAP 1.2 Code/Value of a parsed fault. */
	public String faultcode;
	/** SOAP 1.2 Reason/Text of a parsed fault. */
	public String faultstring;

	public SoapFault(int version) {
	}

	@Override
	public String getMessage() {
		return faultstring;
	}
}
