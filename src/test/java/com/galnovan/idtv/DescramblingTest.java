/*
 * Runs the player, the DCAS service and a CA module (CaModuleApp) together to check that a service
 * whose PMT carries CA descriptors gets descramblers on its video and audio PIDs. start() binds
 * the DCAS service through Robolectric, loads a saved one-service channel list and points the
 * player at that service. Each test then writes the PMT with broadcast(), registers modules, and
 * reads the outcome from the player's events and from ShadowTXDescramblerContext. CA event call
 * IDs let register() and stop() wait for the DCAS side to handle a registration or an
 * unregistration before going on.
 */
package com.galnovan.idtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import casmodule.CaModuleApp;

import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.service.DcasService;

import device.ShadowTXDescramblerContext;
import device.TsWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ixnelix.net.cas.event.CASEventListener;
import org.ixnelix.net.cas.event.CASEventManager;
import org.ixnelix.net.cas.module.CASModuleManager;
import org.ixnelix.net.cas.module.CASModuleProxy;
import org.ixnelix.net.cas.module.interfaces.ICASModule;
import org.ixnelix.net.cas.module.service.LocalCASModuleManager;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays a scrambled service: the player, the DCAS service and a CA module stand-in in one run. */
@RunWith(RobolectricTestRunner.class)
public class DescramblingTest {
	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();

	/**
	 * SID, VID and AUD match the service_id and ES PIDs of SAVED; CAS and NONE are CA system IDs
	 * put in the PMT, and only CAS is ever given a module.
	 */
	static final int SID = 0x65, VID = 0x101, AUD = 0x102, CAS = 0x4a02, NONE = 0x0b00;

	/**
	 * The one service is saved with free_ca set, its PMT on PID 0x50, and the same video and audio
	 * PIDs that broadcast() puts in the PMT.
	 */
	static final String SAVED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<idtvdb><id>1</id><name>net</name>"
			+ "<nit_version>0</nit_version><service_cnt>1</service_cnt><tsarray length=\"1\"><ts><tsid>2</tsid>"
			+ "<onid>0001</onid><tuneparam delivtype=\"1\"><freqKHz>474000</freqKHz><symKHz>6875</symKHz>"
			+ "<qamApp>3</qamApp></tuneparam><srvarray length=\"1\"><srv><service_id>0065</service_id>"
			+ "<pcrpid>0101</pcrpid><pmtversion>0</pmtversion><pmtpid>0050</pmtpid><name>Pay</name><type>1</type>"
			+ "<free_ca>1</free_ca><insdt>1</insdt><videsarray length=\"1\"><es><pid>0101</pid><type>1000002</type>"
			+ "<component_id>0</component_id></es></videsarray><audesarray length=\"1\"><es><pid>0102</pid>"
			+ "<type>2000003</type><component_id>0</component_id></es></audesarray></srv></srvarray></ts></tsarray>"
			+ "</idtvdb>\n";

	final BlockingQueue<DtvPlayerEvent> heard = new LinkedBlockingQueue<DtvPlayerEvent>();

	Application app;

	DtvPlayer player;

	CaModuleApp module;

	/** The CA events heard: any of them ends a descrambling attempt, so registrations are awaited. */
	final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();

	/**
	 * Only the call ID is kept; event() matches on it.
	 */
	final CASEventListener eventListener = (event, info, ok, callId) -> events.add(callId);

	/** The death link of a module of another process, see remote. */
	IBinder.DeathRecipient death;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the data folder is set before the DCAS service starts: DCASManager reads it once
		IdtvManager.mwPreInit(data.getRoot().getPath() + "/");
		Intent intent = new Intent("com.galnovan.dcas.service.start").setPackage(app.getPackageName());
		DcasService service = Robolectric.buildService(DcasService.class, intent).create().get();
		// Makes a bindService for this intent reach the service built just above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DcasService.class), service.onBind(intent));
		CASModuleManager.beforeInstance(app);
		CASEventManager.beforeInstance(app);
		// Clears the descrambler maps, which are static, of an earlier test's entries.
		ShadowTXDescramblerContext.reset();

