/*
 * Implements a tuner on the txporting native library, passing the device id to every native call.
 * The constructor picks a supported demodulator type, and the synchronized setDmdType and tune
 * keep the Java-side type in step with the native one. getTuningParameters and tune convert
 * between Java parameter objects and the native int form. Status listeners are reached through
 * signalStatusChanged, called by the native side while listening is on; type listeners are called
 * from setDmdType.
 */
package com.galnovan.idtv.tuner;

import com.galnovan.idtv.MWLog;

import java.util.ArrayList;

import org.ixnelix.broadcast.dvb.tuning.DtmbTuningParameters;
import org.ixnelix.broadcast.dvb.tuning.DvbDeliverySystemType;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.ixnelix.broadcast.dvb.tuning.TuningParameters;

public class TxPortingTuner implements Tuner {
	static {
		System.loadLibrary("txporting");
	}
	
	protected int deviceId;
	/**
	 * Stays -1 when the constructor finds no supported type; tune then matches no case and returns
	 * -1.
	 */
	protected int dmdtype = -1;

	ArrayList<TunerStatusListener> listeners = new ArrayList<TunerStatusListener>();
	ArrayList<TunerDmdTypeListener> dmdlistener = new ArrayList<TunerDmdTypeListener>();

	
	public TxPortingTuner(int tunerId, int initalDmdType) {
		this.deviceId = tunerId;
		
		// An unsupported requested type is replaced by the first supported one in the order DVB-C,
		// DVB-T, DVB-S, DTMB; e.g. a DTMB-only device asked for DVB-C ends up with DTMB.
		if( ! tuner_isdmdtype_supported(deviceId,initalDmdType)){
			int[] types = new int[]{Tuner.DMD_TYPE_DVBC, Tuner.DMD_TYPE_DVBT, Tuner.DMD_TYPE_DVBS, Tuner.DMD_TYPE_DTMB};
			int i = 0;
			for (i = 0; i < types.length; i++) {
				if(tuner_isdmdtype_supported(deviceId, types[i]) ){
					tuner_set_dmdtype(tunerId,types[i]);
					dmdtype = types[i];
					break;
				}
			}
			// i reaches the array length only if the loop never hit break, so no type is
			// supported.
			if(i==types.length){
				// none is support;
				MWLog.log("bad tuner implement, dvbc, dvbt, dvbs, dtmb at least one mode is supported.\n");
			}
		}else{
			tuner_set_dmdtype(tunerId, initalDmdType);
			dmdtype = initalDmdType;
		}

	}

	public int getStatus() {
		return tuner_get_status(deviceId);
	}

	public int getSignalStrength() {
		return tuner_get_signal_strength(deviceId);
	}

	public int getSignalQuality() {
		return tuner_get_signal_quality(deviceId);
	}
	
	public double getSignalBitErrorRate(){
		return tuner_get_signal_ber(deviceId);
	}

	public int getDeviceId() {
		return deviceId;
	}

	public int getCurrentDmdType() {
		return dmdtype;
	}
	public synchronized boolean setDmdType(int type) {
		if(! tuner_isdmdtype_supported(deviceId, type))
			return false;
		
		// The Java-side type changes and listeners are told only when the native call returns 0.
		int ret = tuner_set_dmdtype(deviceId, type);
		if( ret == 0 ){
			this.dmdtype = type;
			
			// 监听者在当前线程中同步回调，若OnDmdTypeChanged中有耗时操作，调用方会被阻塞
			notifyDmdTypeChanged();
			
			return true;
		}
		return false;
	}
	public boolean isDmdTypeSupported(int type){
		return tuner_isdmdtype_supported(deviceId, type);
	}
	
	public synchronized TuningParameters getTuningParameters(){
		
		int[] params = new int[4];  // type,freq,srate,modulation
		tuner_get_tune_params(deviceId, params);
		TuningParameters param = null;
		
		// A native type differing from the Java-side one yields null; DVB-T and DVB-S also yield
		// null, as they have no conversion.
		if(this.dmdtype != params[0]){
			MWLog.logf("tuner(%d) dmdtype(%d) not fit params type(%d).\n",deviceId,dmdtype,params[0]);
			return null;
		}
		
		switch(dmdtype){
			case Tuner.DMD_TYPE_DVBT:
				break;
			case Tuner.DMD_TYPE_DVBC:
				// The native frequency is multiplied by 1000 here and divided by 1000 in tune, so
				// native 474000 becomes 474000000; slot 3 goes before slot 2 in this constructor.
				param = new DvbcTuningParameters(params[1]*1000,params[3],params[2]);
				break;
			case Tuner.DMD_TYPE_DVBS:
				break;
			case Tuner.DMD_TYPE_DTMB:
				param = new DtmbTuningParameters(params[1]*1000,params[2]);
				break;					
		}
		return param;
	}	

