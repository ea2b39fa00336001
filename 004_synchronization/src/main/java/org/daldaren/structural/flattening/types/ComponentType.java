package org.daldaren.structural.flattening.types;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.structural.flattening.configuration.StructuralComposite;
import org.daldaren.structural.flattening.synchronization.ConnectionBuilder;
import org.daldaren.structural2.scl.StructuralComponent;

/**
 * A component type with a definition, as g.adapt(type, ComponentType.class) gives it.
 */
public interface ComponentType<Connection> {

	/** The definition's configuration for one component of this type. */
	StructuralComposite<Connection> getConfiguration(ReadGraph g, StructuralComponent<Connection> component,
			ConnectionBuilder<Connection> builder) throws DatabaseException;
}