		System.setProperty("txporting.streams", data.getRoot().getPath());
		Files.write(new File(data.getRoot(), "idtv-0-0.xml").toPath(), SAVED.getBytes("UTF-8"));
		assertTrue(IdtvManager.resourceInit());
		player = IdtvManager.getInstance().getDtvPlayer();
		CASEventManager.getInstance().addListener(eventListener);
		// Runs the work the setup has posted to the main looper so far, before the player is used.
		shadowOf(Looper.getMainLooper()).idle();
		player.addListener(e -> {
			// Only results are queued, so heard() sees the outcome of each descrambling attempt
			// and not start or stop events.
			if (e.getType() == DtvPlayerEvent.TYPE_SUCCESS || e.getType() == DtvPlayerEvent.TYPE_FAIL)
				heard.add(e);
		});
		// The source is set here, but play starts only in each test, after its PMT and modules are
		// in place.
		player.setSourceByDvbLocator(IdtvDatabase.get(0).listServices()[0].getDvbLocator());
	}

	@After
	public void stop() throws Exception {
		if (module != null) {
			// Awaited, for Robolectric drops what dcasManagerThread still has queued when the test
			// ends; a death's event heard earlier is not this one.
			events.clear();
			CASModuleManager.getInstance().unregisterCASModule(module);
			// CAS << 16 | 2 is the call ID awaited after an unregistration, as CAS << 16 | 1 is
			// after a registration: for CAS 0x4a02 they are 0x4a020002 and 0x4a020001.
			event(CAS << 16 | 2);
		}
		IdtvManager.resourceForceTerm();
		CASEventManager.getInstance().removeListener(eventListener);
	}

	/** Waits for the CA event callId. */
	void event(int callId) throws InterruptedException {
		Integer id;
		// Events with other IDs are skipped; when 10 s pass with no event at all it returns
		// silently, so a lost event makes the test slower but does not fail it here.
		do
			id = events.poll(10, TimeUnit.SECONDS);
		while (id != null && id != callId);
	}

	/** Writes the PMT of the service, with a program-level CA descriptor for each system. */
	void broadcast(int... systems) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// PCR PID 0x101 under the reserved bits, then program_info_length at six bytes per CA
		// descriptor, so two systems give 12.
		b.write(new byte[] { (byte) 0xe1, 0x01, (byte) 0xf0, (byte) (6 * systems.length) });
		for (int s : systems)
			b.write(new byte[] { 9, 4, (byte) (s >> 8), (byte) s, (byte) 0xe0, 0x60 });
		// Two ES entries with no descriptors: stream type 2 on PID 0x101 (VID) and type 3 on 0x102
		// (AUD).
		b.write(new byte[] { 2, (byte) 0xe1, 0x01, (byte) 0xf0, 0, 3, (byte) 0xe1, 0x02, (byte) 0xf0, 0 });
		// Table ID 2, the PMT, with SID as its extension, sent on PID 0x50 as SAVED gives it and
		// in the stream file of 474, the saved service's frequency.
		new TsWriter().add(0x50, TsWriter.section(2, SID, 0, 0, 0, b.toByteArray())).write(data.getRoot(), 474);
	}

	void register(CaModuleApp m) throws InterruptedException {
		// Kept so that stop() unregisters it.
		module = m;
		events.clear(); // an earlier registration's event is not this one's
		m.register(app);
		// Returns once the DCAS side reports the registration, or after 10 s with no event.
		event(CAS << 16 | 1);
	}

	/** The next result the player hears: TYPE_SUCCESS or TYPE_FAIL. */
	DtvPlayerEvent heard(int type) throws InterruptedException {
		// If nothing comes within 20 s, e is null and getType() fails the test with a
		// NullPointerException.
		DtvPlayerEvent e = heard.poll(20, TimeUnit.SECONDS);
		assertEquals(type, e.getType());
		return e;
	}

	/** The PIDs of the descramblers in use, once they are n. */
	static Set<Integer> descrambled(int n) throws InterruptedException {
		// Waits at most about 10 s (100 tries of 100 ms); the set is returned even when the count
		// was not reached, so the caller's assertion shows what is there.
		for (int i = 0; i < 100 && ShadowTXDescramblerContext.pids.size() != n; i++)
			Thread.sleep(100);
		return Set.copyOf(ShadowTXDescramblerContext.pids.values());
	}

	/** The binder of a module as the service sees it in another process: its death link is kept. */
	ICASModule remote(ICASModule module) {
		// Because queryLocalInterface returns null, Stub.asInterface builds a proxy that goes
		// through transact, so each call is marshalled in parcels as it would be across processes.
		return ICASModule.Stub.asInterface(new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Hands the parcels to the module's own binder, which decodes and answers them.
				return module.asBinder().transact(code, data, reply, flags);
			}

			@Override
			public void linkToDeath(DeathRecipient recipient, int flags) {
				// Recorded so the test can call binderDied to play the death of the module's
				// process.
				death = recipient;
			}
		});
	}

	@Test
	public void descramblesThePlayingServiceTryingEachCaSystemAndStopStopsTheModule() throws Exception {
		broadcast(CAS, NONE); // tried in turn: NONE, then CAS
		register(new CaModuleApp(CAS, SID));
		player.start();
		heard(DtvPlayerEvent.TYPE_SUCCESS);
		// The descrambler PIDs are the service's video and audio PIDs.
		assertEquals(Set.of(VID, AUD), descrambled(2));
		for (int id : ShadowTXDescramblerContext.pids.keySet())
			assertArrayEquals(CaModuleApp.CW, ShadowTXDescramblerContext.loaded.get(id).even);

		player.stop();
		// Stopping releases every descrambler.
		assertEquals(Set.of(), descrambled(0));
	}

	@Test
	public void failsWithoutAModuleAndRetriesWhenOneRegisters() throws Exception {
		broadcast(CAS);
		player.start();
		// With no module registered, the failure carries reason 0.
		assertEquals(0, heard(DtvPlayerEvent.TYPE_FAIL).getReason());
		register(new CaModuleApp(CAS, SID));
		// The player tries again by itself once a module registers; start() is not called a second
		// time.
		heard(DtvPlayerEvent.TYPE_SUCCESS);
		assertEquals(Set.of(VID, AUD), descrambled(2));
	}

	@Test
	public void failsWhenTheModuleRefuses() throws Exception {
		broadcast(CAS);
		// A module built for another service, SID + 1, refuses this one.
		register(new CaModuleApp(CAS, SID + 1));
		player.start();
		// The failure reason is the CA system ID of the refusing module, and no key is ever
		// loaded.
		assertEquals(CAS, heard(DtvPlayerEvent.TYPE_FAIL).getReason());
		assertEquals(Set.of(), ShadowTXDescramblerContext.loaded.keySet());
	}

	@Test
	public void aModuleThatGoesAwayStopsAndTheNextToRegisterDescrambles() throws Exception {
		broadcast(CAS);
		// Registered straight with the local manager under a package name, through remote(), so
		// the service links to its death as it would for a module of another process.
		LocalCASModuleManager.getInstance().registerCASModule(
				remote(new CASModuleProxy(new CaModuleApp(CAS, SID), CAS, 1)), CAS, 1, "com.example.cas");
		player.start();
		heard(DtvPlayerEvent.TYPE_SUCCESS);
		assertEquals(2, descrambled(2).size());

		// Plays the module's process dying, after which its descramblers are released.
		death.binderDied();
		assertEquals(Set.of(), descrambled(0));
		register(new CaModuleApp(CAS, SID));
		heard(DtvPlayerEvent.TYPE_SUCCESS);
		assertEquals(Set.of(VID, AUD), descrambled(2));
	}
}
