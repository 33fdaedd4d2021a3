/*
 * Checks that DvbLocator parses and formats the hex form onid.tsid.sid;event.tag&tag/path in both
 * directions, and rejects other strings with InvalidLocatorException.
 */
package org.davic.net.dvb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.davic.net.InvalidLocatorException;
import org.junit.Test;

public class DvbLocatorTest {
	@Test
	public void parsesAndFormatsEachPartBothWays() throws Exception {
		// A tsid of 0x201da is wider than 16 bits and is kept as it is.
		DvbLocator l = new DvbLocator("dvb://1.201da.65;5.a&1f/dir/file");
		assertEquals(1, l.getOriginalNetworkId());
		assertEquals(0x201da, l.getTransportStreamId());
		assertEquals(0x65, l.getServiceId());
		assertEquals(5, l.getEventId());
		assertArrayEquals(new int[] { 0xa, 0x1f }, l.getComponentTags());
		assertEquals("/dir/file", l.getFilePath());

		assertEquals("dvb://1.201da.65;5.a&1f/dir/file",
				new DvbLocator(1, 0x201da, 0x65, 5, new int[] { 0xa, 0x1f }, "/dir/file").toString());
		// A single component tag is written without an ampersand, and parsing it back keeps the
		// event id.
		DvbLocator tagged = new DvbLocator(1, 0x201da, 0x65, 5, 0xa);
		assertEquals("dvb://1.201da.65;5.a", tagged.toString());
		assertEquals(5, new DvbLocator(tagged.toString()).getEventId());
		// a tsid of eight hex digits
		assertEquals(0x8001001a, new DvbLocator(new DvbLocator(1, 0x8001001a).toString()).getTransportStreamId());
	}

	@Test
	public void rejectsWhatIsNotADvbLocator() {
		// A wrong scheme, too few parts, a non-hex part and too many parts are each rejected; fail
		// runs only when no exception is thrown.
		for (String url : new String[] { "http://1.2", "dvb://1", "dvb://1.x", "dvb://1.2.3.4.5" }) {
			try {
				new DvbLocator(url);
				fail(url);
			} catch (InvalidLocatorException e) {
			}
		}
	}
}
