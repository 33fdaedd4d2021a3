package example;

import com.galnovan.idtv.Clock;
import com.galnovan.idtv.DtvPlayer;
import com.galnovan.idtv.DtvPlayerEvent;
import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.tuner.TunerManager;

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
import org.ixnelix.toolkit.channelscan.ChannelScanEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: starts the middleware on the device stand-in, tunes the DVB-C frequency
 * example.frequency (MHz; symbol rate example.symbolrate, modulation example.qam) of the broadcast
 * in txporting.streams through the DAVIC network interface controller, prints the lock status and
 * the time of the TDT, scans the frequency and saves the channels found, plays the first service,
 * prints what the decoder was told and the present and following events, and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		IdtvManager.mwPreInit(Files.createTempDirectory("idtv").toString() + "/");
		if (!IdtvManager.resourceInit())
			throw new IllegalStateException("the box did not start");

		DvbcTuningParameters channel = new DvbcTuningParameters(Integer.getInteger("example.frequency", 474) * 1000,
				Integer.getInteger("example.qam", 3), Integer.getInteger("example.symbolrate", 6875));
		DvbNetworkInterfaceController nic = new DvbNetworkInterfaceController(null);
		nic.reserve(NetworkInterfaceManager.getInstance().getNetworkInterfaces()[0], null);
		nic.tune(channel);
		int status = TunerManager.getInstance().getByIndex(0).getStatus();
		System.out.println("lock status: " + (status == 1 ? "locked" : "unlocked") + ", signal "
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
		for (Integer s = 0; s != null && s != 4; s = scan.poll(30, TimeUnit.SECONDS))
			;
		ServiceImp[] services = IdtvDatabase.get(0).listServices();
		for (int i = 0; services != null && i < services.length; i++)
			System.out.printf("service 0x%x: %s (%s), type %d%n", services[i].getServiceID(), services[i].getServiceName(),
					services[i].getShortServiceProviderName(), services[i].getServiceType());
		System.out.println("channel list saved: " + engine.saveScanResult());
		if (services == null) {
			IdtvManager.resourceTerm();
			return;
		}

		// play the first service and print what the decoder was told
		BlockingQueue<DtvPlayerEvent> heard = new LinkedBlockingQueue<DtvPlayerEvent>();
		DtvPlayer player = IdtvManager.getInstance().getDtvPlayer();
		player.addListener(heard::add);
		player.setSourceByDvbLocator(services[0].getDvbLocator());
		player.start();
		for (DtvPlayerEvent e = heard.poll(10, TimeUnit.SECONDS); e != null; e = heard.poll(10, TimeUnit.SECONDS)) {
			System.out.println("player: " + e);
			if (e.getType() != DtvPlayerEvent.TYPE_START)
				break;
		}
		for (ShadowTxPortingDtvAv.Decoder d : ShadowTxPortingDtvAv.decoders.values())
			if (d.playing)
				System.out.printf("decoder: video pid 0x%x type 0x%x, audio pid 0x%x type 0x%x, pcr pid 0x%x%n",
						d.vidPid, d.vidType, d.audPid, d.audType, d.pcrPid);

		// the present and following events of the service it plays
		BlockingQueue<SIRetrieveEvent> pf = new LinkedBlockingQueue<SIRetrieveEvent>();
		services[0].retrievePresentEvent("present", pf::add, null);
		services[0].retrieveFollowingEvent("following", pf::add, null);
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
		IdtvManager.resourceTerm();
	}
}
