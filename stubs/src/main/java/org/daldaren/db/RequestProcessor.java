/* Stand-in for the platform's graph database: performs requests for a listener. */
package org.daldaren.db;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procedure.Listener;
import org.daldaren.db.request.Read;

public interface RequestProcessor {

	/**
	 * Performs the request and hands its result to the listener, then again after each commit
	 * while the listener is not disposed.
	 */
	<T> void syncRequest(Read<T> request, Listener<T> listener) throws DatabaseException;
}
