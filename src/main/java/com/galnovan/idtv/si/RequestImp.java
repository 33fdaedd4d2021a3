/*
 * Wraps another SIRequest and passes cancelRequest straight through to it.
 */
package com.galnovan.idtv.si;

import org.ixnelix.broadcast.dvb.si.SIRequest;

public class RequestImp implements SIRequest {
    SIRequest imp;

    public RequestImp(SIRequest impl) {
        imp = impl;
    }

    public void cancelRequest() {
        imp.cancelRequest();
    }

}
