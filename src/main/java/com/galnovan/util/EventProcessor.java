package com.galnovan.util;

import java.util.Vector;

/**
 * Keeps a list of listeners and hands events to them.
 */
public abstract class EventProcessor {
	protected Vector listeners = new Vector();

	public void addListener(Object listener) {
		listeners.add(listener);
	}

	public void removeListener(Object listener) {
		listeners.remove(listener);
	}

	/**
	 * Hands event to listener, or to every listener when listener is null.
	 */
	public abstract void processEvent(Object listener, Object event);
}
