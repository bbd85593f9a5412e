/*
 * Stand-in for ksoap2-android's SoapEnvelope (not served by a registry): only the members that
 * cn.lanroren.base.net.SoapClient uses. Written from its callers.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	public Object bodyOut;
	/** The SOAP body's first child read back from the reply: its text, for a one-value reply. */
	protected Object bodyIn;
	protected final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
