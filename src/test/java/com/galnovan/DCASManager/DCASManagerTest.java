/*
 * Tests DcasService under Robolectric against a local HTTP download server and a stubbed package
 * installer. One test server and data folder are shared by all tests. Before each test, every file
 * except the config is removed from the data folder. A test puts APKs and an app list on the site
 * or in the data folder, starts the service, and checks which files remain and what installFile
 * and deleteFile contain. A separate test writes those two lists, restarts the service and drives
 * the installer's reported statuses by hand.
 */
package com.galnovan.DCASManager;

import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static android.content.pm.PackageInstaller.STATUS_FAILURE;
import static android.content.pm.PackageInstaller.STATUS_SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galnovan.idtv.IdtvManager;
import com.galnovan.service.DcasService;
import com.sun.net.httpserver.HttpServer;

import dlserver.DownloadServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DCASManagerTest.Installer.class)
public class DCASManagerTest {
	/** The system installer's part: it keeps each commit's status receiver and reports when the test does. */
	@Implements(PackageInstaller.Session.class)
	public static class Installer extends ShadowPackageInstaller.ShadowSession {
		/**
		 * Static and never cleared, so it holds status receivers in commit order across the whole
		 * run.
		 */
		static final List<IntentSender> committed = new ArrayList<IntentSender>();

		@Implementation
		protected void commit(IntentSender statusReceiver) {
			// Storing without reporting means no install status arrives until a test calls
			// sendIntent on a stored sender.
			committed.add(statusReceiver);
		}
	}

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static so the folders, server and port survive between test methods; serve creates them only
	 * once.
	 */
	static File site, apps;

	static HttpServer server;

	static int port;

	final Application app = RuntimeEnvironment.getApplication();

	ServiceController<DcasService> service;

	@Before
	public void serve() throws Exception {
		// True only on the first test; later tests reuse the running server.
		if (server == null) {
			site = tmp.newFolder("site");
			apps = tmp.newFolder("data", "dcasmanager");
			// Asks for port 0, then reads back the port actually bound so the config can name it.
			server = DownloadServer.start(site, 0);
			port = server.getAddress().getPort();
			// Points the service at the loopback server, whose list is served from site at
			// /list.xml.
			write(new File(apps, "dlconfig.xml"), "<dlconfig><server addr=\"127.0.0.1\" port=\"" + port
					+ "\"/><sync path=\"/list.xml\"/></dlconfig>");
			// Given the data folder, the parent of dcasmanager, with a trailing slash.
			IdtvManager.mwPreInit(apps.getParent() + "/");
		}
		// Clears files left by the previous test but keeps the shared config.
		for (File f : apps.listFiles())
			if (!f.getName().equals("dlconfig.xml"))
				f.delete();
	}

	@After
	public void stop() {
		// Every test must set service first, or this throws NullPointerException.
		service.destroy();
	}

	static void write(File file, String text) throws Exception {
		Files.writeString(file.toPath(), text);
	}

	static String read(String name) throws Exception {
		return Files.readString(new File(apps, name).toPath());
	}

