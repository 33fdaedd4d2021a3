/*
 * Checks that a factory-made descrambler reaches the device shadow with its tuner, PID and channel
 * type, and that setCW stores its first array as the odd control word and its second as the even
 * one. Tuner 1 yields null, since the box has only tuner 0.
 */
package com.galnovan.idtv.des;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import device.ShadowTxPortingDescrambler;
import device.ShadowTxPortingDescrambler.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DescramblerFactoryTest {
	@Test
	public void allocatesADescramblerOfTheBoxAndLoadsItsControlWords() {
		Descrambler des = new DescramblerFactory().allocDescrambler(0, 0x101, Descrambler.CHANNEL_TYPE_VIDEO);
		des.setCW(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 });

		Channel c = ShadowTxPortingDescrambler.channels.get(des.getId());
		assertEquals(0, c.tunerId);
		assertEquals(0x101, c.pid);
		assertEquals(Descrambler.CHANNEL_TYPE_VIDEO, c.channelType);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, c.odd);
		assertArrayEquals(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }, c.even);
		// a tuner the box does not have
		assertNull(new DescramblerFactory().allocDescrambler(1, 0x101, Descrambler.CHANNEL_TYPE_VIDEO));
	}
}
