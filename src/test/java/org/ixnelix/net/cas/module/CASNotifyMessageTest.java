package org.ixnelix.net.cas.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.galnovan.service.DcasService;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CASNotifyMessageTest {
	DcasService service;

	@Before
	public void host() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.galnovan.dcas.service.start").setPackage(app.getPackageName());
		service = Robolectric.buildService(DcasService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DcasService.class), service.onBind(intent));
		CASModuleManager.beforeInstance(app);
		CASModuleManager.getInstance();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric sets up its windows at the first one the main thread adds
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		View first = new View(service);
		wm.addView(first, new WindowManager.LayoutParams());
		wm.removeView(first);
	}

	/**
	 * The CA views in the window manager of the service, once there are n and the last is attached
	 * (it is listed before its window attaches it on CAMsgUI).
	 */
	List<View> views(int n) throws InterruptedException {
		ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		List<View> views = List.of();
		for (int i = 0; i < 100 && (views.size() != n || views.get(n - 1).getHandler() == null); i++) {
			try {
				views = wm.getViews();
			} catch (ConcurrentModificationException e) {
				// CAMsgUI is adding a view to the shadow's list
			}
			Thread.sleep(100);
		}
		return views;
	}

	/** Draws v twice on its own thread, as its window does, until it has drawn n texts. */
	static ShadowCanvas draw(View v, int n) throws Exception {
		for (int i = 0;; i++) {
			FutureTask<ShadowCanvas> drawn = new FutureTask<ShadowCanvas>(() -> {
				Canvas c = new Canvas(Bitmap.createBitmap(320, 30, Bitmap.Config.ARGB_8888));
				v.draw(c);
				v.draw(c);
				return shadowOf(c);
			});
			v.getHandler().post(drawn);
			if (drawn.get(5, TimeUnit.SECONDS).getTextHistoryCount() == n || i == 50)
				return drawn.get();
			Thread.sleep(100);
		}
	}

	@Test
	public void osdTextScrollsInTheStripAndMailShowsItsIconWithTheCount() throws Exception {
		CASModuleManager.getInstance().receiveOsdMsg("卡已过期".getBytes("GBK"), new int[] { 0 });
		ShadowCanvas strip = draw(views(1).get(0), 2);
		assertEquals("卡已过期", strip.getDrawnTextEvent(0).text);
		assertTrue(strip.getDrawnTextEvent(1).x < strip.getDrawnTextEvent(0).x);

		CASModuleManager.getInstance().receiveTvMail(1, 0, "com.example.cas", "Mail", 3);
		View icon = views(2).get(1);
		ShadowCanvas mail = draw(icon, 2);
		assertEquals("3", mail.getDrawnTextEvent(0).text);
		assertTrue(mail.getDescription().endsWith("\nBitmap"));
		// a full box (-1): an icon without a count
		CASModuleManager.getInstance().receiveTvMail(1, 0, "com.example.cas", "Mail", -1);
		mail = draw(icon, 0);
		assertEquals(0, mail.getTextHistoryCount());
		assertTrue(mail.getDescription().endsWith("\nBitmap"));
	}
}
