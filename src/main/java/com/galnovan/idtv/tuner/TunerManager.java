/*
 * Builds one shared set of tuners and keeps each tuner's demodulator type saved to a file under
 * the middleware data directory. On the first getInstance call it restores the saved types, gets
 * each tuner from the port manager, sets its type, and saves the types the tuners ended up with. A
 * listener on every tuner re-saves all types whenever any one changes.
 */
package com.galnovan.idtv.tuner;

import com.galnovan.idtv.MWConfig;
import com.galnovan.idtv.PortingManager;
import com.galnovan.util.SerializableHelper;

/**
 * 调谐器的管理，获取调谐器实例
 *
 */
public class TunerManager {
	private final static String SERIALIZER_TUNERS_DMD_TYPE = MWConfig.MW_DATA_DIR + "tuners";

	private static TunerManager tm;
	private TunerPortManager tunerPortManager;
	private Tuner[] tuners;

	private TunerManager() {
		this.tunerPortManager = PortingManager.getTunerPortManager();
	}
	
	private void tunersSetup(){

		recoverTunersDmdType();
		tuners = new Tuner[tunerPortManager.getCount()];
		for (int i = 0; i < tuners.length; i++) {
			// Saved entries beyond the tuner count are ignored, and a tuner with no saved entry
			// gets DVB-C.
			int dmdtype = Tuner.DMD_TYPE_DVBC;
			if(dmdserial!=null  &&  i<dmdserial.count()){
				dmdtype = dmdserial.dmdtypes[i];
			}
			tuners[i] = tunerPortManager.getTuner(i);
			tuners[i].setDmdType(dmdtype);
			tuners[i].addDmdTypeListener(dmdtypeListener);			
		}
		
		// Saves the types the tuners actually report, which differ from the requested ones when
		// setDmdType refused an unsupported type.
		saveTunersDmdType();
	}

	public static TunerManager getInstance() {
		if (tm == null) {
			tm = new TunerManager();
			tm.tunersSetup();
		}
		return tm;
	}

	/**
	 * 取得tuner
	 */
	public Tuner[] getTuners() {
		return tuners;
	}

	/**
	 * 取得tuner
	 */
	public Tuner getByIndex(int index) {
		if (index < 0 || index >= tuners.length) {
			return null;
		} else {
			return tuners[index];
		}
	}
	
	/**
	 * For example, with two saved types, index 2 or higher yields DVB-C.
	 */
	protected int getTunerPastDmdType(int tindex){
		if(dmdserial==null  ||  tindex >= dmdserial.count()){
			return Tuner.DMD_TYPE_DVBC;
		}else{
			return dmdserial.dmdtypes[tindex];
		}
	}
	protected void saveTunersDmdType(){
		int[] dmdtypes = new int[tuners.length];
		for(int i=0; i<dmdtypes.length; i++){
			dmdtypes[i] = tuners[i].getCurrentDmdType();
		}
		if(dmdserial == null)
			dmdserial = new TunerDmdSerialize(dmdtypes);
		else
			dmdserial.dmdtypes = dmdtypes;
		SerializableHelper.save(dmdserial, SERIALIZER_TUNERS_DMD_TYPE);
	}
	protected void recoverTunersDmdType(){
		dmdserial = (TunerDmdSerialize)SerializableHelper.restore(SERIALIZER_TUNERS_DMD_TYPE);
	}
	private TunerDmdSerialize dmdserial;
	
	private TunerDmdTypeListener dmdtypeListener = new TunerDmdTypeListener(){
		@Override
		public void OnDmdTypeChanged(Tuner tuner, int currentType){
			saveTunersDmdType();
		}
	};
}
