/*
 * Stand-in for the ksoap2-android library (not served by Maven Central): the SOAP 1.1 envelope
 * that PublicMethod.getWebService fills and reads. Written from the project's callers only.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	/** The request object written into the Body. */
	public Object bodyOut;
	/** The first element of the reply's Body, read by the transport. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
