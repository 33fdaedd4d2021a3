package org.ixnelix.broadcast.dvb.tuning;

/**
 * Frequency (kHz), modulation (DVB cable modulation code) and symbol rate of one DVB-C channel.
 */
public class DvbcTuningParameters implements TuningParameters {

  int frequency;
  int modulation;
  int symbolRate;

  public DvbcTuningParameters(int frequency, int modulation, int symbolRate) {
    this.frequency = frequency;
    this.modulation = modulation;
    this.symbolRate = symbolRate;
  }

  /**
   * Cable delivery.
   */
  public int getDeliverySystemType() {
    return 1;
  }

  /**
   * The frequency in MHz, as DtmbTuningParameters gives it, so it fits in 16 bits.
   */
  public int getMainParameter() {
    return frequency / 1000;
  }

  public int getFrequency() {
    return frequency;
  }

  public int getModulation() {
    return modulation;
  }

  public int getSymbolRate() {
    return symbolRate;
  }

  public String toString() {
    return new StringBuilder("DVBC").append("(").append(frequency).append(",")
        .append(modulation).append(",").append(symbolRate).append(")").toString();
  }

  /**
   * Equal when frequency, modulation and symbol rate all match.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof DvbcTuningParameters))
      return false;
    DvbcTuningParameters o = (DvbcTuningParameters) obj;
    return frequency == o.frequency && modulation == o.modulation && symbolRate == o.symbolRate;
  }

  public int hashCode() {
    return (frequency * 31 + modulation) * 31 + symbolRate;
  }
}
