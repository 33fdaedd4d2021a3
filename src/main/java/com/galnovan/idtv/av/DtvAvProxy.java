/*
 * Wraps one DtvAv decoder in a lazily created singleton that acts as DTV player, video control and
 * audio control. A source can be set only while stopped. The setters that carry a tuner index also
 * open that tuner's decoder, re-reserve its network interface and switch the SI database. start()
 * tunes when needed, plays the source's PIDs, may begin DCAS descrambling and notifies listeners;
 * stop() undoes this. startByExternalSource tunes from raw parameters and plays either given PIDs
 * or those from a looked-up PMT.
 */
package com.galnovan.idtv.av;

import com.galnovan.idtv.AudioStream;
import com.galnovan.idtv.DCASHelper;
import com.galnovan.idtv.DtvAudioControl;
import com.galnovan.idtv.DtvDataSource;
import com.galnovan.idtv.DtvExternalSource;
import com.galnovan.idtv.DtvPlayer;
import com.galnovan.idtv.DtvPlayerEvent;
import com.galnovan.idtv.DtvPlayerListener;
import com.galnovan.idtv.DtvVideoControl;
import com.galnovan.idtv.InvalidDataSourceException;
import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.PortingManager;
import com.galnovan.idtv.Stream;
import com.galnovan.idtv.VideoStream;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.PMT;
import com.galnovan.idtv.si.SI;
import com.galnovan.idtv.si.SIListener;
import com.galnovan.idtv.si.SIRetrieve;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.davic.mpeg.dvb.DvbTransportStream;
import org.davic.net.dvb.DvbLocator;
import org.davic.net.tuning.NetworkInterface;
import org.davic.net.tuning.NetworkInterfaceManager;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.tuning.DvbNetworkInterfaceController;

/**
 * Synchronized methods change playback state under this object's lock; the video and audio
 * setters, showIframe and the getters take no lock and only test av for null.
 */
public class DtvAvProxy implements DtvPlayer, DtvVideoControl, DtvAudioControl {
	private DtvAv av;
	/**
	 * Cleared by release(), so the next getInstance() builds a new proxy on tuner 0.
	 */
	private static DtvAvProxy proxy;

	// mode 1: descrambling through DCAS is started/stopped with playback
	private int desMode = 1;
	/**
	 * Guarded by its own monitor, so adding or removing a listener waits only for an event
	 * dispatch in progress, not for the instance lock.
	 */
	private ArrayList<DtvPlayerListener> listeners = new ArrayList<DtvPlayerListener>();
	/**
	 * x, y, width, height from setBounds; getBounds returns this array itself, so writing into it
	 * changes what later calls report without moving the video.
	 */
	private int[] videopos = new int[4];
	private int stopMode;
	/**
	 * Set by start() after avPlay and by startByExternalSource right after tuning, before any PMT
	 * arrives.
	 */
	private boolean avplayed = false;
	// true from a start() that ran DCAS to the stop() that ends it
	private boolean desStarted = false;
	private DtvDataSource source = null;
	private DtvAvPortManager dtvAvPortManager = null;
	private TunerManager tunerManager = null;
	NetworkInterface ni;
	DvbNetworkInterfaceController nic;
	IdtvDatabase idtv;
	DCASHelper dcas;
	SIRequest sireq;

	/**
	 * Binds to tuner 0, device type 0 and interface 0; a failed reservation is ignored, and
	 * start() and startByExternalSource reserve again before tuning.
	 */
	private DtvAvProxy() {
		tunerManager = TunerManager.getInstance();
		dtvAvPortManager = PortingManager.getDtvAvManager();
		Tuner tuner = tunerManager.getByIndex(0);
		av = dtvAvPortManager.openAv(tuner,0);
		ni = NetworkInterfaceManager.getInstance().getNetworkInterfaces()[0];
		nic = new DvbNetworkInterfaceController(null);
		try {
			nic.reserve(ni, null);
		} catch (Exception e) {
		}
		idtv = IdtvDatabase.get(0);
		dcas = DCASHelper.getInstance();
	}

	public static synchronized DtvAvProxy getInstance() {
		if (proxy == null) {
			proxy = new DtvAvProxy();
		}
		return proxy;
	}
	/**
	 * Switches the decoder, interface and SI database to tunerIndex; a decoder it replaces is closed.
	 * An out-of-range index throws after the release and is caught, so ni keeps its old value and
	 * nothing stays reserved.
	 */
	public synchronized void setAvProxyParam(int tunerIndex, int deviceType){
		// Unlike the source setters, this does not test avplayed, so it also swaps decoders during
		// playback.
		Tuner tuner = tunerManager.getByIndex(tunerIndex);
		DtvAv old = av;
		av = dtvAvPortManager.openAv(tuner,deviceType);
		// The new decoder is opened before the old one is closed, and closing is skipped when
		// openAv hands back the same object.
		if (old != null && old != av)
			dtvAvPortManager.close(old);
		try {
			nic.release();
			ni = NetworkInterfaceManager.getInstance().getNetworkInterfaces()[tunerIndex]; 
			nic.reserve(ni,null);
		} catch (Exception e) {
		}
		idtv = IdtvDatabase.get(tunerIndex);
	}

