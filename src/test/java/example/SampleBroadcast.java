package example;

import device.TsWriter;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Writes the example's sample broadcast, examples/streams/474.ts: a TDT with the time of the run.
 * Run: java -cp target/test-classes:target/classes example.SampleBroadcast examples/streams
 */
public class SampleBroadcast {
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "examples/streams");
		dir.mkdirs();
		ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
		int mjd = (int) (t.toLocalDate().toEpochDay() + 40587);
		new TsWriter().add(0x14, TsWriter.shortSection(0x70, new byte[] { (byte) (mjd >> 8), (byte) mjd,
				bcd(t.getHour()), bcd(t.getMinute()), bcd(t.getSecond()) })).write(dir, 474);
	}

	static byte bcd(int v) {
		return (byte) ((v / 10) << 4 | v % 10);
	}
}
