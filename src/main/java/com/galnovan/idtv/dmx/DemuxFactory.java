/*
 * Opens demuxes on a tuner picked by index through the porting-layer demux manager, and in most
 * overloads attaches one section filter built as two 16-byte arrays, match and mask. The
 * constructor caches both managers, so each alloc call is a tuner lookup, an open, then at most
 * one attachFilter on the new demux. The table-id overloads always open with CRC checking on and
 * repeated mode. In the filter arrays, byte 0 is the table id, bytes 3 and 4 the service id and
 * byte 6 the section number. Bytes 1 and 2, the section length in an MPEG-2 section header, are
 * never filtered.
 */
package com.galnovan.idtv.dmx;

import com.galnovan.idtv.PortingManager;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerManager;

import java.util.Arrays;

public class DemuxFactory
{
	private DmxPortManager dmxPortManager = null;
	private TunerManager tunerManager = null;

	public DemuxFactory()
	{
		super();
		dmxPortManager = PortingManager.getDmxManager();
		tunerManager = TunerManager.getInstance();
	}

	/**
	 * Attaches no filter; the caller chooses CRC checking and repeat mode.
	 */
	public Demux allocDemux(int tunerIndex, int pid, boolean crcCheck, int repeateMode)
	{
		Tuner tuner = tunerManager.getByIndex(tunerIndex);
		return dmxPortManager.openDemux(tuner, pid, crcCheck, repeateMode);
	}

	public Demux allocDemux(int tunerIndex, int pid, byte tableId, int serviceId, int sectionNo)
	{
		Tuner tuner = tunerManager.getByIndex(tunerIndex);
		Demux dmx = dmxPortManager.openDemux(tuner, pid, true, Demux.REPEAT_MODE_REPEATED);
		byte[] match = new byte[16];
		byte[] mask = new byte[16];
		Arrays.fill(match, (byte) 0);
		Arrays.fill(mask, (byte) 0x00);

		match[0] = tableId;
		// Big-endian, low 16 bits only: serviceId 0x1234 gives match[3] = 0x12 and match[4] =
		// 0x34.
		match[3] = (byte) ((serviceId >>> 8) & 0xff);
		match[4] = (byte) (serviceId & 0xff);
		// The cast keeps only the low 8 bits of sectionNo.
		match[6] = (byte) sectionNo;

		// Only positions 0, 3, 4 and 6 get a nonzero mask; every other mask byte stays 0.
		mask[0] = (byte) 0xff;
		mask[3] = (byte) 0xff;
		mask[4] = (byte) 0xff;
		mask[6] = (byte) 0xff;

		dmx.attachFilter(match, mask);
		return dmx;
	}

	/**
	 * Same filter as the overload above, but byte 6 is left out, so the mask covers only positions
	 * 0, 3 and 4.
	 */
	public Demux allocDemux(int tunerIndex, int pid, byte tableId, int serviceId)
	{
		Tuner tuner = tunerManager.getByIndex(tunerIndex);
		Demux dmx = dmxPortManager.openDemux(tuner, pid, true, Demux.REPEAT_MODE_REPEATED);

		byte[] match = new byte[16];
		byte[] mask = new byte[16];
		Arrays.fill(match, (byte) 0);
		Arrays.fill(mask, (byte) 0x00);
		match[0] = tableId;
		match[3] = (byte) ((serviceId >>> 8) & 0xff);
		match[4] = (byte) (serviceId & 0xff);

		mask[0] = (byte) 0xff;
		mask[3] = (byte) 0xff;
		mask[4] = (byte) 0xff;

		dmx.attachFilter(match, mask);
		return dmx;
	}

	/**
	 * Filters on the table id alone, so only mask[0] is set.
	 */
	public Demux allocDemux(int tunerIndex, int pid, byte tableId)
	{
		Tuner tuner = tunerManager.getByIndex(tunerIndex);
		Demux dmx = dmxPortManager.openDemux(tuner, pid, true, Demux.REPEAT_MODE_REPEATED);

		byte[] match = new byte[16];
		byte[] mask = new byte[16];
		Arrays.fill(match, (byte) 0);
		Arrays.fill(mask, (byte) 0x00);
		match[0] = tableId;

		mask[0] = (byte) 0xff;

		dmx.attachFilter(match, mask);
		return dmx;
	}

	/**
	 * The varargs are read as alternating match and mask bytes; index ends as the number of bytes
	 * given.
	 */
	public Demux allocDemux(int tunerIndex, int pid, boolean crc, byte... pattens)
	{
		Tuner tuner = tunerManager.getByIndex(tunerIndex);
		Demux dmx = dmxPortManager.openDemux(tuner, pid, crc, Demux.REPEAT_MODE_REPEATED);

		byte[] patten = new byte[32];
		int index = 0;
		for (byte b : pattens)
		{
			patten[index] = b;
			index++;
		}

		byte[] match = new byte[16];
		byte[] mask = new byte[16];
		Arrays.fill(match, (byte) 0);
		Arrays.fill(mask, (byte) 0x00);

		// pairs of (match, mask); after the first byte, skip to position 3
		for (int i = 0, pos = 0; i < index; i += 2)
		{
			// For bytes {0x42, 0xff, 0x00, 0x01, 0x02, 0xff} the pairs land at positions 0, 3 and
			// 4, giving match[0] = 0x42 with mask 0xff, and match[3] = 0x00 with mask 0x01.
			match[pos] = patten[i];
			mask[pos] = patten[i + 1];
			if (pos == 0)
				pos += 3;
			else
				pos++;
		}

		dmx.attachFilter(match, mask);
		return dmx;
	}
}
