package org.davic.net.tuning;

/**
 * The kind of delivery system a network interface is connected to.
 */
public interface DeliverySystemType {
}
