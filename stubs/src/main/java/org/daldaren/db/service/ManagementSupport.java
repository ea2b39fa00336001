/* Stand-in for the platform's graph database: the committed change sets. */
package org.daldaren.db.service;

import java.util.Collection;

import org.daldaren.db.ChangeSetIdentifier;
import org.daldaren.db.exception.DatabaseException;

public interface ManagementSupport {

	/** The change sets with ids from from to to, both included. */
	Collection<ChangeSetIdentifier> getChangeSetIdentifiers(long from, long to) throws DatabaseException;

	/** The id of the newest change set, 0 before the first commit. */
	long getHeadRevisionId() throws DatabaseException;
}
