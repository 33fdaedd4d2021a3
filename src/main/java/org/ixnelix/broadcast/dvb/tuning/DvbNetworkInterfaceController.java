/*
 * Lets a resource client tune the network interface it holds, using TuningParameters, and read
 * that tuner's signal strength and quality. Each call looks up the tuner through the TunerManager
 * singleton, using the interface's tuner index, and the methods are synchronized on the
 * controller.
 */
package org.ixnelix.broadcast.dvb.tuning;

import com.galnovan.idtv.tuner.TunerManager;

import org.davic.net.tuning.NetworkInterfaceController;
import org.davic.net.tuning.NetworkInterfaceException;
import org.davic.net.tuning.NotOwnerException;
import org.davic.resources.ResourceClient;

public class DvbNetworkInterfaceController extends NetworkInterfaceController {

  public DvbNetworkInterfaceController(ResourceClient rc) {
    super(rc);
  }

  public synchronized void tune(TuningParameters tuningParameters)
      throws NetworkInterfaceException {
    // A null netInterface means no interface is held: tuning throws NotOwnerException, while the
    // two signal getters return 0 instead.
    if (netInterface == null) {
      throw new NotOwnerException();
    }

    TunerManager.getInstance()
        .getByIndex(netInterface.getTunerIndex())
        .tune(tuningParameters, 0);
  }

  public synchronized int getSignalIntensity() {
    if (netInterface == null) {
      return 0;
    }

    return TunerManager.getInstance()
        .getByIndex(netInterface.getTunerIndex())
        .getSignalStrength();
  }

  public synchronized int getSignalQuality() {
    if (netInterface == null) {
      return 0;
    }

    return TunerManager.getInstance()
        .getByIndex(netInterface.getTunerIndex())
        .getSignalQuality();
  }
}
