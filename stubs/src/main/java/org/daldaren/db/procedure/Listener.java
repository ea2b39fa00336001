/* Stand-in for the platform's graph database: receives the results of a request. */
package org.daldaren.db.procedure;

public interface Listener<T> {

	void execute(T result);

	void exception(Throwable t);

	boolean isDisposed();
}
