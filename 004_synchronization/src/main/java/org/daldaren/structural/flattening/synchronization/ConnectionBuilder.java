package org.daldaren.structural.flattening.synchronization;

/**
 * Builds the connections of a flat tree; a component type's configuration is made with one.
 */
public interface ConnectionBuilder<Connection> {
}
