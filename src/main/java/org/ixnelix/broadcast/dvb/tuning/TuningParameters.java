/*
 * Common view of tuning parameters: a delivery system type code plus one main value.
 */
package org.ixnelix.broadcast.dvb.tuning;

public interface TuningParameters {

  public int getDeliverySystemType();

  public int getMainParameter();
}
