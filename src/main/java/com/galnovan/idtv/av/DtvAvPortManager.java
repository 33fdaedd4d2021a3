/*
 * Opens a DtvAv decoder for a tuner and device type, closes one, and checks validity.
 */
package com.galnovan.idtv.av;

import com.galnovan.idtv.tuner.Tuner;

public interface DtvAvPortManager {

    public DtvAv openAv(Tuner tuner, int deviceType);

    public void close(DtvAv av);

    public boolean isValid(DtvAv av) ;
}
