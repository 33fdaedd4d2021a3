/*
 * Gathers programme guide events from EIT schedule sections on one tuner and serves the upcoming
 * events for a service. A demux listener buffers section events until the batch holds
 * MAX_CACHE_DMX_EVENT of them, then stops the demux and releases a semaphore. The worker thread
 * started by start() waits on that semaphore and parses the batch without duplicates into epgmap.
 * It then clears the buffer, pauses, and restarts the demux. Events are stored per transport
 * stream and per service, keyed by end time. Both the parser and getEventsByLocator drop events
 * that have already ended.
 */
package com.galnovan.idtv.epg;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxEvent;
import com.galnovan.idtv.dmx.DemuxFactory;
import com.galnovan.idtv.dmx.DemuxListener;
import com.galnovan.idtv.si.EIT;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.SI;
import com.galnovan.idtv.si.TransportStreamImp;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Semaphore;

import org.davic.net.dvb.DvbLocator;

/*ToolkitEPG collects EPG data from EIT sections, one instance per tuner index*/
public class ToolkitEPG
{
	static final int MAX_CACHE_DMX_EVENT = 50;
	static ToolkitEPG[] epg;

	/**
	 * Builds the array lazily on first call, with one instance per index from 0 to
	 * IdtvDatabase.getCount() - 1, and returns the same array on every later call.
	 */
	public static ToolkitEPG[] getToolkitEPG()
	{
		if (epg == null)
		{
			int cnt = IdtvDatabase.getCount();
			epg = new ToolkitEPG[cnt];
			for (int i = 0; i < cnt; i++)
				epg[i] = new ToolkitEPG(i);
		}

		return epg;
	}

	int index;
	Demux dmx;
	Tuner tuner;
	ConcurrentSkipListMap<Integer, SingleTsEPG> epgmap = new ConcurrentSkipListMap<Integer, SingleTsEPG>();
	ArrayList<DemuxEvent> elist = new ArrayList<DemuxEvent>();
	Thread workingThread;
	Semaphore sem = new Semaphore(0, true);
	TransportStreamImp[] tsimp;
	boolean stop = false;
	boolean statistics = false;

	private ToolkitEPG(int i)
	{
		this.index = i;
		tuner = TunerManager.getInstance().getByIndex(this.index);
	}

	public synchronized void start()
	{
		// Returns without allocating anything if the database lists no transport streams or a
		// worker is already running.
		tsimp = IdtvDatabase.get(index).listTransportStreams();
		if (tsimp == null || workingThread != null)
			return;
		DemuxFactory factory = new DemuxFactory();
		dmx = factory.allocDemux(this.index, SI.EIT_PID, true, Demux.REPEAT_MODE_REPEATED);

		byte[] match = new byte[16];
		byte[] mask = new byte[16];

		Arrays.fill(match, (byte) 0);
		Arrays.fill(mask, (byte) 0);

		match[0] = SI.EIT_SKED_TABLE_ID;
		// The mask compares only the upper four bits of the first byte, so every table id sharing
		// that nibble with the constant passes the filter.
		mask[0] = (byte) 0xf0;
		dmx.attachFilter(match, mask);

		match[0] = SI.EIT_SKED_OTHER_TABLE_ID;
		mask[0] = (byte) 0xf0;
		dmx.attachFilter(match, mask);

		dmx.registerListener(null, eitListener);
		dmx.control(Demux.ACTION_START);

		stop = false;
		workingThread = new Thread(new Runnable()
		{
			public void run()
			{
				collectEPG();
			}
		});
		workingThread.start();
	}

