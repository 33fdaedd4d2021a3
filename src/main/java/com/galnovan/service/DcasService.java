package com.galnovan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Publishes DvbService to the CA modules and the player, which bind to it with the action
 * com.galnovan.dcas.service.start.
 */
public class DcasService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new DvbService(this);
	}
}
