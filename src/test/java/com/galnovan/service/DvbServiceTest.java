/*
 * Exercises the DCAS service's binder interfaces under Robolectric. Before each test, host()
 * builds DcasService, publishes its binder for the bind Intent and sets up the module and event
 * manager singletons with a listener that writes each result into the heard queue. Tests then send
 * requests either in process or through remote(), which forces every call through Parcels, and
 * read the results with next(). In host() the binder must be published before beforeInstance and
 * getInstance run, and the main looper is idled last so the queued bind work completes.
 */
package com.galnovan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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

import device.ShadowCASEventJniListener;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ixnelix.net.cas.event.CASAppInfo;
import org.ixnelix.net.cas.event.CASEventInfo;
import org.ixnelix.net.cas.event.CASEventJniListener;
import org.ixnelix.net.cas.event.CASEventListener;
import org.ixnelix.net.cas.event.CASEventManager;
import org.ixnelix.net.cas.event.interfaces.ICASEventListener;
import org.ixnelix.net.cas.event.interfaces.ICASEventManager;
import org.ixnelix.net.cas.module.CASModuleManager;
import org.ixnelix.net.cas.module.interfaces.ICASModule;
import org.ixnelix.net.cas.module.interfaces.ICASModuleManager;
import org.ixnelix.net.cas.module.interfaces.TXDesInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DvbServiceTest {
	/**
	 * Results carry the system in the upper 16 bits of the call id, so CAS << 16 is 0x4a020000 and
	 * prints as "4a020000"; for NONE the leading zero is dropped, so 0x0b000002 prints "b000002".
	 */
	static final int CAS = 0x4a02, NONE = 0x0b00;

	Application app;

	/** The service's module manager, as a module reaches it. */
	ICASModuleManager service;

	/**
	 * The listener adds to this queue from whatever thread delivers the event, so tests read it
	 * with timed polls instead of checking it straight away.
	 */
	final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	/**
	 * Writes one string per result: ok=true with callId 0x4a020000 gives "ok 4a020000"; a failure
	 * with id 0 gives "fail 0".
	 */
	final CASEventListener listener = (event, info, ok, callId) -> heard.add((ok ? "ok " : "fail ")
			+ Integer.toHexString(callId));

	/** The binder as another process sees it: no local interface, every call marshalled. */
	static IBinder remote(IBinder target) {
		// queryLocalInterface returns null, so Stub.asInterface builds a proxy instead of
		// returning the local object, and each call is written to a Parcel and replayed on target.
		return new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return target.transact(code, data, reply, flags);
			}
		};
	}

	/**
	 * A module stub whose descrambling calls do nothing; setId is the only writer of id, so a
	 * nonzero id after registering shows the manager called it back.
	 */
	static class Module extends ICASModule.Stub {
		int id;

		public void startDescrambling(TXDesInfo[] desInfo, int serviceId) {
		}

		public void updateDescrambling(TXDesInfo[] desInfo) {
		}

		public void stopDescrambling() {
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}

	/** The host's part: the service is published for the bind Intent, the clients bind to it. */
	@Before
	public void host() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.galnovan.dcas.service.start").setPackage(app.getPackageName());
		IBinder binder = Robolectric.buildService(DcasService.class, intent).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DcasService.class), binder);
		// Because the binder is local, asInterface returns the in-process object, and calls on
		// service are not marshalled.
		service = IDvbService.Stub.asInterface(binder).getICasModuleManager();
		CASModuleManager.beforeInstance(app);
		CASEventManager.beforeInstance(app);
		CASModuleManager.getInstance();
		CASEventManager.getInstance().addListener(listener);
		// Runs the main looper's pending work, such as the service connection callbacks of the
		// clients that have just bound.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String next() throws InterruptedException {
		// Returns null after ten seconds, which fails the assertEquals that reads it instead of
		// blocking the test forever.
		return heard.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void registersAModuleThroughTheBinderAndRefusesItTwice() throws Exception {
		// Both the service and its module manager are reached through remote(), so registration
		// crosses a marshalled boundary and the refusal must come back as an exception in the
		// reply.
		IDvbService service = IDvbService.Stub.asInterface(remote(new DvbService(RuntimeEnvironment.getApplication())));
		ICASModuleManager modules = ICASModuleManager.Stub.asInterface(remote(service.getICasModuleManager().asBinder()));
		Module module = new Module();

		modules.registerCASModule(module, CAS, 1, "com.example.cas");
		try {
			assertTrue(Arrays.asList(modules.getAllRegisterModulePackage()).contains("com.example.cas"));
			modules.registerCASModule(module, CAS, 1, "com.example.cas");
			fail("a module registered twice is refused");
		} catch (IllegalArgumentException expected) {
		} finally {
			// Unregisters even when the assertion fails, because the catch only swallows the
			// expected IllegalArgumentException.
			modules.unregisterCASModule(module);
		}
		assertNotEquals(0, module.id);
	}

	static final TXDesInfo[] INFO = { new TXDesInfo(new int[] { 0x101 }, 0x60, new byte[0]) };

	@Test
	public void clientsConnectAndListenersHearEachResultUntilRemoved() throws Exception {
		// a one-shot listener ahead of the others removes itself while it is called
		CASEventListener once = new CASEventListener() {
			public void receiveCASEvent(CASEventInfo event, CASAppInfo info, boolean ok, int callId) {
				CASEventManager.getInstance().removeListener(this);
				heard.add("once");
			}
		};
		// Removing and re-adding the recording listener puts once ahead of it, which shows that a
		// listener removing itself during dispatch does not cause the next one to be skipped.
		CASEventManager.getInstance().removeListener(listener);
		CASEventManager.getInstance().addListener(once);
		CASEventManager.getInstance().addListener(listener);
		// a request of the player reaches the service, whose answer (no module) reaches the listeners
		CASModuleManager.getInstance().startDescrambling(NONE, INFO, 0x65);
		assertEquals("once", next());
		assertEquals("fail 0", next());

		service.sendDescramblingEvent(true, CAS << 16);
		assertEquals("ok 4a020000", next());
		// A 500 ms poll that stays empty shows that once heard only the first event.
		assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aClientInAnotherProcessRemovesItsListener() throws Exception {
		IDvbService dvb = IDvbService.Stub.asInterface(remote(new DvbService(RuntimeEnvironment.getApplication())));
		ICASEventManager events = ICASEventManager.Stub.asInterface(remote(dvb.getICASEventManager().asBinder()));
		ICASEventListener client = ICASEventListener.Stub.asInterface(remote(new ICASEventListener.Stub() {
			public void receiveCASEvent(boolean ok, int callId) {
				heard.add("client " + Integer.toHexString(callId));
			}
		}));
		// Removes the in-process listener so that only the remote client's strings reach heard.
		CASEventManager.getInstance().removeListener(listener);
		events.addListener(client);
		service.sendDescramblingEvent(true, CAS << 16);
		assertEquals("client 4a020000", next());
		events.removeListener(client);
		service.sendDescramblingEvent(true, CAS << 16);
		assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void modulesRegisterUpdateTheirSystemAndUnregister() throws Exception {
		CaModuleApp module = new CaModuleApp(CAS, 0x65);
		module.register(app);
		// Registering produces a failed result whose id is CAS << 16 | 1, which prints as
		// "4a020001".
		assertEquals("fail 4a020001", next());
		assertTrue(Arrays.asList(CASModuleManager.getInstance().getAllRegisterModulePackage()).contains(
				app.getPackageName()));

		// requests for the new system go to the module, which answers
		CASModuleManager.getInstance().updateCASystemId(module, NONE);
		CASModuleManager.getInstance().startDescrambling(NONE, INFO, 0x65);
		assertEquals("ok 4a020000", next());
		CASModuleManager.getInstance().unregisterCASModule(module);
		assertEquals("fail b000002", next());
	}

	@Test
	public void jniListenerHandsTheResultToTheNativeOrIsCancelled() throws Exception {
		CASEventJniListener jni = new CASEventJniListener();
		jni.setNativeCallBack(0x1234);
		jni.registerSelf();
		service.sendDescramblingEvent(true, CAS << 16);
		// waitForResult returns true once the event is delivered, and the shadow records the
		// native callback handle and the success flag it was given.
		assertTrue(jni.waitForResult());
		assertEquals(0x1234, ShadowCASEventJniListener.callBack);
		assertTrue(ShadowCASEventJniListener.success);

		// Registers again with no event to come; cancelRequest on another thread ends the wait
		// with false.
		jni.registerSelf();
		new Thread(jni::cancelRequest).start();
		assertFalse(jni.waitForResult());
	}
}
