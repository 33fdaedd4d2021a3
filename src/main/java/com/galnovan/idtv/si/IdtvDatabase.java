/*
 * Keeps one in-memory copy of DVB service information per tuner: the network from the NIT, its
 * transport streams with their tuning parameters, services from PAT/PMT and SDT, their elementary
 * streams, NVOD links and BAT bouquets. init builds one instance per tuner and reloads each from
 * storage through DatabaseSerializer; write emits the XML that recover parses back. Scans fill it
 * through collectNIT, then collectPAT_PMT per transport stream, then collectSDT and collectNVOD.
 * Lookup methods create wrapper objects on first use and cache them on the raw records, so
 * repeated lookups return the same object. save and restore park and bring back the network state,
 * and a demodulator type change clears and reloads it.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.Stream;
import com.galnovan.idtv.scan.BatDB;
import com.galnovan.idtv.scan.BouquetListener;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerDmdTypeListener;
import com.galnovan.idtv.tuner.TunerManager;
import com.galnovan.util.XmlEntityHelper;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.TreeMap;

import org.davic.mpeg.dvb.DvbTransportStream;
import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.si.SICommonInformation;
import org.ixnelix.broadcast.dvb.si.SIDatabase;
import org.ixnelix.broadcast.dvb.si.SIFailureRetrieveEvent;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRequestFailureType;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;
import org.ixnelix.broadcast.dvb.si.SIServiceType;
import org.ixnelix.broadcast.dvb.si.SISuccessRetrieveEvent;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.ixnelix.broadcast.dvb.tuning.TuningParameters;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IdtvDatabase
{

	/**
	 * One entry per tuner, in the order TunerManager returns them; null before init and after
	 * term.
	 */
	static IdtvDatabase[] dbase;
	/**
	 * Also acts as the init flag: init returns at once while it is set, and term resets it so init
	 * can run again.
	 */
	static IdtvManager idtv;

	/**
	 * Position in dbase, also used as the tuner index by getTuningParameters and passed to each
	 * TransportStreamImp.
	 */
	int index;
	Tuner tuner;
	SIDatabase sidb;


	// Network
	int network_id;

	String network_name;
	NetworkImp netimp;
	int nit_version;

	// Transport Stream
	RawTS[] rawts = null;
	/**
	 * Running total of services over all rawts entries; collectPAT_PMT swaps one stream's share,
	 * collectSDT adds one per service it appends, and listServices sizes its result by it.
	 */
	int service_cnt = 0;

	/**
	 * The fields ending in _save hold what save() parked until restore() puts it back; restore
	 * then resets them to -1, null or 0.
	 */
	int network_id_save;

	String network_name_save;
	NetworkImp netimp_save;
	int nit_version_save;
	RawTS[] rawts_save;
	int service_cnt_save;
	ArrayList<RawSrv> nref_save;
	ArrayList<RawSrv> tsrv_save;

	// NVOD
	private ArrayList<RawSrv> nref = new ArrayList<RawSrv>();
	private ArrayList<RawSrv> tsrv = new ArrayList<RawSrv>();

	// BAT
	BatDB batdb;
	/**
	 * Bouquet wrappers by bouquet_id; emptied by clear(), not by save().
	 */
	TreeMap<Integer, BouquetImp> bouquetmaps = new TreeMap<Integer, BouquetImp> ();

	private IdtvDatabase(Tuner tuner)
	{
		this.tuner = tuner;
		// Registered for the object's lifetime; term removes it again.
		this.tuner.addDmdTypeListener(dmdtypeListener);
	}

	public static void init()
	{
		if (idtv != null)
			return;

		idtv = IdtvManager.getInstance();
		Tuner[] tuners = TunerManager.getInstance().getTuners();
		dbase = new IdtvDatabase[tuners.length];

		for (int i = 0 ; i <dbase.length;i++)
		{
			dbase[i] = new IdtvDatabase(tuners[i]);
			dbase[i].index = i;
			dbase[i].batdb = BatDB.get(i);
			// Each database reloads its own stored copy as it is created, so get() returns filled
			// instances once init ends.
			dbase[i].tryRecoverFromNVM();
		}
	}


	public static void term()
	{
		if (dbase == null)
			return;

		// The SI layer is shut down first, then each database drops its data, its SIDatabase and
		// its tuner listener.
		SIDatabase.term();
		for (int i=0;i<dbase.length;i++)
		{
			dbase[i].clear();
			dbase[i].sidb = null;
			dbase[i].tuner.removeDmdTypeListener(dbase[i].dmdtypeListener);
		}

		idtv = null;
		dbase = null;
	}

	int getDeliveryType()
	{
		return tuner.getCurrentDmdType();
	}

	void tryRecoverFromNVM()
	{
		DatabaseSerializer.recoverIdtv(this);
	}

	/**
	 * Rebuilds the network from the XML element written by write(). Non-element children are
	 * skipped, unknown element names are ignored and absent ones keep their current values. The
	 * NVOD lists are emptied first, refilled from each recovered stream by gatherNVOD, and linked
	 * at the end by collectNVOD.
	 */
	synchronized void recover(Node root)
	{
		nref.clear();
		tsrv.clear();

		Node child = root.getFirstChild();
		while (child != null)
		{
			if (child.getNodeType() != Node.ELEMENT_NODE)
			{
				child = child.getNextSibling();
				continue;
			}

			String name = child.getNodeName();
			Node node;
			String v;
			if ("id".equals(name))
			{
				node = child.getFirstChild();
				if (node != null)
				{
					v = node.getNodeValue();
					network_id = Integer.parseInt(v);
				}
			}
			else if ("name".equals(name))
			{
				// An empty name element yields an empty name instead of keeping the previous one.
				network_name = "";
				node = child.getFirstChild();
				if (node != null)
				{
					network_name = node.getNodeValue();
				}
			}
			else if ("nit_version".equals(name))
			{
				node = child.getFirstChild();
				if (node != null)
				{
					v = node.getNodeValue();
					nit_version = Integer.parseInt(v);
				}
			}
			else if ("service_cnt".equals(name))
			{
				v = child.getFirstChild().getNodeValue();
				service_cnt = Integer.parseInt(v);
			}
			else if ("tsarray".equals(name))
			{
				/// This is 'tsarray'
				String tscntStr = ((Element)child).getAttribute("length");
				int tscnt = Integer.parseInt(tscntStr);
				// The array size comes from the length attribute, not from counting children; for
				// length="3" three RawTS slots are made.
				rawts = new RawTS[tscnt];

				int i = 0;
				Node ts= child.getFirstChild();
				while (ts != null)
				{
					if (ts.getNodeType() != Node.ELEMENT_NODE)
					{
						ts = ts.getNextSibling();
						continue;
					}

					// Placeholder values, replaced by what RawTS.recover reads from the element.
					rawts[i] = new RawTS(-1,-1,null);
					rawts[i].recover(ts);

					gatherNVOD(rawts[i]);

					i++;
					ts = ts.getNextSibling();
				}
			}
			child = child.getNextSibling();
		}
		collectNVOD();
	}

	/**
	 * Writes the format recover() reads: id, optional escaped name, nit_version, service_cnt and a
	 * tsarray whose length attribute equals rawts.length, e.g. length="2" followed by two stream
	 * elements. rawts must be non-null here.
	 */
	protected void write(OutputStream out)
	{
		// Top-level elements are indented by two spaces and each stream element by four.
		int indent=2;
		PrintStream pout = new PrintStream(out);
		pout.println("<idtvdb>");
		pout.printf("  <id>%d</id>\n", new Object[] {network_id});
		if (network_name != null)
			pout.printf("  <name>%s</name>\n", new Object[] {XmlEntityHelper.entityReference(network_name)});
		pout.printf("  <nit_version>%d</nit_version>\n", new Object[] {nit_version});
		pout.printf("  <service_cnt>%d</service_cnt>\n", new Object[] {service_cnt});
		pout.printf("  <tsarray length=\"%d\">\n", new Object[] {rawts.length});
		for (int i = 0; i < rawts.length; i++)
		{
			rawts[i].write(pout, indent+2);
		}
		pout.println("  </tsarray>");
		pout.println("</idtvdb>");
		pout.flush();
		// Closing the PrintStream also closes the OutputStream passed in.
		pout.close();
	}

	/**
	 * Returns to the empty state, with -1 meaning no network or NIT version, and also empties the
	 * bouquet cache and this tuner's BatDB.
	 */
	synchronized void clear()
	{
		network_id = -1;
		network_name = null;
		netimp = null;
		nit_version = -1;
		rawts = null;
		service_cnt = 0;
		nref.clear();
		tsrv.clear();
		bouquetmaps.clear();
		batdb.clear();
	}




	/**
	 * Drops each tuner's stored copy first, then its in-memory data, so a later reload finds
	 * nothing.
	 */
	public static synchronized void restoreDefault()
	{
		if (dbase == null)
			return;

		for (int i = 0; i < dbase.length; i++)
		{
			DatabaseSerializer.removeIdtv(dbase[i]);
			dbase[i].clear();
		}
	}

	public static synchronized  int getCount()
	{
		return (dbase.length);
	}

	/**
	 * Returns null for an index outside the tuner range instead of throwing.
	 */
	public static synchronized IdtvDatabase get(int ix)
	{
		if (ix >= dbase.length || ix < 0)
			return null;
		return dbase[ix];
	}

	public int getIndex()
	{
		return index;
	}

	public Tuner getTuner()
	{
		return tuner;
	}

	public synchronized void setSIDatabase(SIDatabase sidb)
	{
		this.sidb = sidb;
	}


	public synchronized SIDatabase getSIDatabase()
	{
		return sidb;
	}

	/**
	 * Built from network_id and network_name as they stand on first call; clear, save and restore
	 * reset it so the next call rebuilds it.
	 */
	public synchronized NetworkImp getNetwork()
	{
		if (netimp == null)
		{
			netimp = new NetworkImp(network_id, network_name, this);
		}
		return netimp;
	}

	public synchronized int getServiceCount()
	{
		return service_cnt;
	}

	/**
	 * Both NVOD getters hand out the live lists themselves.
	 */
	public synchronized ArrayList<RawSrv> getNvodRefsRaw()
	{
		return nref;
	}

	public synchronized ArrayList<RawSrv> getNvodTShiftedRaw()
	{
		return tsrv;
	}

	public synchronized int getTransportStreamCount()
	{
		if (rawts == null)
			return 0;
		return rawts.length;
	}

	/**
	 * Scans for the first entry whose ts_id equals tsid and caches its wrapper on the entry; when
	 * nothing matches, the loop ends with i equal to the length and null is returned.
	 */
	public synchronized TransportStreamImp getTransportStream(int onid, int tsid)
	{
		if (rawts == null)
			return null;

		int i = 0;
		for (i = 0; i < rawts.length; i++)
		{
			if (rawts[i].ts_id != tsid)
				continue;

			if (rawts[i].tsimp == null)
			{
				rawts[i].tsimp = new TransportStreamImp(index, network_id, rawts[i], this);
			}
			break;
		}

		if (i == rawts.length)
			return null;
		return rawts[i].tsimp;
	}

	/**
	 * Null when no streams are known; otherwise one wrapper per entry in array order, creating
	 * missing ones.
	 */
	public synchronized TransportStreamImp[] listTransportStreams()
	{
		if (rawts == null)
			return null;

		TransportStreamImp[] tsimps =   new TransportStreamImp[rawts.length];
		for (int i = 0; i < tsimps.length; i++)
		{
			if (rawts[i].tsimp == null)
			{
				rawts[i].tsimp = new TransportStreamImp(index, network_id, rawts[i], this);
			}
			tsimps[i] = rawts[i].tsimp;
		}

		return tsimps;
	}

	/**
	 * Searches only the services of the given stream; null when it has none or the id is absent.
	 */
	public synchronized ServiceImp getService(TransportStreamImp ts, int service_id)
	{
		RawTS raw = ts.raw;

		if (raw.rawsrv == null)
			return null;

		RawSrv[] rawsrv = raw.rawsrv;
		int i = 0;
		for (i = 0; i < rawsrv.length;i++)
		{
			if (rawsrv[i].service_id != service_id)
				continue;

			if (rawsrv[i].srvimp == null)
			{
				rawsrv[i].srvimp = new ServiceImp(ts, rawsrv[i], this);
			}
			break;
		}

		if (i == rawsrv.length)
			return null;
		return rawsrv[i].srvimp;
	}

	public synchronized ServiceImp getService(DvbLocator locator)
	{
		if (locator == null) {
			return null;
		}
		
		int onid = locator.getOriginalNetworkId();
		int tsid = locator.getTransportStreamId();
		int serviceid = locator.getServiceId();
		
		// All three ids must be present, -1 standing for a missing one; otherwise no lookup is
		// tried.
		if (onid != -1 && tsid != -1 && serviceid != -1) {
			TransportStreamImp ts = getTransportStream(onid, tsid);
			if (ts == null) return null;		
			return getService(ts, serviceid);
		} else {
			return null;
		}
	}
	
	/**
	 * Fills an array sized by service_cnt in stream order, then service order. Stream wrappers are
	 * created first because each ServiceImp takes its parent stream; streams without services are
	 * skipped.
	 */
	public synchronized ServiceImp[] listServices()
	{
		if (service_cnt == 0)
			return null;
		if (this.rawts == null)
			return null;

		ServiceImp[] srvimps = new ServiceImp[service_cnt];
		int cnt = 0;
		for (int i=0;i<rawts.length;i++)
		{
			if (rawts[i].tsimp == null)
			{
				rawts[i].tsimp = new TransportStreamImp(index, network_id, rawts[i], this);
			}
			if (rawts[i].rawsrv == null)
			{
				continue;
			}

			RawSrv[] rs = rawts[i].rawsrv;
			for (int k = 0;k < rs.length;k++)
			{
				if (rs[k].srvimp == null)
				{
					rs[k].srvimp = new ServiceImp(rawts[i].tsimp, rs[k], this);
				}
				srvimps[cnt] = rs[k].srvimp;
				cnt++;

			}
		}
		return srvimps;
	}

	/**
	 * Null, with a log line naming the tuning parameters, when the stream has no services.
	 */
	public synchronized ServiceImp[] listServices(TransportStreamImp ts)
	{
		RawTS raw = ts.raw;

		RawSrv[] rawsrv = raw.rawsrv;
		if (rawsrv == null)
		{
			MWLog.logf("ts(%s) has no service\n", raw.tuneparam);
			return null;
		}

		ServiceImp[] srvs = new ServiceImp[rawsrv.length];
		for (int i = 0; i < rawsrv.length;i++)
		{
			if (rawsrv[i].srvimp == null)
				rawsrv[i].srvimp = new ServiceImp(ts, rawsrv[i], this);
			srvs[i] = rawsrv[i].srvimp;
		}
		return srvs;
	}

	/**
	 * Searches video, then audio, then other streams and returns the first match. component_id is
	 * 0 for streams without a stream_identifier_descriptor, so tag 0 matches the first such
	 * stream.
	 */
	public synchronized ElementaryStreamImp getElementaryStreamByTag(ServiceImp srv,int component_tag)
	{
		RawSrv rs = srv.raw;

		for (int k = 0; k < 3;k++)
		{
			RawES[] es;
			if (k == 0)
				es = rs.vides;
			else if (k == 1)
				es = rs.audes;
			else
				es = rs.othes;

			if (es == null)
				continue;

			for (int i=0;i<es.length;i++)
			{
				if (es[i].component_id != component_tag)
				{
					continue;
				}

				if (es[i].esimp == null)
				{
					es[i].esimp = new ElementaryStreamImp(srv, es[i], this);
				}
				return es[i].esimp;
			}
		}

		return null;
	}

	/**
	 * Same search order as the tag lookup, matching on PID; the first match wins.
	 */
	public synchronized ElementaryStreamImp getElementaryStreamByPid(ServiceImp srv, int pid)
	{
		RawSrv rs = srv.raw;

		for (int k = 0; k < 3;k++)
		{
			RawES[] es;
			if (k == 0)
				es = rs.vides;
			else if (k == 1)
				es = rs.audes;
			else
				es = rs.othes;

			if (es == null)
				continue;

			for (int i=0;i<es.length;i++)
			{
				if (es[i].pid != pid)
				{
					continue;
				}

				if (es[i].esimp == null)
				{
					es[i].esimp = new ElementaryStreamImp(srv, es[i], this);
				}
				return es[i].esimp;
			}
		}

		return null;
	}


	/**
	 * Two passes: count all three groups, then fill in video, audio, other order; with one video
	 * and two audio streams the result has three entries, video first.
	 */
	public synchronized ElementaryStreamImp[] listElementaryStreams(ServiceImp srv)
	{
		int cnt = 0;
		RawSrv rs = srv.raw;

		if (rs.vides != null) cnt += rs.vides.length;
		if (rs.audes != null) cnt += rs.audes.length;
		if (rs.othes != null) cnt += rs.othes.length;

		ElementaryStreamImp[] esimps = new ElementaryStreamImp[cnt];
		cnt = 0;

		for (int k = 0;k < 3;k++)
		{
			RawES[] es;
			if (k == 0)
				es = rs.vides;
			else if (k == 1)
				es = rs.audes;
			else
				es = rs.othes;

			if (es == null)
				continue;

			for (int i=0;i<es.length;i++)
			{
				if (es[i].esimp == null)
				{
					es[i].esimp = new ElementaryStreamImp(srv, es[i], this);
				}
				esimps[cnt] = es[i].esimp;
				cnt++;
			}
		}

		return esimps;
	}


	/**
	 * Matches by TuningParameters.equals and caches the wrapper on the matching entry.
	 */
	public synchronized TransportStreamImp getTransportStreamByTuningParameters(TuningParameters param)
	{
		if (rawts == null || param == null)
			return null;

		for (int i = 0; i < rawts.length; i++)
		{
			if (!param.equals(rawts[i].tuneparam))
				continue;

			if (rawts[i].tsimp == null)
			{
				rawts[i].tsimp = new TransportStreamImp(index, network_id, rawts[i], this);
			}

			return rawts[i].tsimp;
		}

		return null;
	}

	public synchronized TuningParameters getTransportStreamTuningParameters(int onid, int tsid)
	{
		if (rawts == null)
			return null;

		for (int i = 0; i < rawts.length; i++)
		{
			if (rawts[i].ts_id == tsid)
				return rawts[i].tuneparam;
		}

		return null;
	}

	public synchronized TuningParameters getTransportStreamTuningParameters(DvbTransportStream ts)
	{
		// A TransportStreamImp carries its raw record, so no search is needed.
		if (ts instanceof TransportStreamImp)
		{
			TransportStreamImp tsimp = (TransportStreamImp)ts;
			return tsimp.raw.tuneparam;
		}

		return getTransportStreamTuningParameters(ts.getOriginalNetworkId(), ts.getTransportStreamId());
	}


	/**
	 * Parks the current network state and leaves an empty one in its place; bouquets and BatDB are
	 * untouched. A second save before restore overwrites what was parked.
	 */
	public synchronized void save()
	{
		network_id_save = network_id;
		network_name_save = network_name;
		netimp_save = netimp;
		nit_version_save = nit_version;
		rawts_save = rawts;
		service_cnt_save = service_cnt;
		nref_save = nref;
		tsrv_save = tsrv;

		network_id = -1;
		network_name = null;
		netimp = null;
		nit_version = -1;
		rawts = null;
		service_cnt = 0;
		nref = new ArrayList<RawSrv>();
		tsrv = new ArrayList<RawSrv>();

	}

	/**
	 * Puts back what save() parked; without a prior save this leaves the network in the empty
	 * state, with rawts null.
	 */
	public synchronized void restore()
	{
		network_id = network_id_save;
		network_name = network_name_save;
		netimp = netimp_save;
		nit_version = nit_version_save;
		rawts = rawts_save;
		service_cnt = service_cnt_save;
		nref = nref_save;
		tsrv = tsrv_save;

		network_id_save = -1;
		network_name_save = null;
		netimp_save = null;
		nit_version_save = -1;
		rawts_save = null;
		service_cnt_save = 0;
		nref_save = null;
		tsrv_save = null;
	}

	/**
	 * Replaces the stream list with one entry per NIT transport stream whose descriptors yield
	 * tuning parameters; others are dropped. network_id and nit_version always change, while
	 * network_name changes only when a network_name_descriptor is present.
	 */
	public synchronized void collectNIT(NIT nit)
	{
		// Three parallel lists, one index per kept NIT entry.
		ArrayList<TuningParameters> tuneparams = new ArrayList<TuningParameters>();
		ArrayList<Integer> fixtsId = new ArrayList<Integer>();
		ArrayList<Integer> orgnid = new ArrayList<Integer>();

		NIT.NitTs ts = nit.first_ts;
		while (ts != null)
		{
			TuningParameters param = getTuningParameters(ts.first_descriptor);

			if (param != null)
			{
				tuneparams.add(param);
				// ts_id in the upper 16 bits, main tuning parameter in the lower bits
				int fixTsId = (ts.ts_id <<16)| (param.getMainParameter());
				fixtsId.add(fixTsId);
				orgnid.add(ts.orig_network_id);
			}
			ts = ts.next;
		}

		// The whole array is replaced, so service lists from an earlier PAT/PMT pass are
		// discarded, and their count with them.
		rawts = new RawTS[tuneparams.size()];
		service_cnt = 0;
		for (int i = 0; i < tuneparams.size(); i++)
		{
			rawts[i] = new RawTS(fixtsId.get(i),orgnid.get(i), tuneparams.get(i));
		}

		network_id = nit.network_id;
		nit_version = nit.version;

		Descriptor dr = nit.first_descriptor;
		NetworkNameDr nd = null;

		while (dr != null)
		{
			// network_name_descriptor
			if (dr.tag == SI.NETWORK_NAME_DESC)
			{
				nd = (NetworkNameDr) dr.decoded;
				break;
			}
			dr = dr.next;
		}

		if (nd != null)
		{
			network_name = nd.networkName;
		}

	}

	/**
	 * Builds a RawSrv per PAT program that has a PMT and attaches the list to the stream whose
	 * tuning parameters equal tuneparam, appending a new stream if none matches or creating the
	 * array if there is none.
	 */
	public synchronized void collectPAT_PMT(PAT pat, PMT[] pmts, int validcnt, TuningParameters tuneparam)
	{
		// pmts is indexed in step with the valid programs, and validcnt gives the number of slots.
		RawSrv[] srv = new RawSrv[validcnt];

		int i = 0;
		PAT.PatProgram prog = pat.first_program;

		while (prog != null && i < srv.length && i < pmts.length)
		{
			// Program 0, program 0xffff and PID 0x1fff are skipped without advancing i, which
			// keeps pmts[i] aligned with the valid programs.
			if (prog.number == 0 || prog.number == 0xffff || prog.pid == 0x1fff)
			{
				prog = prog.next;
				continue;
			}

			PMT pmt = pmts[i];
			// A valid program without a PMT advances i but leaves a null slot, removed by the
			// compaction below.
			if (pmt == null)
			{
				prog = prog.next;
				i++;
				continue;
			}
			srv[i] = new RawSrv(pmt.program_number, pmt.pcr_pid);
			srv[i].pmt_version = pmt.version;

			srv[i].pmt_pid = prog.pid;
			// Each group is sized by the PMT's counts; an elementary stream beyond its group's
			// count is dropped.
			if (pmt.vidcnt > 0)
				srv[i].vides = new RawES[pmt.vidcnt];
			if (pmt.audcnt > 0)
				srv[i].audes = new RawES[pmt.audcnt];
			if (pmt.othcnt > 0)
				srv[i].othes = new RawES[pmt.othcnt];

			int iv = 0, ia = 0, io = 0;
			PMT.PmtEs es = pmt.first_es;
			while (es != null)
			{
				Descriptor dr;
				int component_id = 0;

				dr = es.first_descriptor;
				while (dr != null)
				{
					// stream_identifier_descriptor
					if (dr.tag != SI.STREAM_IDENTIFIER_DESC)
					{
						dr = dr.next;
						continue;
					}

					StreamIdentifierDr idd = (StreamIdentifierDr) dr.decoded;
					if (idd != null)
						component_id = idd.component_tag;
					break;
				}
				RawES rawes = new RawES(es.pid, es.type, component_id);
				rawes.srv = srv[i];
				// The stream class is taken from the stream type masked with STREAM_CLASS_MASK.
				if ((es.type & Stream.STREAM_CLASS_MASK) == Stream.STREAM_CLASS_VIDEO)
				{
					if (srv[i].vides != null && iv < srv[i].vides.length)
					{
						srv[i].vides[iv] = rawes;
						iv++;
					}
				}
				else if ((es.type & Stream.STREAM_CLASS_MASK) == Stream.STREAM_CLASS_AUDIO)
				{
					if (srv[i].audes != null && ia < srv[i].audes.length)
					{
						srv[i].audes[ia] = rawes;
						ia++;
					}
				}
				else
				{
					if (srv[i].othes != null && io < srv[i].othes.length)
					{
						srv[i].othes[io] = rawes;
						io++;
					}
				}

				es = es.next;
			}

			prog = prog.next;
			i++;

		}

		// Removes null slots while keeping order: with validcnt 4 and pmts[1] null, three services
		// remain.
		int filled = 0;
		for (int k = 0; k < srv.length; k++)
		{
			if (srv[k] != null)
				filled++;
		}
		if (filled != srv.length)
		{
			RawSrv[] compact = new RawSrv[filled];
			int n = 0;
			for (int k = 0; k < srv.length; k++)
			{
				if (srv[k] != null)
					compact[n++] = srv[k];
			}
			srv = compact;
		}

		RawTS ts = null;

		if (rawts != null)
		{
			for (i = 0; i < rawts.length; i++)
			{
				if (rawts[i].tuneparam.equals(tuneparam))
				{
					ts = rawts[i];
					break;
				}
			}
			if (ts == null)
			{
				// The new stream goes into the last slot, where i ends after the copy; its
				// original network id stays 0 until collectSDT fills it.
				RawTS[] tmp = new RawTS[1 + rawts.length];

				for (i = 0; i < rawts.length; i++)
				{
					tmp[i] = rawts[i];
					rawts[i] = null;
				}
				int fixTsId = (pat.ts_id <<16)| (tuneparam.getMainParameter());
				tmp[i] = new RawTS(fixTsId,0, tuneparam);
				rawts = tmp;
				ts = rawts[i];
			}

			// Keeps the total right when a list is replaced: a total of 10 with 4 here, replaced
			// by 5, ends at 10 - 4 + 5 = 11.
			if (ts.rawsrv != null)
				service_cnt -= ts.rawsrv.length;
			ts.rawsrv = srv;
		}
		else
		{
			rawts = new RawTS[1];
			int fixTsId = (pat.ts_id <<16)| (tuneparam.getMainParameter());
			rawts[0] = new RawTS(fixTsId,0, tuneparam);
			rawts[0].rawsrv = srv;
			ts = rawts[0];
		}

		// Each service points back to the stream that holds it.
		for (i = 0; i < srv.length; i++)
		{
			srv[i].ts = ts;
		}

		service_cnt += srv.length;

	}

	/**
	 * Merges an SDT into the services of the stream whose tuning parameters match. rawts must be
	 * non-null. Services absent from the PAT are appended only when their refdr is set, and each
	 * SDT service is marked insdt and collected into the NVOD lists by type.
	 */
	public synchronized void collectSDT(SDT sdt, TuningParameters tuneparam)
	{
		int i;

		for (i = 0; i < rawts.length; i++)
		{
			if (rawts[i].tuneparam.equals(tuneparam))
				break;
		}

		if (i == rawts.length)
		{
			MWLog.logf("ts_id(0x%04x) from sdt cannot found in ts array!\n", sdt.ts_id);
			return;
		}

		// 0 is the value collectPAT_PMT gives to streams it adds, so the SDT fills it in; a
		// non-zero id is kept.
		if (rawts[i].onid == 0)
		{
			rawts[i].onid = sdt.orig_network_id;
		}

		RawSrv[] rawsrv = rawts[i].rawsrv;
		int tsi = i;
		SDT.SdtSrv s = sdt.first_service;
		while (s != null)
		{
			for (i = 0; i < rawsrv.length; i++)
			{
				if (rawsrv[i].service_id == s.service_id)
					break;
			}

			if (i == rawsrv.length)
			{
				if (s.refdr == null)
				{ // invalid srv !
					s = s.next;
					continue;
				}

				// The array grows by one and the new service takes the last slot, since i equals
				// the old length.
				RawSrv[] tmp = new RawSrv[rawsrv.length + 1];
				System.arraycopy(rawsrv, 0, tmp, 0, rawsrv.length);

				rawts[tsi].rawsrv = tmp;
				rawsrv = tmp;

				rawsrv[i] = new RawSrv(s.service_id, 0x1fff); // pid invalid
				rawsrv[i].ts = rawts[tsi];
				service_cnt++;
			}

			rawsrv[i].insdt = true;
			rawsrv[i].free_ca = s.free_ca;
			rawsrv[i].privdrs = s.privdrs;

			if (s.srvdr != null)
			{
				rawsrv[i].provider = s.srvdr.provider_name;
				rawsrv[i].name = s.srvdr.service_name;
				rawsrv[i].srv_type = s.srvdr.service_type;
			}

			// Reference services need refdr and time-shifted ones need tsdr, which supplies the
			// referenced service id.
			if (rawsrv[i].srv_type == SIServiceType.SERVICE_TYPE_NVOD_REFERENCE && s.refdr != null)
			{
				nref.add(rawsrv[i]);
			}

			if (rawsrv[i].srv_type == SIServiceType.SERVICE_TYPE_NVOD_TIME_SHIFTED && s.tsdr != null)
			{
				rawsrv[i].ref_service_id = s.tsdr.ref_service_id;
				tsrv.add(rawsrv[i]);
			}

			s = s.next;
		}

	}

	/**
	 * Links each time-shifted service to the reference service whose service_id equals its
	 * ref_service_id: a reference 0x100 with two time-shifted services naming 0x100 gets both in
	 * tshifted, and both point back through ref.
	 */
	public synchronized void collectNVOD()
	{
		if (tsrv.size() == 0 || nref.size() == 0)
			return;

		for (int k = 0; k < nref.size(); k++)
		{
			RawSrv rs = nref.get(k);

			if(rs.tshifted == null)
				rs.tshifted = new ArrayList<RawSrv>();

			for (int j=0; j < tsrv.size(); j++)
			{
				RawSrv trs = tsrv.get(j);
				if (rs.service_id == trs.ref_service_id)
				{
					trs.ref = rs;
					rs.tshifted.add(trs);
				}
			}
		}
	}

	public BouquetImp getBouquet(int bouquet_id)
	{
		// Bouquets are cached by id until clear() empties the map; a cached one answers only while
		// its store is still the current one for its id.
		BouquetImp bimp = bouquetmaps.get(bouquet_id);
		BatDB.BatStore store = batdb.getBouquetById(bouquet_id);
		// A miss or a stale entry falls through and is replaced by a wrapper for the current
		// store.
		if (bimp != null && bimp.store == store)
			return bimp;



		if (store == null)
			return null;

		bimp = new BouquetImp(this, store);
		bouquetmaps.put(bouquet_id, bimp);

		return bimp;
	}

	/**
	 * Null when BatDB reports no ids; otherwise one getBouquet result per id in the order given.
	 */
	public BouquetImp[] listBouquets()
	{
		int[] ids = batdb.getBouquetIds();
		if (ids == null)
			return null;

		BouquetImp[] imps = new BouquetImp[ids.length];
		for (int i =0; i < imps.length;i++)
		{
			imps[i] = getBouquet(ids[i]);
		}

		return imps;
	}

	/**
	 * Asks BatDB for the bouquet asynchronously and returns its request. The callback posts
	 * DATA_UNAVAILABLE when no store arrives, otherwise caches a new wrapper under the store id
	 * and posts it as the success result.
	 */
	public RequestImp retrieveBouquets(Object appData,SIRetrieveListener listener,
		int bouquet_id, short[] ds)
	{
		return batdb.retrieveBouquet(appData,
			new BouquetListener(appData,listener)
		{
				public void onBouquet(BatDB.BatStore store, Object appData, SIRetrieveListener listener, SIRequest request)
				{
				  if (store == null)
				  {
				    listener.postEvent(new SIFailureRetrieveEvent(appData, request, new SIRequestFailureType(SIRequestFailureType.DATA_UNAVAILABLE)));
				    return;
				  }
					BouquetImp bimp = new BouquetImp(IdtvDatabase.this, store);
					bouquetmaps.put(store.id, bimp);
					listener.postEvent(new SISuccessRetrieveEvent(appData, request, new SICommonInformation[]{bimp}));
				}
		}, bouquet_id);
	}

	/**
	 * Used during recover; sorts recovered services by type alone, whereas collectSDT also
	 * requires the matching descriptors.
	 */
	private void gatherNVOD(RawTS ts)
	{
		if (ts.rawsrv == null)
			return;

		for (int i=0;i < ts.rawsrv.length;i++)
		{
			if (ts.rawsrv[i].srv_type == SIServiceType.SERVICE_TYPE_NVOD_REFERENCE)
			{
				nref.add(ts.rawsrv[i]);
			}
			if (ts.rawsrv[i].srv_type == SIServiceType.SERVICE_TYPE_NVOD_TIME_SHIFTED)
			{
				tsrv.add(ts.rawsrv[i]);
			}
		}
	}

	/**
	 * Only DVB-C is handled, so under any other demodulator type this returns null and collectNIT
	 * keeps no stream. The first cable_delivery_system_descriptor with decoded content wins;
	 * freqMHz is multiplied by 1000, e.g. 474 gives 474000.
	 */
	private TuningParameters getTuningParameters(Descriptor desc)
	{
		TuningParameters param = null;
		CableDelivSysDr cable;

		Tuner tuner = TunerManager.getInstance().getByIndex(index);
		int dmdtype = tuner.getCurrentDmdType();

		boolean found = false;
		while (desc != null && (!found))
		{
			switch (dmdtype)
			{
				// cable
				case Tuner.DMD_TYPE_DVBC:
				{
					// cable_delivery_system_descriptor
					if (desc.tag != SI.CABLE_DELIVSYS_DESC)
						break;

					cable = (CableDelivSysDr) desc.decoded;
					if (cable != null)
					{
						param = new DvbcTuningParameters(
						cable.freqMHz * 1000,
						cable.qamApp,
						cable.symKHz);
						found = true;
					}
					break;
				}
			}
			desc = desc.next;
		}

		return param;
	}

	/**
	 * A demodulator type change discards all data, including bouquets, and reloads whatever is
	 * stored.
	 */
	private TunerDmdTypeListener dmdtypeListener = new TunerDmdTypeListener()
	{
		public void OnDmdTypeChanged(Tuner tuner, int type)
		{
			IdtvDatabase.this.clear();
			IdtvDatabase.this.tryRecoverFromNVM();
		}
	};

}
