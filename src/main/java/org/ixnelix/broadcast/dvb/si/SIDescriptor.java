package org.ixnelix.broadcast.dvb.si;

/**
 * A descriptor of an SI object.
 */
public interface SIDescriptor {
}
