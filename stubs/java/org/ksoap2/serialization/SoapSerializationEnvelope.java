/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (not served by a registry): writes a
 * SOAP 1.1 request for a SoapObject (".NET style": the arguments in the method's namespace) and
 * reads the result text back from the reply.
 */
package org.ksoap2.serialization;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The request document for bodyOut. */
	public String write() {
		SoapObject call = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		sb.append('<').append(call.getName()).append(" xmlns=\"").append(call.getNamespace()).append("\">");
		for (Map.Entry<String, Object> p : call.getProperties().entrySet()) {
			String prefix = dotNet ? "" : "n0:";
			sb.append('<').append(prefix).append(p.getKey()).append('>');
			sb.append(escape(String.valueOf(p.getValue())));
			sb.append("</").append(prefix).append(p.getKey()).append('>');
		}
		sb.append("</").append(call.getName()).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/** Reads a reply document: a Fault becomes an exception, otherwise the result text is kept. */
	public void parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
		Element response = firstElement(body);
		if (response == null)
			throw new Exception("SOAP reply without a body");
		if ("Fault".equals(response.getLocalName()))
			throw new Exception("SOAP fault: " + response.getTextContent().trim());
		Element result = firstElement(response);
		bodyIn = result == null ? null : result.getTextContent();
	}

	public Object getResponse() throws Exception {
		return bodyIn;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
