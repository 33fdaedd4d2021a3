/*
 * Checks that HardwareInfo.getProperty returns the value of a known key from its system property
 * and throws IllegalArgumentException for a key it does not know.
 */
package com.galnovan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareInfoTest {
	@Test
	public void answersAKeyFromTheBoxAndRefusesOthers() {
		System.setProperty("txplatform.device_serial_number", "SN-42");
		assertEquals("SN-42", HardwareInfo.getProperty(HardwareInfo.DEVICE_SERIAL_NUMBER));
		assertThrows(IllegalArgumentException.class, () -> HardwareInfo.getProperty("cpu_speed"));
	}
}
