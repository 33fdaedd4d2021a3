/*
 * Serializable array holding one demodulator type per tuner index, which TunerManager saves and
 * restores from a file.
 */
package com.galnovan.idtv.tuner;

import java.io.Serializable;

class TunerDmdSerialize implements Serializable{
	private static final long serialVersionUID = 8415325139634511596L;
	public int[] dmdtypes;
	public TunerDmdSerialize(int[] dtypes){
		this.dmdtypes = dtypes;
	}
	public int count(){
		if(this.dmdtypes == null)
			return 0;
		return dmdtypes.length;
	}
}
