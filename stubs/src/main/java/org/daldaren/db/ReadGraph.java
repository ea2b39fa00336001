/* Stand-in for the platform's graph database: the reads that a request performs. */
package org.daldaren.db;

import java.util.Collection;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.Read;

public interface ReadGraph {

	Collection<Resource> getObjects(Resource subject, Resource predicate) throws DatabaseException;

	/** The object, null where there is none. */
	Resource getPossibleObject(Resource subject, Resource predicate) throws DatabaseException;

	/** The object; throws where there is not exactly one. */
	Resource getSingleObject(Resource subject, Resource predicate) throws DatabaseException;

	boolean hasStatement(Resource subject, Resource predicate) throws DatabaseException;

	/** The literal value of the object, null where there is none. */
	<T> T getPossibleRelatedValue(Resource subject, Resource predicate, Class<T> binding) throws DatabaseException;

	/** The names along PartOf, null where a resource on the way has no name. */
	String getPossibleURI(Resource resource) throws DatabaseException;

	/** Adapts the resource with the adapter registered for the class. */
	<T> T adapt(Resource resource, Class<T> clazz) throws DatabaseException;

	<T> T getService(Class<T> clazz);

	Session getSession();

	<T> T sync(Read<T> request) throws DatabaseException;
}
