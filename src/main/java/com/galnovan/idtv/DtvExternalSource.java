/*
 * Holds tuning parameters together with either a service id, or explicit video, audio and PCR pids
 * and their stream types. The getters return these values unchanged.
 */
package com.galnovan.idtv;

import org.ixnelix.broadcast.dvb.tuning.TuningParameters;

public class DtvExternalSource {

	int serviceid;
	int vidpid;
	int audpid;
	int pcrpid;
	int vidtype;
	int audtype;

	TuningParameters tuneparams;

	/**
	 * The pids and types stay zero here; only the service id is set.
	 */
	public DtvExternalSource(TuningParameters tuneparams, int serviceid) {
		this.tuneparams = tuneparams;
		this.serviceid = serviceid;
	}

	public DtvExternalSource(TuningParameters tuneparams, 
			int vidpid, 
			int vidtype, 
			int audpid, 
			int audtype, 
			int pcrpid) {
		this.tuneparams = tuneparams;
		this.vidpid = vidpid;
		this.audpid = audpid;
		this.pcrpid = pcrpid;
		this.vidtype = vidtype;
		this.audtype = audtype;
		// -1 marks the pid-based form, in which no service id is given.
		this.serviceid = -1;
	}

	public TuningParameters getTuningParameters(){
		return tuneparams;
	}
	
	public int getServiceId(){
		return serviceid;
	}
	
	public int getVideoPid(){
		return vidpid;
	}

	public int getVideoType(){
		return vidtype;
	}

	public int getPcrPid(){
		return pcrpid;
	}
	
	public int getAudioPid(){
		return audpid;
	}

	public int getAudioType(){
		return audtype;
	}
}
