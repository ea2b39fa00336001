/*
 * Builds a small model in a session, reads it as a source configuration through GraphComposite and
 * GraphComponent, and flattens it into FlatNodes through FlatUpdater and SynchronizationSupport.
 * main creates the tree, then adds component c and changes a's parameter, commits with
 * StructuralChanges metadata and synchronizes partially over just that commit; it then removes b
 * and synchronizes fully. The updater's log is cleared before each synchronization so that it
 * shows only that step's created, removed and updated nodes. Component types reach their
 * definitions through a ComponentType adapter registered in Model.
 */
package org.daldaren.structural.flattening.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.common.utils.NameUtils;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.layer0.Layer0;
import org.daldaren.structural.flattening.configuration.StructuralComposite;
import org.daldaren.structural.flattening.synchronization.StructuralUpdater;
import org.daldaren.structural.flattening.synchronization.SynchronizationSupport;
import org.daldaren.structural.flattening.types.ComponentType;
import org.daldaren.structural.stubs.StructuralResource2;
import org.daldaren.structural2.genericrelations.StructuralChanges;
import org.daldaren.structural2.genericrelations.StructuralChanges.Change;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentAddition;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentModification;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentRemoval;
import org.daldaren.structural2.scl.StructuralComponent;
import org.daldaren.structural2.scl.StructuralConfiguration;

/**
 * Does the caller's part for {@link SynchronizationSupport}: a small model in a database session,
 * a source configuration read from it, the ComponentType adapter and an updater over plain flat
 * nodes. It creates the flat tree, synchronizes it partially after a commit and fully after a
 * removal.
 */
public class SynchronizationExample {

	/**
	 * Model.hasParameter and GraphComponent.isParametrized both look the relation up by this name,
	 * so they stay the same relation.
	 */
	static final String HAS_PARAMETER = "Example.HasParameter";

	public static void main(String[] args) throws DatabaseException {
		Model model = new Model();
		Session g = model.session;
		FlatUpdater updater = new FlatUpdater(g);
		GraphComposite source = new GraphComposite(model.root);

		// A null parent makes this the root; the result is cast because FlatUpdater builds only
		// FlatNodes.
		FlatNode tree = (FlatNode) SynchronizationSupport.create(g, updater, null, "Model", source);
		System.out.println("Created:\n" + tree.print(g));

		// The revision before the change is kept so that the partial synchronization can start at
		// before + 1 and cover only the new commit.
		long before = g.getHeadRevisionId();
		Resource c = model.component(model.root, "c", model.leaf, false);
		g.claimValue(model.a, model.hasParameter, 2.0);
		// The change set's metadata records c added under root and a modified, the two edits just
		// made.
		long revision = model.commit(new ComponentAddition(model.root, c), new ComponentModification(model.a));
		updater.log.clear();
		SynchronizationSupport.partialSynchronization(g, updater, null, "Model", source, tree, before + 1, revision);
		System.out.println("Partial synchronization of change set " + revision + ": " + updater.log + "\n" + tree.print(g));

		// Removing the PartOf statement takes b out of GraphComposite.components, so the full
		// synchronization no longer finds it among root's children.
		g.deny(model.b, model.L0.PartOf, model.root);
		model.commit(new ComponentRemoval(model.root, model.b));
		updater.log.clear();
		SynchronizationSupport.fullSynchronization(g, updater, null, "Model", source, tree);
		System.out.println("Full synchronization after removing b: " + updater.log + "\n" + tree.print(g));
		System.out.println("Current revision after " + revision + ": " + SynchronizationSupport.getCurrentRevisionId(g, revision));
	}

