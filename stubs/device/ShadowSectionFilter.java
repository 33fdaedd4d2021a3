package device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.davic.mpeg.TransportStream;
import org.davic.mpeg.sections.SectionFilter;
import org.davic.mpeg.sections.SectionFilterGroup;
import org.davic.net.tuning.NetworkInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's section filters behind the txporting native library, as the DAVIC
 * SectionFilter loads them (nativeStartFilter, nativeStopFilter). A start loads a filter on a PID
 * of the stream the filter's group is attached to: the tuner is the group's transport stream's
 * tuner (TransportStream.getTunerMask), else its network interface's tuner, else tuner 0. While
 * loaded, a device thread reads the sections of that tuner's file on the PID, the file repeating
 * like a broadcast carousel with a short pause per pass, and calls the filter's
 * sectionDataCome(data, code) with a fresh byte[]:
 * <ul>
 * <li>mode 3 (simple): the first matching section, code 0 (SECTION_AVAIL); then the filter is done;</li>
 * <li>mode 0 (continuous): every matching section, code 0, until stopped;</li>
 * <li>mode 2 (table): code 2 (SECTION_COMPLETE) once every section 0..last_section_number of the
 * first matching table (table_id, table_id_extension, version) has come, data being those sections
 * back to back in section_number order; then the device releases the filter itself. A section of
 * that table with another version restarts the gathering and is reported with code 4
 * (SECTION_VERSION_CHANGED).</li>
 * </ul>
 * A section is kept when its table_id is the one asked (-1: any), the positive definition matches
 * at the offset ((section[offset+i] &amp; mask[i]) == (def[i] &amp; mask[i]), a mask bit 1 compares
 * the bit), the negative definition, when its mask has a bit set, differs in a masked bit, and, for
 * a section with section_syntax_indicator set, its CRC-32 is right. A time-out (timeOut &gt; 0 ms;
 * -1 and 0 set none) is reported with code 1 (SECTION_TIMEOUT) and null data, then the filter is
 * done: for simple and table filters when nothing was delivered that long after the start, for a
 * continuous filter that long after its last section. A start returns a fresh positive session
 * number, 0 when nothing was loaded (mode 1, PES, a PID out of range, definitions and masks of
 * unequal length, or no such tuner).
 */
@Implements(SectionFilter.class)
public class ShadowSectionFilter {
	static final int SECTION_AVAIL = 0, SECTION_TIMEOUT = 1, SECTION_COMPLETE = 2, SECTION_VERSION_CHANGED = 4;

	static final int MODE_CONTINUE = 0, MODE_TABLE = 2, MODE_SIMPLE = 3;

	static final AtomicInteger lastSession = new AtomicInteger();

	/** The loaded filters by session number. */
	static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();

	@RealObject
	SectionFilter real;

	@Resetter
	public static void reset() {
		for (Session s : sessions.values())
			s.running = false;
		sessions.clear();
	}

	@Implementation
	protected int nativeStartFilter(int pid, int tableId, int offset, long timeOut, byte[] positiveFilterDef,
			byte[] positiveFilterMask, byte[] negativeFilterDef, byte[] negativeFilterMask, int mode) {
		if (mode != MODE_CONTINUE && mode != MODE_TABLE && mode != MODE_SIMPLE)
			return 0;
		if (pid < 0 || pid > 0x1fff || tableId < -1 || tableId > 0xff || offset < 0)
			return 0;
		if (!sameLength(positiveFilterDef, positiveFilterMask) || !sameLength(negativeFilterDef, negativeFilterMask))
			return 0;
		int tuner = tunerOf(real);
		if (tuner < 0 || tuner >= Integer.getInteger("txporting.tuners", 1))
			return 0;
		Session s = new Session();
		s.id = lastSession.incrementAndGet();
		s.filter = real;
		s.tuner = tuner;
		s.pid = pid;
		s.tableId = tableId;
		s.timeOut = timeOut;
		s.mode = mode;
		s.posMatch = place(positiveFilterDef, offset);
		s.posMask = place(positiveFilterMask, offset);
		s.negMatch = place(negativeFilterDef, offset);
		s.negMask = place(negativeFilterMask, offset);
		s.running = true;
		sessions.put(s.id, s);
		Thread t = new Thread(s::run, "section-filter-" + s.id);
		t.setDaemon(true);
		t.start();
		return s.id;
	}

	@Implementation
	protected boolean nativeStopFilter(int sessionNo) {
		Session s = sessions.remove(sessionNo);
		if (s == null)
			return false;
		s.running = false;
		return true;
	}

	/** The tuner of the filter's group: its transport stream's, else its network interface's, else 0. */
	static int tunerOf(SectionFilter filter) {
		SectionFilterGroup group = ReflectionHelpers.getField(filter, "group");
		if (group == null)
			return 0;
		TransportStream ts = group.getSource();
		if (ts != null)
			return ts.getTunerMask();
		try {
			NetworkInterface ni = ReflectionHelpers.getField(group, "netInterface");
			if (ni != null)
				return ni.getTunerIndex();
		} catch (RuntimeException e) {
			// no network interface kept by the group
		}
		return 0;
	}

