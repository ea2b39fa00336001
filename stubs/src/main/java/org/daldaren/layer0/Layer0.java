/* Stand-in for the platform's graph database: the relations of its base ontology. */
package org.daldaren.layer0;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;

public class Layer0 {

	public final Resource PartOf;
	public final Resource HasName;
	public final Resource HasDomain;
	public final Resource InstanceOf;

	private Layer0(Session session) {
		PartOf = session.getBuiltin("L0.PartOf");
		HasName = session.getBuiltin("L0.HasName");
		HasDomain = session.getBuiltin("L0.HasDomain");
		InstanceOf = session.getBuiltin("L0.InstanceOf");
	}

	public static Layer0 getInstance(ReadGraph g) {
		return new Layer0(g.getSession());
	}
}
