package org.daldaren.structural.flattening.synchronization;

import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.structural.flattening.configuration.StructuralComposite;
import org.daldaren.structural2.scl.StructuralComponent;

/**
 * Makes the parts of a flat tree for {@link SynchronizationSupport#create}.
 */
public interface StructuralBuilder<FlatConfiguration, FlatComposite extends FlatConfiguration, FlatComponent extends FlatConfiguration, Connection>
		extends ConnectionBuilder<Connection> {

	/** Makes a composite named name under parent, which is null for the root. */
	FlatComposite newComposite(FlatComposite parent, String name, StructuralComposite<Connection> source) throws DatabaseException;

	FlatComponent newComponent(FlatComposite parent, String name, StructuralComponent<Connection> source) throws DatabaseException;

	/** Sets the component type that a composite was expanded from, or null. */
	void setSourceType(FlatConfiguration configuration, Resource type);

	void setParametrized(FlatComponent component, boolean parametrized);
}
