/*
 * Checks the life cycle of IdtvManager: resourceInit brings up the porting DTV system and loads
 * the saved channel list, a repeated init does no harm, and resourceTerm or resourceForceTerm
 * takes it down, with one listener event each way. Setting txporting.init to fail makes init fail
 * so the retry can be tested. That property is cleared after each test, together with a forced
 * term.
 */
package com.galnovan.idtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.system.DtvListener;

import device.ShadowTxPortingDtvSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdtvManagerTest {
	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();

	/**
	 * One service, 0x65 named One, in transport stream 2; the file written from it is the one
	 * restoreDefault deletes.
	 */
	static final String SAVED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<idtvdb><id>1</id><name>net</name>"
			+ "<nit_version>0</nit_version><service_cnt>1</service_cnt><tsarray length=\"1\"><ts><tsid>2</tsid>"
			+ "<onid>0001</onid><tuneparam delivtype=\"1\"><freqKHz>474000</freqKHz><symKHz>6875</symKHz>"
			+ "<qamApp>3</qamApp></tuneparam><srvarray length=\"1\"><srv><service_id>0065</service_id>"
			+ "<pcrpid>0100</pcrpid><pmtversion>0</pmtversion><pmtpid>0050</pmtpid><name>One</name><type>1</type>"
			+ "<free_ca>0</free_ca><insdt>1</insdt></srv></srvarray></ts></tsarray></idtvdb>\n";

	final List<Integer> events = new ArrayList<Integer>();

	/**
	 * Keeps only the action of each system event, in the order heard.
	 */
	final DtvListener listener = (type, action, param) -> events.add(action);

	@Before
	public void preInit() {
		IdtvManager.mwPreInit(data.getRoot().getPath() + "/");
	}

	@After
	public void term() {
		// Cleared first, so the forced term and later tests do not run with a failing init.
		System.clearProperty("txporting.init");
		IdtvManager.resourceForceTerm();
	}

	@Test
	public void startsRecoversTheSavedChannelsAndStops() throws Exception {
		File saved = new File(data.getRoot(), "idtv-0-0.xml");
		Files.write(saved.toPath(), SAVED.getBytes("UTF-8"));
		IdtvManager.getInstance().registerDtvListener(listener);

		assertTrue(IdtvManager.resourceInit());
		assertTrue(IdtvManager.registerSuperResManager());
		ServiceImp[] services = IdtvDatabase.get(0).listServices();
		assertEquals(1, services.length);
		assertEquals("One", services[0].getServiceName());
		// A second init still returns true but sends no second ACTION_SYS_INITED.
		assertTrue(IdtvManager.resourceInit());
		assertEquals(List.of(DtvListener.ACTION_SYS_INITED), events);

		IdtvManager.getInstance().restoreDefault();
		assertFalse(saved.exists());
		// restoreDefault removes the saved file and empties the database, leaving listServices
		// null.
		assertNull(IdtvDatabase.get(0).listServices());

		assertTrue(IdtvManager.resourceTerm());
		assertFalse(ShadowTxPortingDtvSystem.up);
		assertEquals(List.of(DtvListener.ACTION_SYS_INITED, DtvListener.ACTION_SYS_RELEASED), events);
		// Once the system is down, both term calls return false.
		assertFalse(IdtvManager.resourceTerm());
		assertFalse(IdtvManager.resourceForceTerm());
	}

	@Test
	public void aFailedInitIsRetried() {
		System.setProperty("txporting.init", "fail");
		assertFalse(IdtvManager.resourceInit());
		// Nothing came up, so there is nothing to terminate.
		assertFalse(IdtvManager.resourceTerm());
		System.clearProperty("txporting.init");
		assertTrue(IdtvManager.resourceInit());
		assertTrue(ShadowTxPortingDtvSystem.up);
		assertTrue(IdtvManager.resourceForceTerm());
		assertFalse(ShadowTxPortingDtvSystem.up);
	}
}
