package com.galnovan.idtv;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Global static property store. Each set notifies every general listener, then at most one
 * listener keyed to that name.
 */
public class NotifyProperties {

    private static HashMap<String, Object> map = new HashMap<String, Object>();
    private static final ArrayList<CallbackClosure> sChangeCallbacks = new ArrayList<CallbackClosure>();
    private static HashMap<String, CallbackClosure> callBacks = new HashMap<String, CallbackClosure>();

    /**
     * @param key
     *                the property name
     * @param value
     *                the new value of the property
     */
    public static void set(String key, Object value) {

        Object oldValue = null;
        // Notification runs after the put and outside the map lock. oldValue is null when the key
        // was new or held null.
        synchronized (map) {
            oldValue = map.put(key, value);
        }
        // Notify the subscribers
        notifyChange(key, oldValue, value);
    }

    /**
     * @param key
     *                the property name
     * @return the value of the property or null
     */
    public static Object get(String key) {

        synchronized (map) {
            return map.get(key);
        }
    }

    static final class CallbackClosure {
        PropertiesListener listener;
        Object appData;

        CallbackClosure(Object appData, PropertiesListener listener) {
            this.appData = appData;
            this.listener = listener;
        }

        /**
         * Equality uses only the listener, so removal matches an entry whatever appData it was
         * added with.
         */
        public boolean equals(Object o) {
            CallbackClosure closure = (CallbackClosure) o;
            return listener.equals(closure.listener);
        }
    }

    /**
     * Add callback for change events when some {@link #set(String, Object) set}
     * occurs upon any key. The specified <code>appData</code> will be passed
     * to the callback.
     * 
     * @see PropertiesListener
     * @param appData
     * @param callback
     */
    public static void addChangeCallback(Object appData, PropertiesListener callback) {
        synchronized (sChangeCallbacks) {
            sChangeCallbacks.add(new CallbackClosure(appData, callback));
        }
    }

    /**
     * Add callback for change events when some {@link #set(String, Object) set}
     * occurs upon the specified key. The specified <code>appData</code> will
     * be passed to the callback
     * 
     * @param appData
     * @param callback
     */
    public static void addChangeCallback(Object appData, String key, PropertiesListener callback) {
        synchronized (callBacks) {
            // One listener per key; adding another for the same key replaces the first.
            callBacks.put(key, new CallbackClosure(appData, callback));
        }
    }

    /**
     * Remove callback by key
     * 
     * @param key
     */
    public static void removeChangeCallbackByKey(String key) {
        synchronized (callBacks) {
            callBacks.remove(key);
        }
    }

    /**
     * Remove an existing callback (which has been added before, using
     * {@link #addChangeCallback(Object, PropertiesListener)} <b>not</b> keyed
     * by specific property.
     * 
     * @see #addChangeCallback(Object, PropertiesListener)
     * @param callback
     */
    public static void removeChangeCallabck(PropertiesListener callback) {
        synchronized (sChangeCallbacks) {
            // ArrayList.remove drops only the first match, so a listener added twice needs two
            // removals.
            sChangeCallbacks.remove(new CallbackClosure(null, callback));
        }
    }

    private static void notifyChange(String name, Object oldValue, Object newValue) {

        synchronized (sChangeCallbacks) {
            if (sChangeCallbacks.size() > 0) {
                // Iterating a copy lets a listener add or remove general callbacks on this thread
                // without disturbing the loop.
                ArrayList<CallbackClosure> sChangeCallbacksCopy = new ArrayList<CallbackClosure>(
                        sChangeCallbacks);
                for (int i = 0; i < sChangeCallbacksCopy.size(); i++) {
                    CallbackClosure callbackClosure = sChangeCallbacksCopy.get(i);
                    callbackClosure.listener.propertyChange(callbackClosure.appData, name, oldValue,
                            newValue);
                }
            }
        }

        synchronized (callBacks) {
            // The keyed listener runs while callBacks is locked, after all general listeners.
            CallbackClosure callbackClosure = callBacks.get(name);
            if (callbackClosure != null)
                callbackClosure.listener.propertyChange(callbackClosure.appData, name, oldValue,
                        newValue);
        }
    }
}