	/**
	 * Afterwards this instance's decoder forwarders return early, getNIC() returns null and
	 * getInstance() builds a new proxy.
	 */
	public synchronized void release() {
		synchronized (listeners) {
			listeners.clear();
		}
		if (av != null) {
			av.avRelease();
		}
		try {
			nic.release();
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		av = null;
		proxy = null;
		ni = null;
		nic = null;
		idtv = null;
		dcas = null;
	}

	public DvbNetworkInterfaceController getNIC() {
		return nic;
	}

	/**
	 * Returns the current singleton, which after release() is a newly built proxy rather than this
	 * one.
	 */
	public DtvVideoControl getDtvVideoControl() {
		return getInstance();
	}

	public DtvAudioControl getDtvAudioControl() {
		return getInstance();
	}

	/**
	 * Listeners run on the caller's thread with the list locked, and from start() or stop() also
	 * under the instance lock; changing the list from inside OnDtvPlayerEvent can make the
	 * for-each throw ConcurrentModificationException.
	 */
	public void casterPlayEvent(int type, int reason) {
		synchronized (listeners) {
			DtvPlayerEvent event = new DtvPlayerEvent(type, reason, this);
			for (DtvPlayerListener listener : listeners) {
				listener.OnDtvPlayerEvent(event);
			}
		}
	}

	/**
	 * Duplicates are not checked, so a listener added twice gets each event twice.
	 */
	public void addListener(DtvPlayerListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(DtvPlayerListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Replaces only the source; decoder, interface and database stay on the current tuner. While
	 * playing it just logs, so the caller cannot tell the source was kept.
	 */
	public synchronized void setSourceByDvbLocator(DvbLocator url)
			throws InvalidDataSourceException {
		if (avplayed) {
			MWLog.log("play, play status cannot set source, you should first stop player");
			return;
		}
		source = new DtvDataSource(url);
	}
	/**
	 * The source is built before the tuner switch, so if its constructor throws, decoder and
	 * interface are unchanged.
	 */
	public synchronized void setSourceByDvbLocator(int tunerIndex,DvbLocator url)
	throws InvalidDataSourceException {
		if (avplayed) {
			MWLog.log("play, play status cannot set source, you should first stop player");
			return;
		}
		source = new DtvDataSource(tunerIndex,url);
		Tuner tuner = tunerManager.getByIndex(tunerIndex);
		DtvAv old = av;
		av = dtvAvPortManager.openAv(tuner,0);
		if (old != null && old != av)
			dtvAvPortManager.close(old);
		try {
			nic.release();
			ni = NetworkInterfaceManager.getInstance().getNetworkInterfaces()[tunerIndex]; 
			nic.reserve(ni,null);
		} catch (Exception e) {
		}
		idtv = IdtvDatabase.get(tunerIndex);
	}

	/**
	 * The tuner index is the source's SI database ID; e.g. ID 1 moves decoder, interface and
	 * database to tuner 1. A null argument is stored and then throws NullPointerException.
	 */
	public synchronized void setDataSource(DtvDataSource data) {
		if (avplayed)
		{
			MWLog.log("play, play status cannot set source, you should first stop player");
			return;
		}
		source = data;
		int tunerIndex = source.getSIDatabase().getID();
		Tuner tuner = tunerManager.getByIndex(tunerIndex);
		DtvAv old = av;
		av = dtvAvPortManager.openAv(tuner,0);
		if (old != null && old != av)
			dtvAvPortManager.close(old);
		try {
			nic.release();
			ni = NetworkInterfaceManager.getInstance().getNetworkInterfaces()[tunerIndex]; 
			nic.reserve(ni,null);
		} catch (Exception e) {
		}
		idtv = IdtvDatabase.get(tunerIndex);
		
		
	}

	public synchronized DtvDataSource getDataSource() {
		return source;
	}

	public synchronized DvbLocator getDvbLocator() {
		if (source == null)
			return null;
		return source.getDvbLocator();
	}

	public void showIframe(String file) {
	}
	
	public void showIframe(byte[] data) {
		if (av == null)
			return;
		av.avShowVideoIframe(data);
	}

	// it's better to set video data source and audio data source at the same
	// time.
	public synchronized void start() {
		System.out.println("av is try start!!!!(******************");
		if (avplayed) {
			MWLog.log("play, already started");
			return;
		}
		if (av == null) {
			System.out.println("av is null!!!!(******************");
			return;
		}

		// Without a source, getDvbLocator throws NullPointerException. Tuning runs only when no
		// stream is current or its ID differs; if it fails, start returns with avplayed false and
		// no event.
		DvbTransportStream ts = (DvbTransportStream) ni
				.getCurrentTransportStream();
		DvbLocator locator = source.getDvbLocator();
		if (ts == null
				|| locator.getTransportStreamId() != ts.getTransportStreamId()) {
			try {
				nic.reserve(ni, null);
				nic.tune(locator);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		VideoStream vs = source.getCurrentVideoStream();
		AudioStream as = source.getCurrentAudioStream();
		// -1 reaches avPlay as is; for an audio-only source, vidpid=-1 plus audpid=0x0101 sums to
		// 256, so the check below lets it play.
		int vidpid = -1, vidtype = -1;
		if (vs != null) {
			vidpid = vs.getPid();
			vidtype = vs.getStreamType();
		}
		int audpid = -1, audtype = -1;
		if (as != null) {
			audpid = as.getPid();
			audtype = as.getStreamType();
		}
		int pcrpid = source.getPcrPid();
		MWLog.logf(
				"play, vidpid=0x%04x audpid=0x%04x pcrpid=0x%04x vidtype=0x%08x audtype=0x%08x\n",
				vidpid, audpid, pcrpid, vidtype, audtype);
		// neither a video nor an audio stream is available
		if(audpid+vidpid == -2) {
			MWLog.log("play, param invailed");
			return;
		}
		av.avPlay(vidpid, audpid, pcrpid, vidtype, audtype, null);
		avplayed = true;
		// DCAS is started only after avPlay, with the same PIDs, and is stopped in stop() only
		// when it was started here (startByExternalSource never starts it).
		desStarted = desMode == 1;
		if (desStarted)
			dcas.startDescrambling(this, this.source, vidpid, audpid);
		casterPlayEvent(DtvPlayerEvent.TYPE_START, DtvPlayerEvent.REASON_UNKNOWN);
	}

	public synchronized void stop() {
		if (!avplayed) {
			MWLog.log("play, have not started");
			return;
		}
		// After release() av is null and stop returns with avplayed still true; otherwise
		// descrambling ends first, then the PMT lookup is cancelled, then the decoder stops.
		if (av == null)
			return;
		if (desStarted)
			dcas.stopDescrambling();
		desStarted = false;
		if (sireq != null) {
			sireq.cancelRequest();
			sireq = null;
		}
		av.avStop();
		avplayed = false;
		casterPlayEvent(DtvPlayerEvent.TYPE_STOP, DtvPlayerEvent.REASON_UNKNOWN);
	}

	/**
	 * For startByExternalSource this is true from tuning on, before the PMT path has called
	 * avPlay.
	 */
	public boolean isStarted() {
		return avplayed;
	}
	
	public int getDescramblingMode() 
	{
		return desMode;
	}

	public synchronized void setDescramblingMode(int mode) {
		// start() tests desMode, and stop() stops descrambling only when that start began it. The
		// mode is not changed mid-play.
		if (avplayed) {
			MWLog
					.log("You must first stop player, then setDescramblingMode.");
			return;
		}
		desMode = mode;
	}

	/**
	 * Does nothing unless start() began descrambling, which stop() then ends. It re-reads the
	 * current streams, so it picks up a changed video or audio selection.
	 */
	public synchronized void restartDescrambling() {
		if (!desStarted) return;
		if (source == null) return;
		
		VideoStream vs = source.getCurrentVideoStream();
		AudioStream as = source.getCurrentAudioStream();
		int vidpid = -1, audpid = -1;
		if (vs != null) {
			vidpid = vs.getPid();
		}
		if (as != null) {
			audpid = as.getPid();
		}
		MWLog.logf(
				"play, restartDescrambling vidpid=0x%04x audpid=0x%04x\n",
				vidpid, audpid);
		dcas.stopDescrambling();
		dcas.startDescrambling(this, this.source, vidpid, audpid);
	}
	
	/**
	 * Needs no data source and always tunes, without the transport stream ID comparison start()
	 * makes.
	 */
	public synchronized void startByExternalSource(DtvExternalSource extsrc) {
		if (avplayed) {
			MWLog.log("startByExternalSource, already started");
			return;
		}
		if (extsrc == null || extsrc.getTuningParameters() == null) {
			MWLog.log("bad parameters");
			return;
		}
		try {
			nic.reserve(ni, null);
			nic.tune(extsrc.getTuningParameters());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		avplayed = true;
		SIListener siListener = new SIListener() {
			public void onSIResult(SI si, int resulttype, Object appData) {
				// any result other than 1 means the PMT could not be retrieved
				if (resulttype != SIListener.SI_RETRIEVE_SUCCESS) {
					MWLog.log("cannot play for si retrieve failed, errno="
							+ resulttype);
					// avplayed stays true after this failure, so stop() is needed before a new
					// start.
					casterPlayEvent(DtvPlayerEvent.TYPE_FAIL, DtvPlayerEvent.REASON_EXTERNAL_SOURCE_SI_FAIL);
					return;
				}
				PMT pmt = (PMT) si;
				// 0x1fff is the transport stream null PID, meaning no stream. The loop overwrites
				// each PID until both are set: ES order audio 0x0101, audio 0x0102, video 0x0100
				// gives audpid 0x0102, vidpid 0x0100.
				int vidpid = 0x1fff, vidtype = 0, audpid = 0x1fff, audtype = 0;
				int pcrpid = 0x1fff;
				pcrpid = pmt.pcr_pid;
				for (PMT.PmtEs es = pmt.first_es; es != null; es = es.next) {
					// the top byte of the stream type marks video (0x01) or audio (0x02)
					if ((es.type & Stream.STREAM_CLASS_MASK) == Stream.STREAM_CLASS_VIDEO) {
						vidpid = es.pid;
						vidtype = es.type;
					} else if ((es.type & Stream.STREAM_CLASS_MASK) == Stream.STREAM_CLASS_AUDIO) {
						audpid = es.pid;
						audtype = es.type;
					} else {
						continue;
					}
					if (vidpid != 0x1fff && audpid != 0x1fff)
						break;
				}
				MWLog
						.logf(
								"play, vidpid=0x%04x type=0x%x audpid=0x%04x type=0x%x pcrpid=0x%04x\n",
								vidpid, vidtype, audpid, audtype, pcrpid);
				// Runs in the SI callback without the instance lock; a PMT with no audio plays
				// with audpid 0x1fff.
				av.avPlay(vidpid, audpid, pcrpid, vidtype, audtype, null);
				casterPlayEvent(DtvPlayerEvent.TYPE_START, DtvPlayerEvent.REASON_UNKNOWN);
			}
		};
		// Service ID -1 means extsrc supplies the PIDs and playback starts now; otherwise avPlay
		// and the start event wait for the PMT.
		if (extsrc.getServiceId() != -1) {
			sireq = SIRetrieve.getInstance().retrievePMTByServiceId(
					extsrc.getServiceId(), siListener, this);
		} else {
			av.avPlay(extsrc.getVideoPid(), extsrc.getAudioPid(), extsrc
					.getPcrPid(), extsrc.getVideoType(), extsrc.getAudioType(),
					null);
			casterPlayEvent(DtvPlayerEvent.TYPE_START, DtvPlayerEvent.REASON_UNKNOWN);
		}
	}

	// video api

	public void reset() {
		// Unlike setDescramblingMode, this takes no lock and does not check avplayed; stop() still
		// relies on desStarted.
		desMode = 1;
	}

	/**
	 * Nothing is recorded when av is null, so getBounds keeps the old values.
	 */
	public void setBounds(int x, int y, int w, int h) {
		if (av == null)
			return;
		videopos[0] = x;
		videopos[1] = y;
		videopos[2] = w;
		videopos[3] = h;
		av.avSetVideoRect(x, y, w, h);
	}

	public void resetBounds() {
		if (av == null)
			return;
		Arrays.fill(videopos, 0);
		av.avSetVideoRect(0, 0, 0, 0);
	}

	public int[] getBounds() {
		return videopos;
	}

	public boolean setStopMode(int stopMode) {
		if (av == null)
			return false;
		this.stopMode = stopMode;
		av.avSetVideoStopMode(stopMode);
		return true;
	}

	public int getStopMode() {
		return stopMode;
	}

	public void startOutput() {
		if (av == null)
			return;
		av.avEnableVideo();
	}

	public void stopOutput() {
		if (av == null)
			return;
		av.avDisableVideo();
	}

	public void setRatioMode(int mode) {
		if (av == null)
			return;
		av.avSetVideoRatioMode(mode);
	}

	public int[] getVideoDisplaySize() {
		if (av == null)
			return null;
		return av.avGetVideoDisplaySize();
	}

	// end video api

	// audio control api

	public void setMute(boolean mute) {
		// Audio settings, like bounds and stop mode, reach only the current decoder; one opened
		// later by a tuner switch does not receive them again.
		if (av == null)
			return;
		av.avSetMute(mute);
	}

	public void setMode(int mode) {
		if (av == null)
			return;
		av.avSetAudioMode(mode);
	}

	public void setVolume(int volume) {
		if (av == null)
			return;
		av.avSetVolume(volume);
	}

	// end audio control api

}
