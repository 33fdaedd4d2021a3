/*
 * Holds a DTMB frequency and bandwidth as a TuningParameters value, and reports the DTMB delivery
 * system type and a main parameter derived from the frequency.
 */
package org.ixnelix.broadcast.dvb.tuning;

public class DtmbTuningParameters implements TuningParameters {

  public static final int DVB_T_BANDWIDTH_6M = 1;
  public static final int DVB_T_BANDWIDTH_7M = 2;
  public static final int DVB_T_BANDWIDTH_8M = 3;

  int frequency;
  int bandwidth;

  public int getDeliverySystemType() {
    return DvbDeliverySystemType.DTMB_DELIVERY_SYSTEM;
  }

  public int getMainParameter() {
    // Integer division truncates, so frequencies of 474000 and 474999 both give 474.
    return frequency / 1000 ;
  }

  public DtmbTuningParameters(int frequency, int bandwidth) {
    this.frequency = frequency;
    this.bandwidth = bandwidth;
  }

  public int getFrequency() {
    return frequency;
  }

  public int getBandwidth() {
    return bandwidth;
  }

  public void setFrequency(int frequency) {
    this.frequency = frequency;
  }

  public void setBandwidth(int bandwidth) {
    this.bandwidth = bandwidth;
  }

  public String toString() {
    return new StringBuilder("DTMB").append("(").append(frequency).append(",")
        .append(bandwidth).append(")").toString();
  }

  /**
   * Two instances are equal only when both frequency and bandwidth match; the setters can change
   * equality and the hash after an instance is placed in a hash-based collection.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof DtmbTuningParameters))
      return false;
    DtmbTuningParameters o = (DtmbTuningParameters) obj;
    if (frequency == o.getFrequency() && bandwidth == o.getBandwidth())
      return true;
    return false;
  }

  public int hashCode() {
    return frequency * 31 + bandwidth;
  }
}
