package org.daldaren.structural.flattening.synchronization;

import java.util.Map;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.structural2.scl.StructuralComponent;
import org.daldaren.structural2.scl.StructuralConfiguration;

/**
 * Reads and changes an existing flat tree for the synchronizations of {@link SynchronizationSupport}.
 */
public interface StructuralUpdater<FlatConfiguration, FlatComposite extends FlatConfiguration, FlatComponent extends FlatConfiguration, Connection>
		extends StructuralBuilder<FlatConfiguration, FlatComposite, FlatComponent, Connection> {

	boolean isComposite(FlatConfiguration configuration);

	/** The children of a composite by name. */
	Map<String, FlatConfiguration> getChildMap(FlatConfiguration composite);

	void remove(ReadGraph g, FlatComposite parent, String name) throws DatabaseException;

	/** Builds the child name of parent from the source. */
	void create(ReadGraph g, FlatComposite parent, String name, StructuralConfiguration<Connection> source) throws DatabaseException;

	/** Brings a leaf in line with its source; flags tell what changed. */
	void update(FlatComponent target, StructuralComponent<Connection> source, int flags) throws DatabaseException;

	Resource getSourceType(FlatComposite composite);

	boolean isParametrized(FlatComponent component);
}
