package device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: writes a broadcast file for the device stand-in, sections packed into 188-byte TS
 * packets, one section starting in each packet.
 */
public class TsWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private final int[] counters = new int[0x2000];

	/** A long-form section (syntax indicator set) with its CRC-32. */
	public static byte[] section(int tableId, int ext, int version, int secNo, int lastSecNo, byte[] body) {
		int len = 5 + body.length + 4;
		byte[] s = new byte[3 + len];
		s[0] = (byte) tableId;
		s[1] = (byte) (0xb0 | (len >> 8));
		s[2] = (byte) len;
		s[3] = (byte) (ext >> 8);
		s[4] = (byte) ext;
		s[5] = (byte) (0xc1 | (version << 1));
		s[6] = (byte) secNo;
		s[7] = (byte) lastSecNo;
		System.arraycopy(body, 0, s, 8, body.length);
		int crc = Broadcast.crc32(s, 0, s.length - 4);
		for (int i = 0; i < 4; i++)
			s[s.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
		return s;
	}

	/** A short-form section (syntax indicator clear), such as the TDT. */
	public static byte[] shortSection(int tableId, byte[] body) {
		byte[] s = new byte[3 + body.length];
		s[0] = (byte) tableId;
		s[1] = (byte) (0x70 | (body.length >> 8));
		s[2] = (byte) body.length;
		System.arraycopy(body, 0, s, 3, body.length);
		return s;
	}

	/** Packs one section on pid. */
	public TsWriter add(int pid, byte[] section) {
		int pos = 0;
		while (pos < section.length) {
			byte[] p = new byte[188];
			java.util.Arrays.fill(p, (byte) 0xff);
			p[0] = 0x47;
			p[1] = (byte) ((pos == 0 ? 0x40 : 0) | (pid >> 8));
			p[2] = (byte) pid;
			p[3] = (byte) (0x10 | (counters[pid]++ & 0x0f));
			int i = 4;
			if (pos == 0)
				p[i++] = 0;
			int n = Math.min(188 - i, section.length - pos);
			System.arraycopy(section, pos, p, i, n);
			pos += n;
			out.write(p, 0, 188);
		}
		return this;
	}

	/** Writes the packets as the broadcast file of freqMHz in dir. */
	public File write(File dir, int freqMHz) throws IOException {
		File f = new File(dir, freqMHz + ".ts");
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}
}