	/**
	 * The example model: the root composite Model holds the types Leaf and Pump, whose definition
	 * holds the components motor (parametrized) and valve, the components a (parametrized), b and
	 * p1 (a Pump), and the connection c1 between a and b.
	 */
	public static class Model {
		public final Session session = new Session();
		public final Layer0 L0 = Layer0.getInstance(session);
		public final StructuralResource2 STR = StructuralResource2.getInstance(session);
		/** A component that has a parameter value is parametrized. */
		public final Resource hasParameter = session.getBuiltin(HAS_PARAMETER);
		/**
		 * Field initializers run top to bottom, so L0, STR and hasParameter are set before named
		 * and component use them; moving these fields above them would pass null.
		 */
		public final Resource root = named(null, "Model");
		public final Resource leaf = named(root, "Leaf");
		public final Resource pump = named(root, "Pump");
		/**
		 * The definition is a part of pump without InstanceOf, so it is not listed as a component
		 * of anything.
		 */
		public final Resource definition = named(pump, "PumpDefinition");
		public final Resource motor = component(definition, "motor", leaf, true);
		public final Resource a = component(root, "a", leaf, true);
		public final Resource b = component(root, "b", leaf, false);
		public final Resource p1 = component(root, "p1", pump, false);
		public final Resource c1 = named(root, "c1");

		public Model() {
			// valve has no field and is made here, after the fields, as the second component of
			// the definition.
			component(definition, "valve", leaf, false);
			session.claim(pump, STR.IsDefinedBy, definition);
			session.claim(c1, STR.Connects, a);
			session.claim(c1, STR.Connects, b);
			// The adapter ignores the component and builder and returns the configuration of the
			// type's single IsDefinedBy object; for pump that is the definition, holding motor and
			// valve.
			session.registerAdapter(ComponentType.class, type -> (graph, component, builder) ->
					new GraphComposite(graph.getSingleObject(type, StructuralResource2.getInstance(graph).IsDefinedBy)));
		}

		public Resource named(Resource parent, String name) {
			Resource r = session.newResource();
			session.claimValue(r, L0.HasName, name);
			// Only the root has no parent and so no PartOf statement.
			if (parent != null)
				session.claim(r, L0.PartOf, parent);
			return r;
		}

		public Resource component(Resource parent, String name, Resource type, boolean parametrized) {
			Resource r = named(parent, name);
			session.claim(r, L0.InstanceOf, type);
			if (parametrized)
				session.claimValue(r, hasParameter, 1.0);
			return r;
		}

		/** Commits a change set whose metadata holds the changes of the model. */
		public long commit(Change... changes) {
			// root is the only model key, and every change is filed under it.
			byte[] bytes = new StructuralChanges(Collections.singletonMap(root, changes)).serialise();
			// The serialized changes travel under the StructuralChanges class name, and the
			// commit's revision id is returned to main.
			return session.commit(Collections.singletonMap(StructuralChanges.class.getName(), bytes));
		}
	}

	/** A composite of the source: the root or a component type's definition. */
	public static class GraphComposite implements StructuralComposite<Resource> {
		private final Resource resource;

		public GraphComposite(Resource resource) {
			this.resource = resource;
		}

		@Override
		public Resource getResource() {
			return resource;
		}

		@Override
		public Set<String> getChildNames(ReadGraph g) throws DatabaseException {
			// The map is a TreeMap, so the names come in sorted order.
			return components(g).keySet();
		}

		@Override
		public StructuralConfiguration<Resource> getChild(ReadGraph g, String name) throws DatabaseException {
			// A name that is not a child gives a GraphComponent whose resource is null.
			return new GraphComponent(components(g).get(name));
		}

		/** The parts of this that are instances of a type, by name. */
		private Map<String, Resource> components(ReadGraph g) throws DatabaseException {
			Layer0 L0 = Layer0.getInstance(g);
			Map<String, Resource> components = new TreeMap<>();
			// Subjects of PartOf with this resource as object are its parts; only those with a
			// type count, so for root a, b and p1 are kept while Leaf, Pump and c1 are left out.
			for (Resource part : g.getSession().getSubjects(L0.PartOf, resource))
				if (g.hasStatement(part, L0.InstanceOf))
					components.put(g.getPossibleRelatedValue(part, L0.HasName, Bindings.STRING), part);
			return components;
		}
	}

	/** A component of the source. */
	public static class GraphComponent implements StructuralComponent<Resource> {
		private final Resource resource;

		public GraphComponent(Resource resource) {
			this.resource = resource;
		}

		@Override
		public Resource getResource() {
			return resource;
		}

		@Override
		public Resource getType(ReadGraph g) throws DatabaseException {
			return g.getSingleObject(resource, Layer0.getInstance(g).InstanceOf);
		}

