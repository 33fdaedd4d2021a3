package com.galnovan.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.ixnelix.net.cas.module.interfaces.ICASModule;
import org.ixnelix.net.cas.module.interfaces.ICASModuleManager;
import org.ixnelix.net.cas.module.interfaces.TXDesInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DvbServiceTest {
	/** The binder as another process sees it: no local interface, every call marshalled. */
	static IBinder remote(IBinder target) {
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

	@Test
	public void registersAModuleThroughTheBinderAndRefusesItTwice() throws Exception {
		IDvbService service = IDvbService.Stub.asInterface(remote(new DvbService(RuntimeEnvironment.getApplication())));
		ICASModuleManager modules = ICASModuleManager.Stub.asInterface(remote(service.getICasModuleManager().asBinder()));
		Module module = new Module();

		modules.registerCASModule(module, 0x4a02, 1, "com.example.cas");
		try {
			assertArrayEquals(new String[] { "com.example.cas" }, modules.getAllRegisterModulePackage());
			modules.registerCASModule(module, 0x4a02, 1, "com.example.cas");
			fail("a module registered twice is refused");
		} catch (IllegalArgumentException expected) {
		} finally {
			modules.unregisterCASModule(module);
		}
		assertNotEquals(0, module.id);
	}
}
