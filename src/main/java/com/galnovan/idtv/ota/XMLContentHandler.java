package com.galnovan.idtv.ota;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads idtvOTA.xml as IdtvOTA.saveXMLEmail writes it: the region code goes to
 * IdtvOTA.RegionCode, each OTAEmailId to the list.
 */
public class XMLContentHandler extends DefaultHandler {
	private List<OTAEmailId> emailIds = new ArrayList<OTAEmailId>();

	private OTAEmailId current;

	private StringBuilder text = new StringBuilder();

	/**
	 * The mail ids read so far; empty when nothing could be read.
	 */
	public List<OTAEmailId> getOTAEmailIds() {
		return emailIds;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if ("OTAEmailIds".equals(qName)) {
			String region = attributes.getValue("RegionCode");
			if (region != null)
				IdtvOTA.RegionCode = Integer.parseInt(region.trim());
		} else if ("OTAEmailId".equals(qName)) {
			current = new OTAEmailId();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (current == null)
			return;
		if ("uProvID".equals(qName)) {
			current.setuProvID(Integer.parseInt(text.toString().trim()));
		} else if ("uMsgID".equals(qName)) {
			current.setuMsgID(Integer.parseInt(text.toString().trim()));
		} else if ("OTAEmailId".equals(qName)) {
			emailIds.add(current);
			current = null;
		}
	}
}
