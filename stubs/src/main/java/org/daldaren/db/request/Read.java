/* Stand-in for the platform's graph database: a request that the database performs. */
package org.daldaren.db.request;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

public interface Read<T> {

	T perform(ReadGraph graph) throws DatabaseException;
}
