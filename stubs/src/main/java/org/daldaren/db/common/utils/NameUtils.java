/* Stand-in for the platform's graph database: names of resources for messages. */
package org.daldaren.db.common.utils;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.layer0.Layer0;

public class NameUtils {

	/** The resource's name, or the resource itself where it has none; with id, both. */
	public static String getSafeName(ReadGraph g, Resource resource, boolean id) throws DatabaseException {
		String name = g.getPossibleRelatedValue(resource, Layer0.getInstance(g).HasName, Bindings.STRING);
		return name == null ? resource.toString() : id ? name + " " + resource : name;
	}
}
