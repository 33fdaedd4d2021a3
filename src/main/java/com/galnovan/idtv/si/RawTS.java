/*
 * Holds one transport stream's identity, tuning parameters and service list, and moves them to and
 * from an indented XML form. write prints a ts element whose tsid, onid, tuneparam and srvarray
 * children are what recover reads back from a DOM node, so the two methods must keep the same tag
 * names and number bases. Tuning parameters go through writeTuningParameters and
 * recoverTuningParameters, which choose child tags by the delivtype attribute. Each recovered
 * RawSrv gets a back reference to this object in its ts field.
 */
package com.galnovan.idtv.si;

import java.io.PrintStream;
import java.util.Arrays;

import org.ixnelix.broadcast.dvb.tuning.DtmbTuningParameters;
import org.ixnelix.broadcast.dvb.tuning.DvbDeliverySystemType;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.ixnelix.broadcast.dvb.tuning.TuningParameters;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RawTS implements RawSerializer {
    public int ts_id;
    public int onid;
    public TuningParameters tuneparam;
    public RawSrv rawsrv[];
    public TransportStreamImp tsimp;

    public RawTS(int id, int orgnid, TuningParameters tptr) {
        ts_id = id;
        onid = orgnid;
        tuneparam = tptr;
    }

    public void recover(Node root) {
        // Older files carry a bare DVB-C description in freqMHz, symKHz and qamApp. These hold it
        // until the loop ends, so a tuneparam element takes precedence wherever it appears.
        int freq = 0;
        int symrate = 0;
        int qam = 0;

        for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                final String tag = c.getNodeName();
                if ("tsid".equals(tag)) {
                    String s = c.getFirstChild().getNodeValue();
                    // write prints ts_id with %x, so a value with the top bit set comes out as
                    // eight hex digits, which Integer.parseInt(s, 16) rejects as too large.
                    // Splitting into a four-digit high half and the rest avoids that: "ffff0001"
                    // gives id0 0xFFFF and id1 0x0001, so ts_id becomes 0xFFFF0001, a negative
                    // int.
                    if (s.length() > 7) {
                        try {
                            String st0 = s.substring(0, 4);
                            String st1 = s.substring(4, s.length());
                            int id0 = Integer.parseInt(st0, 16);
                            int id1 = Integer.parseInt(st1, 16);
                            ts_id = ((id0 << 16) | id1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Seven digits or fewer fit in an int directly, e.g. "3f2" gives 0x3F2. A
                        // parse failure here is not caught and leaves recover.
                        ts_id = Integer.parseInt(s, 16);
                    }
                } else if ("onid".equals(tag))
                    onid = Integer.parseInt(c.getFirstChild().getNodeValue(), 16);
                else if ("freqMHz".equals(tag))
                    freq = Integer.parseInt(c.getFirstChild().getNodeValue());
                else if ("symKHz".equals(tag))
                    symrate = Integer.parseInt(c.getFirstChild().getNodeValue());
                else if ("qamApp".equals(tag))
                    qam = Integer.parseInt(c.getFirstChild().getNodeValue());
                else if ("tuneparam".equals(tag))
                    tuneparam = recoverTuningParameters(c);
                else if ("srvarray".equals(tag)) {
                    Element elem = (Element) c;
                    String len = elem.getAttribute("length");
                    int l = Integer.parseInt(len);

                    // The length attribute sizes the array. It must be at least the number of
                    // element children or the store below throws, and any surplus slots stay null.
                    rawsrv = new RawSrv[l];
                    int i = 0;
                    for (Node cc = c.getFirstChild(); cc != null; cc = cc.getNextSibling()) {
                        if (cc.getNodeType() == Node.ELEMENT_NODE) {
                            // Each service starts from placeholder values that its own recover
                            // then fills from the node.
                            rawsrv[i] = new RawSrv(-1, 0x1FFF);
                            rawsrv[i].recover(cc);
                            rawsrv[i].ts = this;
                            i++;
                        }
                    }
                }
            }
        }

        // Fallback for the older layout: megahertz times 1000 gives kilohertz, e.g. 474 becomes
        // 474000. It is skipped when no freqMHz was seen or a tuning object already exists,
        // including one passed to the constructor.
        if (tuneparam == null && freq != 0)
            tuneparam = new DvbcTuningParameters(freq * 1000, qam, symrate);
    }

    /**
     * Prints the ts element indented by n spaces, its children by n + 2 and each service by n + 4;
     * every entry of rawsrv must be non-null.
     */
    public void write(PrintStream out, int n) {
        byte b[] = new byte[n];
        Arrays.fill(b, (byte) 0x20);
        String indent = new String(b);
        String indent2 = indent + "  ";
        out.println(indent + "<ts>");
        out.printf("%s<tsid>%x</tsid>\n", indent2, ts_id);
        out.printf("%s<onid>%04x</onid>\n", indent2, onid);
        if (tuneparam != null)
            writeTuningParameters(out, indent2);
        if (rawsrv != null) {
            int l = rawsrv.length;
            out.printf("%s<srvarray length=\"%d\">\n", indent2, l);
            for (int i = 0; i < l; i++)
                rawsrv[i].write(out, n + 4);
            out.printf("%s</srvarray>\n", indent2);
        }
        out.println(indent + "</ts>");
    }

    void writeTuningParameters(PrintStream out, String indentStr) {
        String indentStr2 = indentStr + "  ";
        // The numeric type goes into the delivtype attribute so recoverTuningParameters can pick
        // the matching child tags.
        int type = tuneparam.getDeliverySystemType();
        out.printf("%s<tuneparam delivtype=\"%d\">\n", indentStr, type);
        switch (type) {
            case 1: /* DVB-C */
                DvbcTuningParameters cp = (DvbcTuningParameters) tuneparam;
                out.printf("%s<freqKHz>%d</freqKHz>\n", indentStr2, cp.getFrequency());
                out.printf("%s<symKHz>%d</symKHz>\n", indentStr2, cp.getSymbolRate());
                out.printf("%s<qamApp>%d</qamApp>\n", indentStr2, cp.getModulation());
                break;
            case DvbDeliverySystemType.DTMB_DELIVERY_SYSTEM: /* DTMB */
                DtmbTuningParameters dtmb = (DtmbTuningParameters) tuneparam;
                out.printf("%s<freqKHz>%d</freqKHz>\n", indentStr2, dtmb.getFrequency());
                out.printf("%s<bandwidth>%d</bandwidth>\n", indentStr2, dtmb.getBandwidth());
                break;
            // Other delivery systems produce an empty tuneparam element, which
            // recoverTuningParameters turns back into null.
            default:
                break;
        }
        out.printf("%s</tuneparam>\n", indentStr);
    }

    /**
     * Any expected child that is absent leaves its value at 0, and a delivtype not handled here
     * returns null. A missing or non-numeric delivtype makes parseInt throw.
     */
    TuningParameters recoverTuningParameters(Node root) {
        Element elem = (Element) root;
        String ss = elem.getAttribute("delivtype");
        int type = Integer.parseInt(ss);
        TuningParameters tptr = null;
        switch (type) {
            case 1: /* DVB-C */
                int freq = 0;
                int symrate = 0;
                int qam = 0;
                for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE) {
                        final String tag = c.getNodeName();
                        if ("freqKHz".equals(tag))
                            freq = Integer.parseInt(c.getFirstChild().getNodeValue());
                        else if ("symKHz".equals(tag))
                            symrate = Integer.parseInt(c.getFirstChild().getNodeValue());
                        else if ("qamApp".equals(tag))
                            qam = Integer.parseInt(c.getFirstChild().getNodeValue());
                    }
                }
                // freqKHz is passed unscaled, as write took it from getFrequency, unlike the
                // freqMHz fallback in recover.
                tptr = new DvbcTuningParameters(freq, qam, symrate);
                break;
            case DvbDeliverySystemType.DTMB_DELIVERY_SYSTEM: /* DTMB */
                // Switch cases share one scope, so this reuses the freq declared under case 1 and
                // resets it.
                freq = 0;
                int bw = 0;

                for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE) {
                        final String tag = c.getNodeName();
                        if ("freqKHz".equals(tag))
                            freq = Integer.parseInt(c.getFirstChild().getNodeValue());
                        else if ("bandwidth".equals(tag))
                            bw = Integer.parseInt(c.getFirstChild().getNodeValue());
                    }
                }

                tptr = new DtmbTuningParameters(freq, bw);
                break;
            default:
                break;
        }

        return tptr;
    }
}
