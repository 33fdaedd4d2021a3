package device;

import com.galnovan.system.HardwareInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the box's hardware information behind the txplatform native library: each key is
 * answered from the system property txplatform.&lt;key&gt; (e.g. txplatform.hw_version), else a
 * plain default, never null nor empty for the seven keys HardwareInfo knows.
 */
@Implements(HardwareInfo.class)
public class ShadowHardwareInfo {
	@Implementation
	protected static String getHWInfo(String key) {
		return System.getProperty("txplatform." + key, plain(key));
	}

	private static String plain(String key) {
		switch (key) {
		case HardwareInfo.HW_VERSION:
			return "1.0";
		case HardwareInfo.RAM_SIZE:
			return "1024MB";
		case HardwareInfo.SOC_PROVIDER:
			return "generic";
		case HardwareInfo.DEVICE_PROVIDER:
			return "generic";
		case HardwareInfo.DEVICE_SERIAL_NUMBER:
			return "0000000001";
		case HardwareInfo.DEVICE_CA_NUMBER:
			return "0000000001";
		case HardwareInfo.TRANSPORT_TYPE:
			return "DVB-C";
		default:
			return "";
		}
	}
}
