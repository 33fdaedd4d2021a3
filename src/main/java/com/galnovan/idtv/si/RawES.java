/*
 * Holds one elementary stream's PID, type and component id, and converts it to and from a small
 * XML element, writing and reading every value as hexadecimal. The srv back-link is set by RawSrv
 * when it recovers its stream arrays.
 */
package com.galnovan.idtv.si;

import java.io.PrintStream;
import java.util.Arrays;

import org.w3c.dom.Node;

public class RawES implements RawSerializer {
	public int pid;
	public int type;
	public int component_id;
	public RawSrv srv;
	public ElementaryStreamImp esimp;
	public RawES(int pid, int type, int component_id) {
		this.pid = pid;
		this.type = type;
		this.component_id = component_id;
	}
	@Override
	public void recover(Node node) {
		for (Node tn = node.getFirstChild(); tn != null; tn = tn.getNextSibling()) {
			if (tn.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String nn = tn.getNodeName();
			// Values must be hex text. A missing text child or non-hex text throws, and unknown
			// elements are ignored.
			if ("pid".equals(nn))
				this.pid = Integer.parseInt(tn.getFirstChild().getNodeValue(), 16);
			else if ("type".equals(nn))
				this.type = Integer.parseInt(tn.getFirstChild().getNodeValue(), 16);
			else if ("component_id".equals(nn))
				this.component_id = Integer.parseInt(tn.getFirstChild().getNodeValue(), 16);
		}
	}
	@Override
	public void write(PrintStream out, int indent) {
		// The indent is built from spaces, so it must be non-negative; child tags sit two spaces
		// deeper.
		byte[] b = new byte[indent];
		Arrays.fill(b, (byte)' ');
		String indentStr = new String(b);
		String indentStr2 = indentStr + "  ";
		out.println(indentStr + "<es>");
		// %04x pads to four hex digits, which recover reads back with radix 16; for example, pid
		// 256 is written as 0100.
		out.printf("%s<pid>%04x</pid>\n", indentStr2, this.pid);
		out.printf("%s<type>%04x</type>\n", indentStr2, this.type);
		out.printf("%s<component_id>%04x</component_id>\n", indentStr2, this.component_id);
		out.println(indentStr + "</es>");
	}
}
