/* Stand-in for the platform's graph database: a committed change set and its metadata. */
package org.daldaren.db;

import java.util.Map;

public class ChangeSetIdentifier {

	private final long id;
	private final Map<String, byte[]> metadata;

	ChangeSetIdentifier(long id, Map<String, byte[]> metadata) {
		this.id = id;
		this.metadata = metadata;
	}

	public long getId() {
		return id;
	}

	public Map<String, byte[]> getMetadata() {
		return metadata;
	}
}
