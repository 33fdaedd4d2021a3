package com.galnovan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galnovan.DCASManager.DCASManager;

/**
 * Publishes DvbService to the CA modules and the player, which bind to it with the action
 * com.galnovan.dcas.service.start. While it runs, DCASManager keeps the box's CA apps in step.
 */
public class DcasService extends Service {
	@Override
	public void onCreate() {
		DCASManager.getInstance().setContext(this);
		DCASManager.getInstance().init();
	}

	@Override
	public void onDestroy() {
		DCASManager.getInstance().destroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new DvbService(this);
	}
}