	/**
	 * Returns the native result, or -1 when the current type has no tune path or the delivery
	 * system does not match it.
	 */
	public synchronized int tune(TuningParameters param,int timeout) {
		int delivery = param.getDeliverySystemType();
		int ret = -1;
		
		switch(dmdtype){
			case Tuner.DMD_TYPE_DVBT:
				break;
			case Tuner.DMD_TYPE_DVBC:
				// 1: DVB-C delivery system
				if(delivery==1){
					DvbcTuningParameters cparams = (DvbcTuningParameters)param;
					// Integer division drops any remainder, so 474000999 is passed as 474000.
					ret = tuner_tune_c(deviceId,cparams.getFrequency()/1000,
							cparams.getSymbolRate(),cparams.getModulation(),timeout);
				}else {
					MWLog.logf("tuner(%d) dmd type(%d) not fit to parameters delivery type(%d)\n",
							deviceId,dmdtype,delivery);
				}
				break;
			case Tuner.DMD_TYPE_DVBS:
				break;
			case Tuner.DMD_TYPE_DTMB:
				// 12: DTMB delivery system
				if(delivery == DvbDeliverySystemType.DTMB_DELIVERY_SYSTEM){
					DtmbTuningParameters dtmb = (DtmbTuningParameters)param;
					ret=tuner_tune_dtmb(deviceId,dtmb.getFrequency()/1000,dtmb.getBandwidth(), timeout);
				}else{
					MWLog.logf("tuner(%d) dmd type(%d) not fit to parameters delivery type(%d)\n",
							deviceId,dmdtype,delivery);
				}
				break;					
		}
		
		return ret;
	}

	public void addStatusListener(TunerStatusListener listener) {
		synchronized (listeners) {
			// Native listening is switched on only for the first listener and off when the last is
			// removed, so callbacks arrive only while someone listens.
			if(listeners.size()==0){
				tuner_listen(deviceId,true);
			}
			listeners.add(listener);
		}
	}

	public void removeStatusListener(TunerStatusListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			if(listeners.size()==0){
				tuner_listen(deviceId,false);
			}
		}
	}

	@Override
	public void addDmdTypeListener(TunerDmdTypeListener listener) {
		synchronized(dmdlistener){
			dmdlistener.add(listener);
		}		
	}

	@Override
	public void removeDmdTypeListener(TunerDmdTypeListener listener) {
		synchronized(dmdlistener){
			dmdlistener.remove(listener);
		}
		
	}
	
	private void notifyDmdTypeChanged(){
		// Runs with both the tuner's lock and the list lock held, so add and remove calls from
		// other threads wait.
		synchronized (dmdlistener) {
			for (int i = 0; i < dmdlistener.size(); i++) {
				TunerDmdTypeListener listener = dmdlistener.get(i);
				listener.OnDmdTypeChanged(this, this.dmdtype);
			}
		}		
	}

	// 由native层回调
	private void signalStatusChanged(int status) {
		// Holding the list lock makes add and remove wait until every listener has been called.
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				TunerStatusListener listener = listeners.get(i);
				listener.OnSignalStatusChanged(this, status);
			}
		}
	}
	

	// --------- native tuner method
	native int tuner_get_status(int deviceId);

    native void tuner_listen(int deviceId,boolean listen);

	native int tuner_get_signal_strength(int deviceId);

	native int tuner_get_signal_quality(int deviceId);
	
	native double tuner_get_signal_ber(int deviceId);

	
	native int tuner_tune_c(int deviceId, int freq, int srate, int qam,int timeout);
	native int tuner_tune_dtmb(int deviceId, int freq,int bandwidth, int timeout);
	
    native void tuner_get_tune_params(int deviceId,int[] result);	
    native boolean tuner_isdmdtype_supported(int deviceId,int dmdtype);
    native int tuner_set_dmdtype(int deviceId, int dmdtype);

}
