package example;

import device.TsWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Writes the example's sample broadcast, examples/streams/474.ts: transport stream 2 of network 1
 * with a free TV service, 0x65 "Sample One" (PAT, PMT on PID 0x50 with video 0x101, audio 0x102 and
 * PCR 0x100, SDT), its present and following events (EIT) around the time of the run, a scrambled
 * one, 0x66 "Sample Pay" (PMT on PID 0x51 with a CA descriptor of system 0x4a02), and a TDT.
 * Run: java -cp target/test-classes:target/classes example.SampleBroadcast examples/streams
 */
public class SampleBroadcast {
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "examples/streams");
		dir.mkdirs();
		ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
		long now = t.toEpochSecond();
		new TsWriter().add(0, TsWriter.section(0, 2, 0, 0, 0, b(0, 0x65, 0xe0, 0x50, 0, 0x66, 0xe0, 0x51)))
				.add(0x50, TsWriter.section(2, 0x65, 0, 0, 0, b(0xe1, 0x00, 0xf0, 0, 2, 0xe1, 0x01, 0xf0, 0, 3, 0xe1, 0x02, 0xf0, 0)))
				.add(0x51, TsWriter.section(2, 0x66, 0, 0, 0, b(0xe1, 0x10, 0xf0, 6, 9, 4, 0x4a, 0x02, 0xe0, 0x60,
						2, 0xe1, 0x11, 0xf0, 0, 3, 0xe1, 0x12, 0xf0, 0)))
				.add(0x11, TsWriter.section(0x42, 2, 0, 0, 0, cat(b(0, 1, 0xff, 0, 0x65, 0xfd, 0x80, 24),
						b(0x48, 22, 1, 9), "Sample TV".getBytes(), b(10), "Sample One".getBytes(),
						b(0, 0x66, 0xfc, 0x90, 24, 0x48, 22, 1, 9), "Sample TV".getBytes(), b(10), "Sample Pay".getBytes())))
				.add(0x12, TsWriter.section(0x4e, 0x65, 0, 0, 1, cat(b(0, 2, 0, 1, 1, 0x4e),
						event(1, now - 600, 3600, 4, "News", "Today's news"))))
				.add(0x12, TsWriter.section(0x4e, 0x65, 0, 1, 1, cat(b(0, 2, 0, 1, 1, 0x4e),
						event(2, now + 3000, 1800, 1, "Film", "A late film"))))
				.add(0x14, TsWriter.shortSection(0x70, cat(mjd(now), b(bcd(t.getHour()), bcd(t.getMinute()), bcd(t.getSecond())))))
				.write(dir, 474);
	}

	/** An EIT event with a short event descriptor. */
	static byte[] event(int id, long start, int duration, int running, String name, String text) {
		int s = (int) Math.floorMod(start, 86400L);
		byte[] d = cat(b(0x4d, 5 + name.length() + text.length()), "eng".getBytes(), b(name.length()), name.getBytes(),
				b(text.length()), text.getBytes());
		return cat(b(0, id), mjd(start), b(bcd(s / 3600), bcd(s / 60 % 60), bcd(s % 60), bcd(duration / 3600),
				bcd(duration / 60 % 60), bcd(duration % 60), running << 5, d.length), d);
	}

	static byte[] mjd(long seconds) {
		int mjd = (int) (Math.floorDiv(seconds, 86400L) + 40587);
		return b(mjd >> 8, mjd);
	}

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.writeBytes(p);
		return o.toByteArray();
	}

	static int bcd(int v) {
		return (v / 10) << 4 | v % 10;
	}
}
