package org.daldaren.structural.stubs;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;

/**
 * The relations of the structural ontology.
 */
public class StructuralResource2 {

	/** From a component type to its definition. */
	public final Resource IsDefinedBy;
	/** From a connection to the joins it takes part in. */
	public final Resource IsJoinedBy;
	/** From a join to the connections it joins. */
	public final Resource Joins;
	/** From a connection to the relation of a component type that it is bound to. */
	public final Resource Binds;
	/** From a connection to the components it connects. */
	public final Resource Connects;

	private StructuralResource2(Session session) {
		IsDefinedBy = session.getBuiltin("STR.IsDefinedBy");
		IsJoinedBy = session.getBuiltin("STR.IsJoinedBy");
		Joins = session.getBuiltin("STR.Joins");
		Binds = session.getBuiltin("STR.Binds");
		Connects = session.getBuiltin("STR.Connects");
	}

	public static StructuralResource2 getInstance(ReadGraph g) {
		return new StructuralResource2(g.getSession());
	}
}
