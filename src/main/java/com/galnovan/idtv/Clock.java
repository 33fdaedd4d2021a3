package com.galnovan.idtv;

import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxEvent;
import com.galnovan.idtv.dmx.DemuxFactory;
import com.galnovan.idtv.dmx.DemuxListener;
import com.galnovan.idtv.si.SI;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

public class Clock {

	static {
		// Loaded in the static initializer so the native setSysTime is bound before either method
		// can call it.
		System.loadLibrary("txporting");
	}
	
	static native void setSysTime(long timems);
	
	static AtomicReference<Demux> atomDmx = new AtomicReference<Demux>(null);

	/**
	 * Sets the clock from the TDT table.
	 * 
	 * @param clocksetting the interface how the clock will be set.
	 * If this parameter is null, setClockFromTDT(..) invokes android.os.SystemClock's
	 * hidden method 'boolean setCurrentTimeMillis(long)' using java reflection to set the
	 * system time; if that throws, the native setSysTime(long) is used instead.
	 * Otherwise the time is handed to clocksetting.setCurrentTimeMillis(long).
	 */
	public static synchronized void setClockFromTDT(ClockSetting clocksetting) {

		DemuxFactory dmxFactory = new DemuxFactory();
		Demux dmx = dmxFactory.allocDemux(0, SI.TDT_PID, false, Demux.REPEAT_MODE_REPEATED);
		byte[] match = new byte[16], mask = new byte[16];
		Arrays.fill(match, (byte) 0);
		Arrays.fill(mask, (byte) 0);
		// table_id 0x70: TDT
		match[0] = SI.TDT_TABLE_ID;
		mask[0] = (byte) 0xff;
		dmx.attachFilter(match, mask);
		dmx.registerListener(dmx, new DemuxListener() {
			@Override
			public void OnEvent(Object appData, DemuxEvent event) {
				if (event.getType() != Demux.EVENT_DATA_READY)
					return;
				Demux dmx = (Demux) appData;
				byte[] data = event.getData();
				// The UTC time field is 5 bytes starting at offset 3, after the table_id and
				// section length, so a usable section needs at least 8 bytes. Shorter sections are
				// skipped and the filter keeps waiting.
				if (data.length < 8) {
					MWLog.logf("error TDT section data.length=%d\n", data.length);
					return;
				}
				// One-shot: the first valid section claims the demux from atomDmx, then stops and
				// releases it. A demux that term() or a later read has claimed is theirs to release.
				if (!Clock.atomDmx.compareAndSet(dmx, null))
					return;
				dmx.control(Demux.ACTION_STOP);
				dmx.release();
				MJDBCD mjdbcd = new MJDBCD(data, 3);
				Calendar cal = mjdbcd.asCalendar();
				if(clocksetting == null){
					try {
						Class klass = Class.forName("android.os.SystemClock");
						Method mts = klass.getMethod("setCurrentTimeMillis", long.class);
						Boolean ret = (Boolean) mts.invoke(klass, cal.getTimeInMillis());
						if(ret){
							MWLog.log("set time success");
						}
						else{
							MWLog.log("set time failed");
						}
					}catch(Exception e){
						e.printStackTrace();
						Clock.setSysTime(cal.getTimeInMillis());
					}
				}
				else{
					clocksetting.setCurrentTimeMillis(cal.getTimeInMillis());
				}
				MWLog.log("Time from TDT: " + cal);
			}
		});
		// The demux is published before its filter starts, so the first section finds it there to
		// claim. A read still pending is released when this one replaces it.
		Demux pending = atomDmx.getAndSet(dmx);
		if (pending != null)
			pending.release();
		dmx.control(Demux.ACTION_START);
	}
	
    /**
     * be sure to call Clock.term() , after all job be done.
     */
	public static synchronized void term() {
	    // getAndSet hands the demux to only one caller, so the listener and term() cannot both
	    // release the same instance.
	    Demux dmx = atomDmx.getAndSet(null);
	    if (dmx != null) {
	        dmx.release();
	    }
	}

}
