/*
 * Adds two delivery system type codes to the DAVIC set; DtmbTuningParameters reports the DTMB one.
 */
package org.ixnelix.broadcast.dvb.tuning;

import org.davic.net.tuning.DeliverySystemType;

public interface DvbDeliverySystemType extends DeliverySystemType {

  public static final int ABS_SS_DELIVERY_SYSTEM = 10;

  public static final int DTMB_DELIVERY_SYSTEM = 12;
}
