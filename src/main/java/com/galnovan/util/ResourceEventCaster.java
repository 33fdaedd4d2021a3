package com.galnovan.util;

/**
 * Keeps the listeners of resource status events and hands events to them.
 */
public abstract class ResourceEventCaster extends EventProcessor {
}
