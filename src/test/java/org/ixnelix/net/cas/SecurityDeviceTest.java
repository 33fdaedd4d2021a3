package org.ixnelix.net.cas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import device.ShadowDetachableSecurityDevice;
import device.ShadowTXDescramblerContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ixnelix.net.cas.controller.CADriverException;
import org.ixnelix.net.cas.controller.CWKey;
import org.ixnelix.net.cas.controller.ChipController;
import org.ixnelix.net.cas.controller.Key;
import org.ixnelix.net.cas.controller.TXDescramblerContext;
import org.ixnelix.net.cas.detachable.CardParameter;
import org.ixnelix.net.cas.detachable.DetachableSecurityDevice;
import org.ixnelix.net.cas.module.CASModuleManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The smart card reader and the security chip of the box. */
@RunWith(RobolectricTestRunner.class)
public class SecurityDeviceTest {
	@Test
	public void smartCardExchangesDataAndItsListenerHearsRemovalAndInsertion() throws Exception {
		DetachableSecurityDevice card = new DetachableSecurityDevice();
		BlockingQueue<Boolean> inserted = new LinkedBlockingQueue<Boolean>();
		// The status listener gets false when the card goes out and true when it comes back; the
		// queue lets the test wait up to 5 s for each.
		card.registerSMCStausChangeListener(inserted::add);
		card.open();
		card.registerListener(data -> { });
		byte[] atr = new byte[33];
		assertEquals(2, card.resetCard(atr));
		assertEquals(0x3b, atr[0]);
		CardParameter p = new CardParameter();
		p.f = 372;
		p.xmit_repeat_dis = 1;
		card.setCardParameter(p);
		assertEquals(372, card.getCardParameter().f);
		assertEquals(1, card.getCardParameter().xmit_repeat_dis);
		byte[] select = { 0x00, (byte) 0xa4, 0x04, 0x00, 0x02 };
		card.sendData(select);
		// The shadow keeps each buffer sent, so its first entry must equal the command.
		assertArrayEquals(select, ShadowDetachableSecurityDevice.sent.get(0));

		Thread.sleep(300); // the first poll only notes the card that is in
		// While txporting.card is "out" the reader reports the card removed and sending fails with
		// CADriverException; the finally clears it even when an assertion fails.
		System.setProperty("txporting.card", "out");
		try {
			assertEquals(false, inserted.poll(5, TimeUnit.SECONDS));
			assertThrows(CADriverException.class, () -> card.sendData(select));
		} finally {
			System.clearProperty("txporting.card");
		}
		// Once the property is cleared, the next poll reports the card inserted again.
		assertEquals(true, inserted.poll(5, TimeUnit.SECONDS));
		card.close();
		assertFalse(ShadowDetachableSecurityDevice.open);
	}

	@Test
	public void chipGivesItsPublicId() throws Exception {
		// The property's 16 hex digits are read as the 8 id bytes 01 to 08.
		System.setProperty("txporting.chipid", "0102030405060708");
		ChipController chip = CASModuleManager.getInstance().getChipControllers()[0];
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, chip.getPublicId());
		System.clearProperty("txporting.chipid");
	}

	@Test
	public void descramblerLoadsEachKeyForItsParityAndNeedsItsDescramblers() throws Exception {
		// One descrambler, for PID 0x101; requestDesResource comes before any loadCW.
		TXDescramblerContext des = new TXDescramblerContext(new int[] { 0x101 });
		des.requestDesResource();
		byte[] even = { 1 }, odd = { 2 }, level = { 3 };
		des.loadCW(0, new CWKey(even, false, CWKey.PARITY_EVEN), null, 0);
		des.loadCW(0, new CWKey(odd, false, CWKey.PARITY_ODD), null, 0);
		// Both clear keys land in a single Keys record of the shadow, the even one in its even
		// slot and the odd one in its odd slot.
		ShadowTXDescramblerContext.Keys keys = ShadowTXDescramblerContext.loaded.values().iterator().next();
		assertArrayEquals(even, keys.even);
		assertArrayEquals(odd, keys.odd);
		// an encrypted key with one of its two level keys
		des.loadCW(0, new CWKey(even, true, CWKey.PARITY_ODD), new Key[] { null, new Key(level, false) }, 1);
		// The encrypted odd key replaces the odd slot, the level key at index 1 goes to dpEven,
		// and dpOdd stays empty.
		assertArrayEquals(even, keys.odd);
		assertArrayEquals(level, keys.dpEven);
		assertNull(keys.dpOdd);

		// A context with no PIDs has no descrambler, so loading a key throws CADriverException.
		TXDescramblerContext none = new TXDescramblerContext(new int[0]);
		none.requestDesResource();
		assertThrows(CADriverException.class, () -> none.loadCW(0, new CWKey(odd, false, CWKey.PARITY_ODD), null, 0));
	}
}
