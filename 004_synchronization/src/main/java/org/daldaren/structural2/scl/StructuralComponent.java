/*
 * Extends a structural configuration with two graph reads: the component's type resource and
 * whether it is parametrized.
 */
package org.daldaren.structural2.scl;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;

/**
 * A component of a structural source model.
 */
public interface StructuralComponent<Connection> extends StructuralConfiguration<Connection> {

	Resource getType(ReadGraph g) throws DatabaseException;

	boolean isParametrized(ReadGraph g) throws DatabaseException;
}
