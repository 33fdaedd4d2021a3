package device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the device stand-in (the box's tuner front end and demux behind the txporting library):
 * the broadcast is a folder (system property txporting.streams) holding one MPEG-2 transport
 * stream file of 188-byte packets per channel, named by the frequency in MHz, e.g. 474.ts.
 * Sections are reassembled from the TS packets of one PID (payload_unit_start_indicator and
 * pointer_field).
 */
public class Broadcast {
	static final int PACKET = 188;

	/** The stream file of a frequency in MHz; it may not exist. */
	public static File streamFile(int freqMHz) {
		return new File(System.getProperty("txporting.streams", "streams"), freqMHz + ".ts");
	}

	/** Every complete section on pid, in stream order, each section_length+3 bytes. */
	public static List<byte[]> sections(File file, int pid) {
		List<byte[]> out = new ArrayList<byte[]>();
		byte[] ts;
		try {
			ts = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return out;
		}
		byte[] buf = new byte[4096 + 3];
		int len = -1; // bytes gathered of the current section, -1 while none is open
		for (int p = 0; p + PACKET <= ts.length; p += PACKET) {
			if ((ts[p] & 0xff) != 0x47 || (((ts[p + 1] & 0x1f) << 8) | (ts[p + 2] & 0xff)) != pid)
				continue;
			boolean start = (ts[p + 1] & 0x40) != 0;
			int afc = (ts[p + 3] >> 4) & 3;
			int i = p + 4;
			if (afc == 2)
				continue;
			if (afc == 3)
				i += 1 + (ts[i] & 0xff);
			int end = p + PACKET;
			if (start) {
				int pointer = ts[i++] & 0xff;
				if (len >= 0)
					len = gather(buf, len, ts, i, i + pointer, out);
				i += pointer;
				len = 0;
			}
			if (len >= 0)
				len = gather(buf, len, ts, i, end, out);
		}
		return out;
	}

	/** Appends ts[from..to) to the open section, emitting each section it completes; 0xFF stuffing ends a packet. */
	private static int gather(byte[] buf, int len, byte[] ts, int from, int to, List<byte[]> out) {
		for (int i = from; i < to; i++) {
			if (len == 0 && (ts[i] & 0xff) == 0xff)
				return -1;
			if (len >= buf.length)
				return -1;
			buf[len++] = ts[i];
			if (len >= 3) {
				int total = (((buf[1] & 0x0f) << 8) | (buf[2] & 0xff)) + 3;
				if (len == total) {
					byte[] s = new byte[total];
					System.arraycopy(buf, 0, s, 0, total);
					out.add(s);
					len = 0;
				}
			}
		}
		return len;
	}

	/** MPEG-2 CRC-32 (polynomial 0x04C11DB7, no reflection, initial value 0xFFFFFFFF). */
	public static int crc32(byte[] b, int off, int len) {
		int crc = 0xffffffff;
		for (int i = off; i < off + len; i++) {
			crc ^= (b[i] & 0xff) << 24;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc;
	}

	/** True when the section's last four bytes are its CRC-32. */
	public static boolean crcOk(byte[] section) {
		return section.length >= 4 && crc32(section, 0, section.length) == 0;
	}

	/** True when (section[i] & mask[i]) == (match[i] & mask[i]) for every byte of the filter. */
	public static boolean matches(byte[] section, byte[] match, byte[] mask) {
		for (int i = 0; i < mask.length && i < match.length; i++) {
			if (mask[i] == 0)
				continue;
			if (i >= section.length || (section[i] & mask[i]) != (match[i] & mask[i]))
				return false;
		}
		return true;
	}
}
