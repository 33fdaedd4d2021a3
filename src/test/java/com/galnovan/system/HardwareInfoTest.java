package com.galnovan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareInfoTest {
	@Test
	public void answersItsSevenKeysFromTheBoxAndRefusesOthers() {
		System.setProperty("txplatform.device_serial_number", "SN-42");
		assertEquals("SN-42", HardwareInfo.getProperty(HardwareInfo.DEVICE_SERIAL_NUMBER));
		for (String key : new String[] { HardwareInfo.HW_VERSION, HardwareInfo.RAM_SIZE, HardwareInfo.SOC_PROVIDER,
				HardwareInfo.DEVICE_PROVIDER, HardwareInfo.DEVICE_CA_NUMBER, HardwareInfo.TRANSPORT_TYPE })
			assertFalse(HardwareInfo.getProperty(key).isEmpty());
		assertThrows(IllegalArgumentException.class, () -> HardwareInfo.getProperty("cpu_speed"));
	}
}
