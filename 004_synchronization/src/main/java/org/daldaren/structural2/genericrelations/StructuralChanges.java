/*
 * Carries the structural changes of a change set by model and turns them into bytes and back.
 * serialise writes a model count, then for each model its id, its change count and each change's
 * kind byte followed by the resource ids it names; deserialise reads that layout back, mapping ids
 * to resources through a session. The kind byte is a change class's position in KINDS, and
 * deserialise numbers kinds in the same order.
 */
package org.daldaren.structural2.genericrelations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daldaren.db.Resource;
import org.daldaren.db.Session;

/**
 * The structural changes of a change set by model, carried in its metadata under this class's
 * name. The bytes hold, by model, its id and its changes, each a kind and the ids it names.
 */
public class StructuralChanges {

	/**
	 * The position here is the kind byte: 0 ComponentModification, 1 ConnectionChange, 2
	 * ComponentAddition, 3 ComponentRemoval, 4 ComponentTypeModification; deserialise depends on
	 * this order, so moving an entry changes how stored bytes are read.
	 */
	private static final List<Class<?>> KINDS = Arrays.asList(ComponentModification.class, ConnectionChange.class,
			ComponentAddition.class, ComponentRemoval.class, ComponentTypeModification.class);

	public final Map<Resource, Change[]> modelChanges;

	public StructuralChanges(Map<Resource, Change[]> modelChanges) {
		this.modelChanges = modelChanges;
	}

	public abstract static class Change {

		/**
		 * Ids are written in this order, and deserialise reads two of them for additions and
		 * removals and one for every other kind.
		 */
		abstract Resource[] resources();
	}

	public static class ComponentModification extends Change {

		public final Resource component;

		public ComponentModification(Resource component) {
			this.component = component;
		}

		Resource[] resources() {
			return new Resource[] { component };
		}
	}

	public static class ConnectionChange extends Change {

		public final Resource connection;

		public ConnectionChange(Resource connection) {
			this.connection = connection;
		}

		Resource[] resources() {
			return new Resource[] { connection };
		}
	}

	public static class ComponentAddition extends Change {

		public final Resource parent;
		public final Resource component;

		public ComponentAddition(Resource parent, Resource component) {
			this.parent = parent;
			this.component = component;
		}

		Resource[] resources() {
			return new Resource[] { parent, component };
		}
	}

	public static class ComponentRemoval extends Change {

		public final Resource parent;
		public final Resource component;

		public ComponentRemoval(Resource parent, Resource component) {
			this.parent = parent;
			this.component = component;
		}

		Resource[] resources() {
			return new Resource[] { parent, component };
		}
	}

	public static class ComponentTypeModification extends Change {

		public final Resource componentType;

		public ComponentTypeModification(Resource componentType) {
			this.componentType = componentType;
		}

		Resource[] resources() {
			return new Resource[] { componentType };
		}
	}

	public byte[] serialise() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			// One model holding an addition and a modification takes 4 + 8 + 4 + (1 + 16) + (1 +
			// 8) = 42 bytes.
			out.writeInt(modelChanges.size());
			for (Map.Entry<Resource, Change[]> entry : modelChanges.entrySet()) {
				out.writeLong(entry.getKey().getResourceId());
				out.writeInt(entry.getValue().length);
				for (Change change : entry.getValue()) {
					// The kind is looked up by exact class, so a subclass of one of these changes
					// is not found in the list.
					out.writeByte(KINDS.indexOf(change.getClass()));
					for (Resource r : change.resources())
						out.writeLong(r.getResourceId());
				}
			}
		} catch (IOException e) {
			// Writing to an in-memory stream does not fail on I/O, so the checked exception is
			// only rethrown as unchecked.
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	public static StructuralChanges deserialise(Session session, byte[] input) {
		// A LinkedHashMap keeps the models in the order they appear in the bytes.
		Map<Resource, Change[]> modelChanges = new LinkedHashMap<Resource, Change[]>();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(input))) {
			// A count of zero or less gives an empty map.
			for (int models = in.readInt(); models > 0; models--) {
				Resource model = session.getResource(in.readLong());
				Change[] changes = new Change[in.readInt()];
				for (int i = 0; i < changes.length; i++) {
					int kind = in.readByte();
					// The first id is read for every kind; a second one follows only for kinds 2
					// and 3.
					Resource first = session.getResource(in.readLong());
					// Any kind byte other than 0 to 3 is read as a ComponentTypeModification.
					if (kind == 0)
						changes[i] = new ComponentModification(first);
					else if (kind == 1)
						changes[i] = new ConnectionChange(first);
					else if (kind == 2)
						changes[i] = new ComponentAddition(first, session.getResource(in.readLong()));
					else if (kind == 3)
						changes[i] = new ComponentRemoval(first, session.getResource(in.readLong()));
					else
						changes[i] = new ComponentTypeModification(first);
				}
				modelChanges.put(model, changes);
			}
		} catch (IOException e) {
			// Input that ends early raises an EOFException, which surfaces here as an
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		return new StructuralChanges(modelChanges);
	}
}