	static List<String> box() {
		String[] names = apps.list();
		// Sorted so comparisons with List.of do not depend on directory order.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/** An APK of package pkg, packaged by Debian's aapt. */
	static void apk(File file, String pkg) throws Exception {
		File manifest = new File(tmp.newFolder(), "AndroidManifest.xml");
		write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>");
		// Needs aapt on the PATH and the framework resources at this path; a nonzero exit fails
		// the test here.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/"
				+ "framework-res.apk", "-F", file.getPath()).inheritIO().start().waitFor());
	}

	/** The server's list: name, version and download path of each app. */
	static void list(String... app) throws Exception {
		StringBuilder xml = new StringBuilder("<casapps>");
		// Arguments come in triples; list("ca-up", "2", "/up.apk") writes one casapp with that
		// name, version and download path.
		for (int i = 0; i < app.length; i += 3)
			xml.append("<casapp name=\"" + app[i] + "\" version=\"" + app[i + 1] + "\" provider=\"op\">"
					+ "<download>" + app[i + 2] + "</download></casapp>");
		write(new File(site, "list.xml"), xml + "</casapps>");
	}

	/** Starts the service, sends START_DOWN as the box does and waits for the sync on the CASDownload thread. */
	void startDown() {
		service = Robolectric.buildService(DcasService.class).create();
		app.sendBroadcast(new Intent("com.galnovan.dcas.action.START_DOWN"));
		// The main looper runs first so the broadcast is delivered and work is queued on
		// CASDownload before that looper is idled.
		shadowMainLooper().idle();
		// The download thread is found by name because its looper is not held anywhere else.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().equals("CASDownload"))
				shadowOf(looper).idle();
	}

	@Test
	public void syncDownloadsTheNewAppsAndListsWhatTheNextStartInstallsAndRemoves() throws Exception {
		apk(new File(site, "up.apk"), "com.example.up");
		write(new File(site, "junk.apk"), "not an APK");
		list("ca-up", "2", "/up.apk", "junk", "1", "/junk.apk");
		write(new File(apps, "ca_up-1.apk"), "old");
		write(new File(apps, "ca_old-1.apk"), "old");
		startDown();
		// The file name comes from list entry "ca-up", version "2": "ca_up-2.apk", holding the
		// same bytes as up.apk.
		assertArrayEquals(Files.readAllBytes(new File(site, "up.apk").toPath()),
				Files.readAllBytes(new File(apps, "ca_up-2.apk").toPath()));
		// Nothing is installed or removed yet, and no file is stored for the junk entry.
		assertEquals(List.of("ca_old-1.apk", "ca_up-1.apk", "ca_up-2.apk", "deleteFile", "dlconfig.xml", "installFile"),
				box());
		assertEquals("ca_up-2.apk\n", read("installFile"));
		// Compared as sets because the line order is not fixed.
		assertEquals(Set.of("ca_old-1.apk", "ca_up-1.apk"), Set.of(read("deleteFile").split("\n")));
	}

	@Test
	public void theNextStartInstallsAndRemovesTheListedApps() throws Exception {
		apk(new File(apps, "ca_new-2.apk"), "com.example.newca");
		apk(new File(apps, "ca_bad-1.apk"), "com.example.bad");
		apk(new File(apps, "ca_gone-1.apk"), "com.example.gone");
		PackageInfo gone = new PackageInfo();
		gone.packageName = "com.example.gone";
		PackageManager pm = app.getPackageManager();
		// Installed in the shadow package manager so that removing ca_gone can uninstall a real
		// entry.
		shadowOf(pm).installPackage(gone);
		write(new File(apps, "installFile"), "ca_new-2.apk\nca_bad-1.apk\n");
		write(new File(apps, "deleteFile"), "ca_gone-1.apk\n");
		service = Robolectric.buildService(DcasService.class).create();
		// Runs the queued uninstall callbacks so the package removal takes effect.
		shadowOf(pm).doPendingUninstallCallbacks();
		assertThrows(PackageManager.NameNotFoundException.class, () -> pm.getPackageInfo("com.example.gone", 0));
		// The two lists and the removed APK are gone; ca_new and ca_bad stay until the installer
		// reports.
		assertEquals(List.of("ca_bad-1.apk", "ca_new-2.apk", "dlconfig.xml"), box());

		// the installer reports: ca_new installed, ca_bad failed
		Installer.committed.get(0).sendIntent(app, 0, new Intent().putExtra(EXTRA_STATUS, STATUS_SUCCESS), null, null);
		// Stored senders are indexed in installFile order: ca_new first, ca_bad second.
		Installer.committed.get(1).sendIntent(app, 0, new Intent().putExtra(EXTRA_STATUS, STATUS_FAILURE), null, null);
		shadowMainLooper().idle();
		// Only one EXEC broadcast is expected, for the one successful install.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.galnovan.dcas.action.EXEC".equals(i.getAction())).count());
	}

	@Test
	public void keepsTheAppsWhoseApkIsNotThereOrThatAreAtTheListedVersion() throws Exception {
		apk(new File(site, "same.apk"), "com.example.same");
		// lost.apk is not on the site, and ca-same is listed at the version already in the box.
		list("ca-lost", "2", "/lost.apk", "ca-same", "1", "/same.apk");
		write(new File(apps, "ca_lost-1.apk"), "old");
		write(new File(apps, "ca_same-1.apk"), "old");
		startDown();
		assertEquals(List.of("ca_lost-1.apk", "ca_same-1.apk", "dlconfig.xml"), box());
		// Unchanged contents show that ca_same was not downloaded again.
		assertEquals("old", read("ca_same-1.apk"));
	}

	@Test
	public void keepsTheAppsWhenTheServerDoesNotAnswer() throws Exception {
		apk(new File(site, "new.apk"), "com.example.newca");
		list("ca-new", "1", "/new.apk");
		write(new File(apps, "ca_a-1.apk"), "old");
		// Stopping with delay 0 closes the server at once, so the sync finds nothing listening.
		server.stop(0);
		try {
			startDown();
		} finally {
			// Restarted on the same port because dlconfig.xml names it and later tests share the
			// server.
			server = DownloadServer.start(site, port);
		}
		// No installFile or deleteFile is written when the list cannot be fetched.
		assertEquals(List.of("ca_a-1.apk", "dlconfig.xml"), box());
	}
}
