/*
 * Holds one service's identifiers, names, flags and three arrays of elementary streams, and
 * round-trips them through indented XML. write emits fields in a fixed order, using hex for ids
 * and PIDs and decimal for the PMT version, type and flags. recover reads the same element names
 * back with the matching radix. Stream arrays are rebuilt through RawES.recover, and each stream's
 * srv points back at this service. The ref, tshifted, privdrs, ts and srvimp fields are neither
 * written nor read.
 */
package com.galnovan.idtv.si;

import com.galnovan.util.XmlEntityHelper;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.ixnelix.broadcast.dvb.si.SIServiceType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RawSrv implements RawSerializer {
	public int service_id;
	public int pcr_pid;
	public int pmt_version;
	public int pmt_pid;
	public String provider;
	public String name;
	public int srv_type;
	public boolean free_ca;
	public boolean insdt;
	public RawES[] vides;
	public RawES[] audes;
	public RawES[] othes;
	public int ref_service_id;
	public RawSrv ref;
	public ArrayList<RawSrv> tshifted;
	public Descriptor privdrs;
	public RawTS ts;
	public ServiceImp srvimp;
	/**
	 * insdt starts false; the other numeric fields start at zero and the stream arrays at null.
	 */
	public RawSrv(int service_id, int pcr_pid) {
		this.service_id = service_id;
		this.pcr_pid = pcr_pid;
		this.insdt = false;
	}
	@Override
	public void recover(Node node) {
		for (Node tn = node.getFirstChild(); tn != null; tn = tn.getNextSibling()) {
			if (tn.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String nn = tn.getNodeName();
			// Element order does not matter: a later duplicate overwrites an earlier one, and
			// unknown names are skipped. Most numeric elements need a text child or they throw.
			if ("service_id".equals(nn))
				service_id = Integer.parseInt(tn.getFirstChild().getNodeValue(), 16);
			else if ("pcrpid".equals(nn))
				pcr_pid = Integer.parseInt(tn.getFirstChild().getNodeValue(), 16);
			else if ("pmtversion".equals(nn))
				pmt_version = Integer.parseInt(tn.getFirstChild().getNodeValue());
			else if ("pmtpid".equals(nn))
				pmt_pid = Integer.parseInt(tn.getFirstChild().getNodeValue(), 16);
			else if ("provider".equals(nn)) {
				// An empty provider element has no child, so provider stays unchanged instead of
				// throwing; name is handled the same way.
				Node prov = tn.getFirstChild();
				if (prov != null)
					provider = prov.getNodeValue();
			} else if ("name".equals(nn)) {
				Node n = tn.getFirstChild();
				if (n != null)
					name = n.getNodeValue();
			} else if ("type".equals(nn))
				srv_type = Integer.parseInt(tn.getFirstChild().getNodeValue());
			else if ("free_ca".equals(nn)) {
				// Only 1 means true; any other number sets the flag false.
				int fc = Integer.parseInt(tn.getFirstChild().getNodeValue());
				free_ca = (fc == 1);
			} else if ("insdt".equals(nn)) {
				int in = Integer.parseInt(tn.getFirstChild().getNodeValue());
				insdt = (in == 1);
			} else if ("ref_service_id".equals(nn))
				ref_service_id = Integer.parseInt(tn.getFirstChild().getNodeValue(), 16);
			else if ("videsarray".equals(nn)) {
				Element xmle = (Element)tn;
				String lenStr = xmle.getAttribute("length");
				// The length attribute must match the number of element children: extra children
				// throw an index error, and missing ones leave null slots that write would then
				// dereference.
				int len = Integer.parseInt(lenStr);
				vides = new RawES[len];
				int i = 0;
				for (Node es = tn.getFirstChild(); es != null; es = es.getNextSibling()) {
					if (es.getNodeType() != Node.ELEMENT_NODE)
						continue;
					// Fields that the element omits stay -1.
					vides[i] = new RawES(-1, -1, -1);
					vides[i].recover(es);
					// Back-link so each stream can reach its service.
					vides[i].srv = this;
					i++;
				}
			} else if ("audesarray".equals(nn)) {
				// Same procedure as the video array.
				Element xmle = (Element)tn;
				String lenStr = xmle.getAttribute("length");
				int len = Integer.parseInt(lenStr);
				audes = new RawES[len];
				int i = 0;
				for (Node es = tn.getFirstChild(); es != null; es = es.getNextSibling()) {
					if (es.getNodeType() != Node.ELEMENT_NODE)
						continue;
					audes[i] = new RawES(-1, -1, -1);
					audes[i].recover(es);
					audes[i].srv = this;
					i++;
				}
			} else if ("othesarray".equals(nn)) {
				Element xmle = (Element)tn;
				String lenStr = xmle.getAttribute("length");
				int len = Integer.parseInt(lenStr);
				othes = new RawES[len];
				int i = 0;
				for (Node es = tn.getFirstChild(); es != null; es = es.getNextSibling()) {
					if (es.getNodeType() != Node.ELEMENT_NODE)
						continue;
					othes[i] = new RawES(-1, -1, -1);
					othes[i].recover(es);
					othes[i].srv = this;
					i++;
				}
			}
		}
	}
	@Override
	public void write(PrintStream out, int indent) {
		byte[] b = new byte[indent];
		Arrays.fill(b, (byte)' ');
		String indentStr = new String(b);
		String indentStr2 = indentStr + "  ";
		out.println(indentStr + "<srv>");
		out.printf("%s<service_id>%04x</service_id>\n", indentStr2, this.service_id);
		out.printf("%s<pcrpid>%04x</pcrpid>\n", indentStr2, this.pcr_pid);
		out.printf("%s<pmtversion>%d</pmtversion>\n", indentStr2, this.pmt_version);
		out.printf("%s<pmtpid>%04x</pmtpid>\n", indentStr2, this.pmt_pid);
		// Null strings are omitted entirely, and present ones pass through
		// XmlEntityHelper.entityReference before printing.
		if (this.provider != null)
			out.printf("%s<provider>%s</provider>\n", indentStr2, XmlEntityHelper.entityReference(this.provider));
		if (this.name != null)
			out.printf("%s<name>%s</name>\n", indentStr2, XmlEntityHelper.entityReference(this.name));
		out.printf("%s<type>%d</type>\n", indentStr2, this.srv_type);
		out.printf("%s<free_ca>%d</free_ca>\n", indentStr2, this.free_ca ? 1 : 0);
		out.printf("%s<insdt>%d</insdt>\n", indentStr2, this.insdt ? 1 : 0);
		// ref_service_id is written only for NVOD time-shifted services, though recover reads it
		// whenever it is present.
		if (this.srv_type == SIServiceType.SERVICE_TYPE_NVOD_TIME_SHIFTED)
			out.printf("%s<ref_service_id>%04x</ref_service_id>\n", indentStr2, this.ref_service_id);
		// A null array writes nothing, so recover leaves it null; an empty array is written with
		// length 0.
		if (vides != null) {
			int escnt = vides.length;
			out.printf("%s<videsarray length=\"%d\">\n", indentStr2, escnt);
			for (int i = 0; i < escnt; i++)
				vides[i].write(out, indent + 4);
			out.println(indentStr2 + "</videsarray>");
		}
		if (audes != null) {
			int escnt = audes.length;
			out.printf("%s<audesarray length=\"%d\">\n", indentStr2, escnt);
			for (int i = 0; i < escnt; i++)
				audes[i].write(out, indent + 4);
			out.println(indentStr2 + "</audesarray>");
		}
		if (othes != null) {
			int escnt = othes.length;
			out.printf("%s<othesarray length=\"%d\">\n", indentStr2, escnt);
			for (int i = 0; i < escnt; i++)
				othes[i].write(out, indent + 4);
			out.println(indentStr2 + "</othesarray>");
		}
		out.println(indentStr + "</srv>");
	}
}
