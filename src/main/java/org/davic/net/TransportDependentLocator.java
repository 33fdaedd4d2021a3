package org.davic.net;

/**
 * A locator that only has a meaning within one transport network.
 */
public interface TransportDependentLocator {
}
