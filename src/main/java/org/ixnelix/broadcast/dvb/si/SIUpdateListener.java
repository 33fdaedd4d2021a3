package org.ixnelix.broadcast.dvb.si;

/**
 * Hears updates of SI objects.
 */
public interface SIUpdateListener {
}
