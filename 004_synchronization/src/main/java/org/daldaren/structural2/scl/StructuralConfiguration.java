package org.daldaren.structural2.scl;

import org.daldaren.db.Resource;

/**
 * A part of a structural source model.
 */
public interface StructuralConfiguration<Connection> {

	Resource getResource();
}
