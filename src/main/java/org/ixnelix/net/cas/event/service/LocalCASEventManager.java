/*
 * Service-side singleton that keeps the remote ICASEventListener binders and sends each of them CA
 * results. Each listener is wrapped in a death recipient, so a listener whose process dies removes
 * itself. addListener links to death before adding, removeListener matches by binder identity, and
 * notifyListener calls each listener on a snapshot outside the lock. All list changes synchronize
 * on mListeners, both on binder threads and in death callbacks.
 */
package org.ixnelix.net.cas.event.service;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import org.ixnelix.net.cas.event.interfaces.ICASEventListener;
import org.ixnelix.net.cas.event.interfaces.ICASEventManager;

public class LocalCASEventManager extends ICASEventManager.Stub {
	public static final int CAS_EVENT_CAS_STATUS = 0;

	public static final int CAS_EVENT_MODULE_REGISTER = 1;
	public static final int CAS_EVENT_MODULE_UNREGISTER = 2;
	private static final String TAG = "LocalCASEventManager";
	private ArrayList<CASEventBinderListener> mListeners = null;
	/**
	 * Created eagerly when the class loads, so getInstance never builds it twice.
	 */
	private static LocalCASEventManager casEventManager = new LocalCASEventManager();

	private LocalCASEventManager() {
		mListeners = new ArrayList<CASEventBinderListener>();
	}

	public static LocalCASEventManager getInstance() {
		return casEventManager;
	}

	private final class CASEventBinderListener implements IBinder.DeathRecipient {
		final ICASEventListener mListener;

		CASEventBinderListener(ICASEventListener listener) {
			mListener = listener;
		}

		@Override
		public void binderDied() {
			Log.d(TAG, "An ICASEventListener has died!");
			synchronized (mListeners) {
				mListeners.remove(this);
				// Unlinked after death so the binder no longer holds this recipient.
				mListener.asBinder().unlinkToDeath(this, 0);
			}
		}

	}

	@Override
	public void addListener(ICASEventListener aCASEventListener) {
		if (aCASEventListener == null)
			return;
		synchronized (mListeners) {
			CASEventBinderListener bl = new CASEventBinderListener(
					aCASEventListener);
			try {
				// linkToDeath throws RemoteException when the binder is already dead. The listener
				// is then not added.
				aCASEventListener.asBinder().linkToDeath(bl, 0);
				mListeners.add(bl);
				Log.i(TAG, "a aCASEventListener is comming,size is "
						+ mListeners.size());
			} catch (RemoteException rex) {
				Log.e(TAG, "Failed to link to listener death");
			}
		}
	}

	@Override
	public void removeListener(ICASEventListener aCASEventListener) {
		if (aCASEventListener == null)
			return;
		synchronized (mListeners) {
			for (CASEventBinderListener bl : mListeners) {
				// Compares listeners by their binder (each call unmarshals a fresh proxy) and removes the
				// first match only. Returning right away avoids iterating a list that was just changed.
				if (bl.mListener.asBinder() == aCASEventListener.asBinder()) {
					// Removes by index of the wrapper found, which is the same object bl.
					mListeners.remove(mListeners.indexOf(bl));
					return;
				}
			}
		}
	}

	public void notifyListener(boolean isSuccess, int callId) {
		// A copy taken under the list's lock: binder threads add and remove listeners meanwhile.
		CASEventBinderListener[] listeners;
		synchronized (mListeners) {
			listeners = mListeners.toArray(new CASEventBinderListener[0]);
		}
		int size = listeners.length;
		if (size == 0) {
			System.out.println("[DCAS]======no listener");
			return;
		} else {
			Log.d(TAG, "I try notify client :" + isSuccess);
			for (int i = 0; i < size; i++) {
				CASEventBinderListener aCASEventListener = listeners[i];
				// Each call is a synchronous binder transaction. It runs outside the lock, so a
				// slow listener does not block add or remove calls.
				try {
					aCASEventListener.mListener.receiveCASEvent(isSuccess,
							callId);
				} catch (Exception ex) {
					Log.d(TAG, "error when call receiveCASEvent");
				}
			}
		}
	}
}
