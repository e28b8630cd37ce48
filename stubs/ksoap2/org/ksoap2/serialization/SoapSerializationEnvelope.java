/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (the library is not served by Maven Central):
 * writes the request object as a SOAP 1.1 envelope and reads a reply's Body back into
 * SoapObject, SoapPrimitive and null values.
 */
package org.ksoap2.serialization;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Writes parameters without type attributes, as .NET services expect. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The single value inside the reply element: the method's Result. */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		// With several properties this stub returns only the first; ksoap2 returns them all in a
		// Vector.
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public String toXml() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
		xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			if (value == null) {
				xml.append('<').append(name).append(" i:nil=\"true\" />");
			} else {
				xml.append('<').append(name).append(dotNet ? "" : " i:type=\"d:string\"").append('>')
						.append(escape(value.toString())).append("</").append(name).append('>');
			}
		}
		xml.append("</").append(request.getName()).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	/** Reads a reply; a SOAP Fault becomes an exception carrying its faultstring. */
	public void parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
		Element body = firstChild(firstChild(envelope, "Body"), null);
		if (body == null) {
			throw new Exception("empty SOAP body");
		}
		// A fault throws here, during the call, in this stub; ksoap2 stores it in bodyIn as a
		// SoapFault and throws it from getResponse.
		if ("Fault".equals(body.getLocalName())) {
			Element reason = firstChild(body, "faultstring");
			throw new Exception(reason == null ? "SOAP fault" : reason.getTextContent());
		}
		bodyIn = read(body);
	}

	private static Object read(Element element) {
		if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
			return null;
		}
		String name = element.getLocalName();
		boolean hasElements = firstChild(element, null) != null;
		if (!hasElements && (element.hasAttributeNS(XSI, "type") || element.getTextContent().length() > 0)) {
			return new SoapPrimitive(name, element.getTextContent());
		}
		SoapObject object = new SoapObject(element.getNamespaceURI(), name);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				object.addProperty(n.getLocalName(), read((Element) n));
			}
		}
		return object;
	}

	private static Element firstChild(Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
