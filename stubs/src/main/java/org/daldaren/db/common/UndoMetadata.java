/* Stand-in for the platform's graph database: the metadata of an undo or redo change set. */
package org.daldaren.db.common;

import java.nio.ByteBuffer;

import org.daldaren.db.Session;

public class UndoMetadata {

	private final boolean redo;
	private final long beginCSId;
	private final long endCSId;

	/** An undo, or with redo a redo, of the change sets from beginCSId to endCSId. */
	public UndoMetadata(boolean redo, long beginCSId, long endCSId) {
		this.redo = redo;
		this.beginCSId = beginCSId;
		this.endCSId = endCSId;
	}

	public boolean isRedo() {
		return redo;
	}

	public long getBeginCSId() {
		return beginCSId;
	}

	public long getEndCSId() {
		return endCSId;
	}

	public byte[] serialise() {
		return ByteBuffer.allocate(17).put((byte) (redo ? 1 : 0)).putLong(beginCSId).putLong(endCSId).array();
	}

	public static UndoMetadata deserialise(Session session, byte[] input) {
		ByteBuffer buffer = ByteBuffer.wrap(input);
		return new UndoMetadata(buffer.get() != 0, buffer.getLong(), buffer.getLong());
	}
}
