/*
 * Builds the XML body for a compensation request. It wraps the driver phone and case number in a
 * CompensationRequest, serializes it with Simple XML's Persister, and prepends an XML declaration
 * naming UTF-8.
 */
package com.pelderio.sunshine.xml;

import com.pelderio.sunshine.http.model.CompensationRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlRequestBuilder {
	private static final String TAG = XmlRequestBuilder.class.getSimpleName();
	
	@SuppressWarnings("resource")
	private static String toXml(Object object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String xml = null;
		Serializer serializer = new Persister();
		try {
			serializer.write(object, bos);
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
			xml += new String(bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				bos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		return xml;
	}
	
	public static String buildRequestXml(String driverPhone, String caseNumber) {
		// The first constructor argument is always the fixed "001"; only phone and case number
		// vary per call.
		CompensationRequest request = new CompensationRequest("001", driverPhone, caseNumber);
		return toXml(request);
	}
}