	public synchronized void stop()
	{
		if (tsimp == null || workingThread == null)
			return;

		// The flag is set before the release so the woken worker sees it and leaves its loop
		// instead of reading the buffer.
		stop = true;
		sem.release();
		try
		{
			// Joining first keeps the worker from calling control on the demux after it is
			// released below.
			workingThread.join();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		dmx.release();
		workingThread = null;
	}

	public void setStatisticsEnabled(boolean en)
	{
		statistics = en;
	}

	/**
	 * Returns null when no stream, no service entry or no remaining event is found; otherwise
	 * returns events in ascending end-time order.
	 */
	public RawEvent[] getEventsByLocator(DvbLocator locator)
	{
		SingleTsEPG tsepg;
		ConcurrentSkipListMap<Calendar, RawEvent> events;

		int tsid = locator.getTransportStreamId();
		int srvid = locator.getServiceId();

		tsepg = epgmap.get(new Integer(tsid));
		if (tsepg == null)
		{
			// Second try with the id shifted right 16 bits, e.g. 0x00120000 becomes 0x0012.
			tsid >>>= 16;
			tsepg = epgmap.get(new Integer(tsid));
			if (tsepg == null)
				return null;
		}

		events = tsepg.timedepg.get(new Integer(srvid));
		if (events == null)
			return null;

		Calendar now = Calendar.getInstance();
		// Keys are end times, so removing leading keys before now drops exactly the events that
		// have already finished.
		while (!events.isEmpty())
		{
			Calendar first = events.firstKey();
			if (first.before(now) == true)
				events.remove(first);
			else
				break;
		}

		Collection<RawEvent> colls = events.values();
		if (colls == null || colls.size() == 0)
			return null;

		return colls.toArray(new RawEvent[0]);
	}

	void collectEPG()
	{
		int hash;
		byte tableid, secno;
		int srvid;
		Calendar cur;
		int[] hashs = new int[MAX_CACHE_DMX_EVENT];
		DemuxEvent e;

		while (true)
		{
			sem.acquireUninterruptibly();
			if (stop == true)
				break;

			// Reset per batch so duplicate detection only spans the current batch.
			Arrays.fill(hashs, -1);

			cur = Calendar.getInstance();
			for (int i = 0; i < MAX_CACHE_DMX_EVENT; i++)
			{
				e = elist.get(i);
				if (e != null)
				{
					byte[] data = e.getData();
					tableid = data[0];
					// Bytes 3 and 4 hold the big-endian service id and byte 6 the section number,
					// as in an EIT section header.
					srvid = ((data[3] & 0xff) << 8)
							| (data[4] & 0xff);
					secno = data[6];
					// For example table id 0x50, section 0x02 and service 0x0101 give 0x50020101;
					// a repeat of that section in the same batch is skipped.
					hash = ((tableid & 0xff) << 24)
							| ((secno & 0xff) << 16) | srvid;

					int j = 0;
					for (j = 0; j < i; j++)
						if (hashs[j] == hash)
							break;

					if (j < i)
					{
						MWLog.log("duplicate epg data, parse next");
						continue;
					}
					// Here j equals i, so each processed event records its hash in its own slot.
					hashs[j] = hash;
					parse(e, cur);
				}
				else
				{
					MWLog.log("epg data cache size is: "
							+ MAX_CACHE_DMX_EVENT + ", i=" + i
							+ ", this should not happen.");
				}
			}

			elist.clear();
			if (statistics == true)
				eventStatistics();
			try
			{
				// Sections are collected again only after this pause and the control(Demux.ACTION_START) below.
				Thread.sleep(2000);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Restarting the demux lets the listener fill the now empty buffer again.
			dmx.control(Demux.ACTION_START);
		}
		return;
	}

	/**
	 * Adds the EIT section's events to epgmap, creating the per-stream and per-service maps on
	 * first use.
	 */
	void parse(DemuxEvent de, Calendar cur)
	{
		EIT eit;

		eit = new EIT();
		eit.inject(de.getData());

		int fixtsid = eit.ts_id;
		TransportStreamImp ts = null;
		// if this table is other ts's epg, try to find the real ts
		if ((eit.table_id & 0xF0) == SI.EIT_SKED_OTHER_TABLE_ID)
		{
			int i;
			for (i = 0; i < tsimp.length; i++)
			{
				int ts_id = tsimp[i].getTransportStreamID();
				// the stored id keeps the transport stream id in its upper
				// 16 bits
				ts_id >>>= 16;
				if (ts_id == eit.ts_id && tsimp[i].contains(eit.service_id))
					break;
			}
			if (i < tsimp.length)
				ts = tsimp[i];
		}
		else
		{
			ts = IdtvDatabase.get(index)
					.getTransportStreamByTuningParameters(
							de.getTuningParameters());
		}
		if (ts != null)
			fixtsid = ts.getTransportStreamID();

		Integer integer = new Integer(fixtsid);
		SingleTsEPG sepg = null;
		if (epgmap.containsKey(integer) == false)
			epgmap.put(integer, new SingleTsEPG(fixtsid));
		sepg = epgmap.get(integer);
		integer = new Integer(eit.service_id);
		ConcurrentSkipListMap<Calendar, RawEvent> events = null;
		if (!sepg.timedepg.containsKey(integer))
			sepg.timedepg.put(integer,
					new ConcurrentSkipListMap<Calendar, RawEvent>());
		events = sepg.timedepg.get(integer);

		for (EIT.EitEvent eite = eit.first_event; eite != null; eite = eite.next)
		{
			// no short event information, why?
			if (eite.short_event == null)
				continue;

			if (eite.end_time.before(cur) == true)
				continue;

			// An event whose end time is already a key is skipped, so the first one stored for
			// that end time is kept.
			if (events.containsKey(eite.end_time) == true)
				continue;

			while (!events.isEmpty())
			{
				Calendar first = events.firstKey();
				if (first.before(cur) == true)
					events.remove(first);
				else
					break;
			}

			RawEvent rawe = new RawEvent(fixtsid, eit.onid, eit.service_id);
			rawe.event_id = eite.event_id;
			rawe.start = eite.start_time;
			rawe.duration = eite.duration;
			rawe.end = eite.end_time;
			rawe.running_status = eite.running_status;
			rawe.free_ca = eite.free_ca;

			rawe.title = eite.short_event.event_name;
			rawe.description = eite.short_event.event_text;
			events.put(rawe.end, rawe);
		}
	}

	/**
	 * Logs event counts per service and per stream, then the totals.
	 */
	void eventStatistics()
	{
		int tscnt = 0;
		int evtcnt = 0;
		Collection<SingleTsEPG> tsepgs = epgmap.values();
		MWLog.log("-------------------epg statistics start------------------------");
		for (Iterator<SingleTsEPG> iter = tsepgs.iterator(); iter.hasNext();)
		{
			SingleTsEPG sepg = iter.next();
			MWLog.logf("=============ts:%08x\n", sepg.ts_id);
			tscnt++;

			for (Iterator<Map.Entry<Integer, ConcurrentSkipListMap<Calendar, RawEvent>>> entryiter = sepg.timedepg
					.entrySet().iterator(); entryiter.hasNext();)
			{
				Map.Entry<Integer, ConcurrentSkipListMap<Calendar, RawEvent>> entry = entryiter
						.next();
				Integer srvid = entry.getKey();
				int ecnt = entry.getValue().size();

				MWLog.logf(
						"        ============service id:%04x, event count:%d\n",
						srvid, ecnt);
				evtcnt += ecnt;
			}
		}
		MWLog.logf("---------------------total ts count:%d, total event count:%d---\n", tscnt, evtcnt);
		MWLog.log("---------------------epg statistics end------------------------");
	}

	DemuxListener eitListener = new DemuxListener()
	{
		public void OnEvent(Object appData, DemuxEvent event)
		{
			if (event.getType() != Demux.EVENT_DATA_READY)
				return;

			// Events arriving once the buffer is full are dropped.
			if (elist.size() == MAX_CACHE_DMX_EVENT)
			{
				MWLog.log("epg data cache already reach to max size, the dmx has been stop, this should not happen.");
				return;
			}

			elist.add(event);
			if (elist.size() == MAX_CACHE_DMX_EVENT)
			{
				// The worker reads elist only after this release, and clears it before issuing
				// control(Demux.ACTION_START) again.
				dmx.control(Demux.ACTION_STOP);
				sem.release();
			}
			return;
		}
	};

	/**
	 * Maps service id to that service's events keyed by end time.
	 */
	public class SingleTsEPG
	{
		public int ts_id;
		ConcurrentSkipListMap<Integer, ConcurrentSkipListMap<Calendar, RawEvent>> timedepg;

		public SingleTsEPG(int ts_id)
		{
			this.ts_id = ts_id;
			timedepg = new ConcurrentSkipListMap<Integer, ConcurrentSkipListMap<Calendar, RawEvent>>();
		}
	};
}
