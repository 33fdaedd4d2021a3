/*
 * Hands one CA request's result to a thread waiting in Java and, optionally, to native code
 * through a stored callback handle. registerSelf adds this object to the CASEventManager singleton
 * and sets isLock. receiveCASEvent stores the result, clears isLock, wakes one waiter and then
 * calls the native callback. waitForResult blocks while isLock is set, then unregisters and
 * returns the stored result. cancelRequest ends a pending wait with a false result. All of these
 * steps are guarded by the same lock object.
 */
package org.ixnelix.net.cas.event;

import android.util.Log;

public class CASEventJniListener implements CASEventListener {
	static {
		System.loadLibrary("davic_jni");
	}

	private static final String TAG = "CASEventJniListener";
	private boolean hasRegisted = false;
	private boolean isSuccess = false;
	private boolean isLock = false;
	private Object lock = new Object();
	/**
	 * Zero means no native callback is set, and receiveCASEvent then skips the native call.
	 */
	private int nativeCallBack = 0;

	private native void callNativeCallBack(int callBack, boolean isSuccess);

	public void registerSelf() {
		Log.d(TAG, "call registerSelf");
		synchronized (lock) {
			CASEventManager.getInstance().addListener(this);
			isLock = true;
		}
	}

	public void unregisterSelf() {
		Log.d(TAG, "call registerSelf");
		synchronized (lock) {
			CASEventManager.getInstance().removeListener(this);
			isLock = false;
		}
	}

	public void setNativeCallBack(int callback) {
		nativeCallBack = callback;
	}

	public void receiveCASEvent(CASEventInfo aCASEventInfo,
			CASAppInfo aCASAppInfo, boolean isSuccess, int callId) {
		Log.d(TAG, "call receiveCASEvent");
		synchronized (lock) {
			Log.d(TAG, "receiveCASEvent is called");
			this.isSuccess = isSuccess;
			isLock = false;
			// The waiter can only leave wait after this block releases the lock, so it always sees
			// the isSuccess written just above.
			lock.notify();
			if (nativeCallBack != 0) {
				callNativeCallBack(nativeCallBack, isSuccess);
			}
		}
	}

	public boolean waitForResult() {
		synchronized (lock) {
			// A loop rather than a single check, so a spurious wakeup keeps waiting. If the result
			// came before this call, isLock is already false and the stored result is returned at
			// once.
			while (isLock) {
				Log.d(TAG, "isLock is true");
				try {
					Log.d(TAG, "try wait");
					lock.wait();
					Log.d(TAG, "after wait");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			CASEventManager.getInstance().removeListener(this);
			return isSuccess;
		}
	}

	public void cancelRequest() {
		Log.d(TAG, "cancelRequest:isLock is " + isLock);
		synchronized (lock) {
			// Only a pending request is cancelled, so a result that already arrived is not
			// overwritten with false.
			if (isLock) {
				isSuccess = false;
				isLock = false;
				Log.d(TAG, "try notify");
				lock.notify();
			}
		}
	}
}
