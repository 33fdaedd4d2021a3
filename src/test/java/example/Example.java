package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import casmodule.CaModuleApp;

import com.galnovan.idtv.Clock;
import com.galnovan.idtv.DtvPlayer;
import com.galnovan.idtv.DtvPlayerEvent;
import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.ScanCListener;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerManager;
import com.galnovan.service.DcasService;

import device.ShadowTxPortingDtvAv;

import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.davic.net.tuning.NetworkInterfaceManager;
import org.ixnelix.broadcast.dvb.si.SIEvent;
import org.ixnelix.broadcast.dvb.si.SIRetrieveEvent;
import org.ixnelix.broadcast.dvb.si.SISuccessRetrieveEvent;
import org.ixnelix.broadcast.dvb.tuning.DvbNetworkInterfaceController;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.ixnelix.broadcast.dvb.tuning.TuningParameters;
import org.ixnelix.net.cas.event.CASEventManager;
import org.ixnelix.net.cas.module.CASModuleManager;
import org.ixnelix.toolkit.channelscan.ChannelScanEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: starts the middleware on the device stand-in, tunes the DVB-C frequency
 * example.frequency (MHz; symbol rate example.symbolrate, modulation example.qam) of the broadcast
 * in txporting.streams through the DAVIC network interface controller, prints the lock status and
 * the time of the TDT, scans the frequency and saves the channels found, plays the first free service,
 * prints what the decoder was told and the present and following events, plays a scrambled
 * service with the DCAS service and a CA module app (the stand-in) and prints what the player
 * hears, and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		// the data folder comes first: the DCAS service's download manager reads it once, at its start
		IdtvManager.mwPreInit(Files.createTempDirectory("idtv").toString() + "/");

		// the host's part: the DCAS service runs, and the player's process binds to it
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.galnovan.dcas.service.start").setPackage(app.getPackageName());
		DcasService service = Robolectric.buildService(DcasService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, DcasService.class),
				service.onBind(intent));
		CASModuleManager.beforeInstance(app);
		CASEventManager.beforeInstance(app);

		// a CA module app (the stand-in) registers for CA system 0x4a02, entitled to the scrambled
		// services unless example.entitled is false
		BlockingQueue<Integer> ca = new LinkedBlockingQueue<Integer>();
		CASEventManager.getInstance().addListener((event, info, ok, callId) -> ca.add(callId));
		new CaModuleApp(0x4a02, Boolean.parseBoolean(System.getProperty("example.entitled", "true")) ? 0x66 : -1).register(app);
		shadowOf(Looper.getMainLooper()).idle(); // the clients connect to the service
		for (Integer id = 0; id != null && id != (0x4a02 << 16 | 1); id = ca.poll(10, TimeUnit.SECONDS))
			;

		if (!IdtvManager.resourceInit())
			throw new IllegalStateException("the box did not start");

		DvbcTuningParameters channel = new DvbcTuningParameters(Integer.getInteger("example.frequency", 474) * 1000,
				Integer.getInteger("example.qam", 3), Integer.getInteger("example.symbolrate", 6875));
		DvbNetworkInterfaceController nic = new DvbNetworkInterfaceController(null);
		nic.reserve(NetworkInterfaceManager.getInstance().getNetworkInterfaces()[0], null);
		nic.tune(channel);
		int status = TunerManager.getInstance().getByIndex(0).getStatus();
		System.out.println("lock status: " + (status == Tuner.STATUS_LOCKED ? "locked" : "unlocked") + ", signal "
				+ nic.getSignalIntensity() + ", quality " + nic.getSignalQuality());

		BlockingQueue<Long> tdt = new ArrayBlockingQueue<Long>(1);
		Clock.setClockFromTDT(ms -> tdt.offer(ms));
		Long ms = tdt.poll(5, TimeUnit.SECONDS);
		System.out.println("time from the TDT: " + (ms == null ? "none" : new Date(ms)));
		nic.release();

		// scan the frequency (a manual scan, type 0) and save what was found
		BlockingQueue<Integer> scan = new LinkedBlockingQueue<Integer>();
		ChannelScanEngine engine = new ChannelScanEngine();
		engine.addScanListener((db, result) -> scan.add(result));
		engine.startScan(IdtvDatabase.get(0), 0, new TuningParameters[] { channel });
		for (Integer s = 0; s != null && s != ScanCListener.SCANC_FINISHED; s = scan.poll(30, TimeUnit.SECONDS))
			;
		ServiceImp[] services = IdtvDatabase.get(0).listServices();
		for (int i = 0; services != null && i < services.length; i++)
			System.out.printf("service 0x%x: %s (%s), type %d%n", services[i].getServiceID(), services[i].getServiceName(),
					services[i].getServiceProviderName(), services[i].getServiceType());
		System.out.println("channel list saved: " + engine.saveScanResult());
		if (services == null) {
			IdtvManager.resourceTerm();
			return;
		}

		// play the first free service and print what the decoder was told
		ServiceImp free = services[0];
		for (ServiceImp s : services)
			if (!s.getFreeCAMode()) {
				free = s;
				break;
			}
		BlockingQueue<DtvPlayerEvent> heard = new LinkedBlockingQueue<DtvPlayerEvent>();
		DtvPlayer player = IdtvManager.getInstance().getDtvPlayer();
		player.addListener(heard::add);
		play(player, free, heard);
		for (ShadowTxPortingDtvAv.Decoder d : ShadowTxPortingDtvAv.decoders.values())
			if (d.playing)
				System.out.printf("decoder: video pid 0x%x type 0x%x, audio pid 0x%x type 0x%x, pcr pid 0x%x%n",
						d.vidPid, d.vidType, d.audPid, d.audType, d.pcrPid);

		// the present and following events of the service it plays
		BlockingQueue<SIRetrieveEvent> pf = new LinkedBlockingQueue<SIRetrieveEvent>();
		free.retrievePresentEvent("present", pf::add, null);
		free.retrieveFollowingEvent("following", pf::add, null);
		for (int i = 0; i < 2; i++) {
			SIRetrieveEvent e = pf.poll(10, TimeUnit.SECONDS);
			if (e instanceof SISuccessRetrieveEvent && ((SISuccessRetrieveEvent) e).getResult()[0] != null) {
				SIEvent ev = (SIEvent) ((SISuccessRetrieveEvent) e).getResult()[0];
				System.out.println(e.getAppData() + " event: " + ev.getEventName() + ", " + ev.getStartTime()
						+ ", " + ev.getDuration() / 60 + " min");
			} else
				System.out.println((e == null ? "no" : e.getAppData()) + " event: none");
		}

		player.stop();

		// the scrambled service, descrambled by the CA module app
		for (ServiceImp s : services)
			if (!s.getFreeCAMode())
				continue;
			else if (play(player, s, heard) != null) {
				player.stop();
				break;
			}
		IdtvManager.resourceTerm();
	}

	/** Plays srv and prints what the player hears until its result, which it returns. */
	static DtvPlayerEvent play(DtvPlayer player, ServiceImp srv, BlockingQueue<DtvPlayerEvent> heard) throws Exception {
		System.out.println("play " + srv.getServiceName());
		heard.clear();
		player.setSourceByDvbLocator(srv.getDvbLocator());
		player.start();
		for (DtvPlayerEvent e = heard.poll(20, TimeUnit.SECONDS); e != null; e = heard.poll(20, TimeUnit.SECONDS)) {
			System.out.printf("player: %s (reason 0x%x)%n", e, e.getReason());
			if (e.getType() != DtvPlayerEvent.TYPE_START)
				return e;
		}
		return null;
	}
}