	private static boolean sameLength(byte[] def, byte[] mask) {
		return def == null ? mask == null : mask != null && def.length == mask.length;
	}

	/** The bytes at offset in an array of section positions, null when none. */
	private static byte[] place(byte[] b, int offset) {
		if (b == null)
			return null;
		byte[] out = new byte[offset + b.length];
		System.arraycopy(b, 0, out, offset, b.length);
		return out;
	}

	/** One loaded filter and its device thread. */
	static class Session {
		int id;

		SectionFilter filter;

		int tuner;

		int pid;

		int tableId;

		long timeOut;

		int mode;

		byte[] posMatch, posMask, negMatch, negMask;

		volatile boolean running;

		/** Table mode: table_id, table_id_extension and version being gathered, -1 before the first. */
		int tableTid = -1, tableExt = -1, tableVersion = -1;

		final Map<Integer, byte[]> tableSections = new TreeMap<Integer, byte[]>();

		void run() {
			long last = System.currentTimeMillis();
			while (running) {
				int f = ShadowTxPortingTuner.frequency(tuner);
				if (f != 0) {
					for (byte[] s : Broadcast.sections(Broadcast.streamFile(f), pid)) {
						if (!running)
							return;
						if (timedOut(last)) {
							timeOut();
							return;
						}
						if (!passes(s))
							continue;
						if (mode == MODE_TABLE) {
							if (gather(s))
								return;
						} else {
							deliver(s, SECTION_AVAIL);
							last = System.currentTimeMillis();
							if (mode == MODE_SIMPLE) {
								running = false;
								return;
							}
						}
					}
				}
				if (timedOut(last)) {
					timeOut();
					return;
				}
				long wait = ShadowTxPortingDemux.PASS_PAUSE;
				if (timeOut > 0)
					wait = Math.max(1, Math.min(wait, last + timeOut - System.currentTimeMillis()));
				pause(wait);
			}
		}

		private boolean timedOut(long since) {
			return timeOut > 0 && System.currentTimeMillis() - since >= timeOut;
		}

		private void timeOut() {
			if (!running)
				return;
			running = false;
			call(null, SECTION_TIMEOUT);
		}

		/** Adds a section of the table; true when the table is complete and delivered. */
		private boolean gather(byte[] s) {
			if ((s[1] & 0x80) == 0 || s.length < 12) {
				release();
				call(s.clone(), SECTION_COMPLETE);
				return true;
			}
			int tid = s[0] & 0xff;
			int ext = ((s[3] & 0xff) << 8) | (s[4] & 0xff);
			int version = (s[5] >> 1) & 0x1f;
			if (tableTid < 0) {
				tableTid = tid;
				tableExt = ext;
				tableVersion = version;
			} else if (tid != tableTid || ext != tableExt) {
				return false;
			} else if (version != tableVersion) {
				tableVersion = version;
				tableSections.clear();
				tableSections.put(s[6] & 0xff, s);
				deliver(s, SECTION_VERSION_CHANGED);
				return complete(s);
			}
			tableSections.put(s[6] & 0xff, s);
			return complete(s);
		}

		private boolean complete(byte[] s) {
			if (!running)
				return true;
			int lastNo = s[7] & 0xff;
			for (int i = 0; i <= lastNo; i++)
				if (!tableSections.containsKey(i))
					return false;
			int len = 0;
			List<byte[]> parts = new ArrayList<byte[]>();
			for (int i = 0; i <= lastNo; i++) {
				parts.add(tableSections.get(i));
				len += tableSections.get(i).length;
			}
			byte[] table = new byte[len];
			int p = 0;
			for (byte[] b : parts) {
				System.arraycopy(b, 0, table, p, b.length);
				p += b.length;
			}
			release();
			call(table, SECTION_COMPLETE);
			return true;
		}

		private boolean passes(byte[] s) {
			if (s.length < 3)
				return false;
			if ((s[1] & 0x80) != 0 && !Broadcast.crcOk(s))
				return false;
			if (tableId != -1 && (s[0] & 0xff) != tableId)
				return false;
			if (posMask != null && !Broadcast.matches(s, posMatch, posMask))
				return false;
			if (negMask != null && any(negMask) && Broadcast.matches(s, negMatch, negMask))
				return false;
			return true;
		}

		private static boolean any(byte[] mask) {
			for (byte b : mask)
				if (b != 0)
					return true;
			return false;
		}

		/** A complete table: the device releases the filter itself (Java does not stop it). */
		private void release() {
			running = false;
			sessions.remove(id, this);
		}

		private void deliver(byte[] s, int code) {
			if (running)
				call(s.clone(), code);
		}

		/** Calls the filter back; an exception thrown there is printed, as the VM would report it. */
		private void call(byte[] data, int code) {
			try {
				ReflectionHelpers.callInstanceMethod(filter, "sectionDataCome",
						ClassParameter.from(byte[].class, data), ClassParameter.from(int.class, code));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		private void pause(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}
}
