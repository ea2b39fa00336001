/*
 * Extends a source configuration with named children read through a ReadGraph: getChildNames lists
 * the names, and getChild gives the configuration for one of them.
 */
package org.daldaren.structural.flattening.configuration;

import java.util.Set;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.structural2.scl.StructuralConfiguration;

/**
 * A source configuration that holds named children.
 */
public interface StructuralComposite<Connection> extends StructuralConfiguration<Connection> {

	Set<String> getChildNames(ReadGraph g) throws DatabaseException;

	StructuralConfiguration<Connection> getChild(ReadGraph g, String name) throws DatabaseException;
}