		@Override
		public boolean isParametrized(ReadGraph g) throws DatabaseException {
			// Any statement of the parameter relation counts, whatever its value.
			return g.hasStatement(resource, g.getSession().getBuiltin(HAS_PARAMETER));
		}
	}

	/** A node of the flat tree; a composite has a child map. */
	public static class FlatNode {
		public final FlatNode parent;
		public final String name;
		public final Map<String, FlatNode> children;
		public Resource sourceType;
		public boolean parametrized;

		FlatNode(FlatNode parent, String name, boolean composite) {
			this.parent = parent;
			this.name = name;
			// Only composites get a child map; isComposite and print tell leaves by its null.
			this.children = composite ? new TreeMap<>() : null;
			// The node adds itself to its parent's map, so newComposite and newComponent attach it
			// without further steps; an existing node of the same name is replaced.
			if (parent != null)
				parent.children.put(name, this);
		}

		public String path() {
			// The path joins names from the root, for example Model/p1/motor.
			return parent == null ? name : parent.path() + "/" + name;
		}

		public String print(ReadGraph g) throws DatabaseException {
			StringBuilder out = new StringBuilder();
			print(g, "  ", out);
			return out.toString();
		}

		private void print(ReadGraph g, String indent, StringBuilder out) throws DatabaseException {
			out.append(indent).append(name);
			if (sourceType != null)
				out.append(" <").append(NameUtils.getSafeName(g, sourceType, false)).append('>');
			if (parametrized)
				out.append(" (parametrized)");
			out.append('\n');
			if (children != null)
				for (FlatNode child : children.values())
					child.print(g, indent + "  ", out);
		}
	}

	/** Builds and changes a tree of {@link FlatNode}s and logs what it created, removed and updated. */
	public static class FlatUpdater implements StructuralUpdater<FlatNode, FlatNode, FlatNode, Resource> {
		/**
		 * The graph is kept because update gets none, but must read the source's parameter.
		 */
		private final ReadGraph g;
		public final List<String> log = new ArrayList<>();

		public FlatUpdater(ReadGraph g) {
			this.g = g;
		}

		@Override
		public FlatNode newComposite(FlatNode parent, String name, StructuralComposite<Resource> source) {
			return created(new FlatNode(parent, name, true));
		}

		@Override
		public FlatNode newComponent(FlatNode parent, String name, StructuralComponent<Resource> source) {
			return created(new FlatNode(parent, name, false));
		}

		private FlatNode created(FlatNode node) {
			log.add("created " + node.path());
			return node;
		}

		@Override
		public void setSourceType(FlatNode configuration, Resource type) {
			configuration.sourceType = type;
		}

		@Override
		public void setParametrized(FlatNode component, boolean parametrized) {
			component.parametrized = parametrized;
		}

		@Override
		public boolean isComposite(FlatNode configuration) {
			return configuration.children != null;
		}

		@Override
		public Map<String, FlatNode> getChildMap(FlatNode composite) {
			return composite.children;
		}

		@Override
		public void remove(ReadGraph g, FlatNode parent, String name) {
			// The node is taken out of the parent's map, and its path is logged.
			log.add("removed " + parent.children.remove(name).path());
		}

		@Override
		public void create(ReadGraph g, FlatNode parent, String name, StructuralConfiguration<Resource> source)
				throws DatabaseException {
			// A new child is built by the same create call that main uses for the root, with this
			// updater and the given parent.
			SynchronizationSupport.create(g, this, parent, name, source);
		}

		@Override
		public void update(FlatNode target, StructuralComponent<Resource> source, int flags) throws DatabaseException {
			// Only the parametrized flag is refreshed; the flags are logged in hex, so a value of
			// 1 shows as 0x1.
			target.parametrized = source.isParametrized(g);
			log.add("updated " + target.path() + " with flags 0x" + Integer.toHexString(flags));
		}

		@Override
		public Resource getSourceType(FlatNode composite) {
			return composite.sourceType;
		}

		@Override
		public boolean isParametrized(FlatNode component) {
			return component.parametrized;
		}
	}
}
