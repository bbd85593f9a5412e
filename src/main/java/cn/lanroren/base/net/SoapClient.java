/*
 * Makes one SOAP 1.1 call through ksoap2 from a lazily created shared instance. The method name is
 * placed under a fixed namespace that also prefixes the SOAPAction, and the whole parameter string
 * is sent as the single property sParam. The response from getResponse() is returned, and
 * exceptions propagate.
 */
package cn.lanroren.base.net;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 
 * @Description: HTTP协议实现的WebService请求工具类，底层依赖于ksoap2-android.jar工具包。
 */
public class SoapClient {

	private static SoapClient instance = null;

	public static SoapClient getInstance() {
		if (instance == null)
			instance = new SoapClient();
		return instance;
	}

	public Object callService(String serviceUrl, String methodName,
			String params_str) throws Exception {

		String SOAP_ACTION = "http://tempuri.org/" + methodName;
		String nameSpace = "http://tempuri.org/";
		SoapObject rpc = new SoapObject(
				nameSpace, methodName);
		rpc.addProperty("sParam", params_str);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		// The timeout is in milliseconds, so one call waits up to 15 seconds.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl, 15000);
		try {
			androidHttpTransport.call(SOAP_ACTION, envelope);
			// 获取返回的数据
			return	envelope.getResponse();
		} catch (Exception e) {
			throw e;
		}
	}
}
