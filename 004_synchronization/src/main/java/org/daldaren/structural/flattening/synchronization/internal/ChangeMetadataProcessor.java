/*
 * Turns the structural change metadata stored with database change sets into integer flags on the
 * nodes of an already flattened tree, for SynchronizationSupport's partial sync. The constructor
 * maps the root resource, and the definition of each expanded component type, to flat nodes.
 * processChanges reads the change sets in a revision range and resolves each changed resource to
 * flat nodes. It does this by walking PartOf up to a mapped resource and back down by name, then
 * ORs the flags into those nodes and marks the ancestors of changed nodes. getChangeFlags returns
 * the live map, so it holds results only after processChanges.
 */
package org.daldaren.structural.flattening.synchronization.internal;

import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TObjectObjectProcedure;
import gnu.trove.set.hash.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.ChangeSetIdentifier;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.common.UndoMetadata;
import org.daldaren.db.common.utils.NameUtils;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.layer0.request.PossibleModelInstances;
import org.daldaren.db.service.ManagementSupport;
import org.daldaren.layer0.Layer0;
import org.daldaren.structural.flattening.synchronization.StructuralUpdater;
import org.daldaren.structural.stubs.StructuralResource2;
import org.daldaren.structural2.genericrelations.StructuralChanges;
import org.daldaren.structural2.genericrelations.StructuralChanges.Change;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentAddition;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentModification;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentRemoval;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentTypeModification;
import org.daldaren.structural2.genericrelations.StructuralChanges.ConnectionChange;

public class ChangeMetadataProcessor<FlatConfiguration, FlatComposite extends FlatConfiguration, FlatComponent extends FlatConfiguration, Connection> {

	private static final boolean DEBUG = false;
	
	ReadGraph g;
	Layer0 L0;
	StructuralResource2 STR;
	StructuralUpdater<FlatConfiguration, FlatComposite, FlatComponent, Connection> updater;
	
	Resource rootResource;
	FlatConfiguration root;
	
	/**
	 * Memoized map from a resource to every flat node it corresponds to. A component type
	 * definition maps to each composite expanded from it, so a single resource can have several
	 * nodes.
	 */
	THashMap<Resource, FlatConfiguration[]> correspondenceMap;
	/**
	 * Flag bits per flat node. Bit 2 marks a modified or connection-affected component. Bit 4
	 * marks an added or removed child, or the parent of a modified component. Bit 1 is set during
	 * propagation for a composite with changed descendants.
	 */
	TObjectIntHashMap<FlatConfiguration> changeFlags = new TObjectIntHashMap<FlatConfiguration>();
	
	/**
	 * Shared empty result that getCorrespondence compares by identity. The cast works because the
	 * type variable erases to Object.
	 */
	final FlatConfiguration[] NOTHING = (FlatConfiguration[]) new Object[0];
	
	public ChangeMetadataProcessor(ReadGraph g,
			StructuralUpdater<FlatConfiguration, FlatComposite, FlatComponent, Connection> updater,
			Resource rootResource, FlatConfiguration root) throws DatabaseException {
		
		this.g = g;
		this.L0 = Layer0.getInstance(g);
		this.STR = StructuralResource2.getInstance(g);
		this.updater = updater;
		this.rootResource = rootResource;
		this.root = root;
		this.correspondenceMap = initializeCorrespondenceMap();
	}
	
	/**
	 * Collects lists first so several nodes can gather under one resource, then turns each list
	 * into an array.
	 */
	private THashMap<Resource, FlatConfiguration[]> initializeCorrespondenceMap() throws DatabaseException {
		THashMap<Resource, ArrayList<FlatConfiguration>> map =
			new THashMap<Resource, ArrayList<FlatConfiguration>>();
		
		if (DEBUG) System.err.println("ChangeMetadataProcessor() {");
		addCorrespondence(map, rootResource, root);
		addComponentTypeRoots(map, root);
		
		final THashMap<Resource,FlatConfiguration[]> result =
			new THashMap<Resource, FlatConfiguration[]>();
		
		map.forEachEntry(new TObjectObjectProcedure<Resource, ArrayList<FlatConfiguration>>() {
			
			@Override
			public boolean execute(Resource key, ArrayList<FlatConfiguration> value) {
				result.put(key, (FlatConfiguration[]) value.toArray(new Object[value.size()]));
				return true;
			}
		});
		
		if (DEBUG) System.err.println("}");
		
		return result;
	}
	
	private static <FlatConfiguration>
	void addCorrespondence(THashMap<Resource, ArrayList<FlatConfiguration>> map,
			Resource resource, FlatConfiguration conf) {
		ArrayList<FlatConfiguration> confs = map.get(resource);
		if (confs == null) {
			confs = new ArrayList<FlatConfiguration>(1);
			map.put(resource, confs);
		}
		confs.add(conf);
		if (DEBUG) System.err.println("    addCorrespondence(" + resource + ", " + conf + "): " + confs.size());

	}
	
	/**
	 * Walks the whole flat tree. Each composite that records a source type is registered under
	 * that type's definition, so a change inside the definition reaches every expansion of it. A
	 * type whose definition is gone is reported and left unmapped.
	 */
	private void addComponentTypeRoots(THashMap<Resource, ArrayList<FlatConfiguration>> map,
			FlatConfiguration conf) throws DatabaseException {
		if (updater.isComposite(conf)) {
			@SuppressWarnings("unchecked")
			FlatComposite composite = (FlatComposite) conf;
			
			Resource sourceType = updater.getSourceType(composite);
			if (sourceType != null) {
				Resource definition = g.getPossibleObject(
						sourceType, STR.IsDefinedBy);
				
				if (definition != null)
					addCorrespondence(map, definition, conf);
				else {
					System.err.println(
						"NOTE: source type has disappeared: " + NameUtils.getSafeName(g, sourceType, true) + 
						" (URI=" + g.getPossibleURI(sourceType) + ")");
				}
			}
			
			for (FlatConfiguration child : updater.getChildMap(composite).values())
				addComponentTypeRoots(map, child);
		}
	}
	
	/**
	 * Recurses up PartOf to a mapped ancestor, then maps back down by name: each composite node of
	 * the parent contributes its child of that name. NOTHING is cached for parentless or unmapped
	 * chains, but a nameless resource is not cached. Example: if the parent maps to A and B and
	 * only A has child x, the array is trimmed to [A.x].
	 */
	private FlatConfiguration[] getCorrespondence(Resource resource)
	throws DatabaseException {
		Object[] result = correspondenceMap.get(resource);
		if (result == null) {
			Resource parent = g.getPossibleObject(resource, L0.PartOf);
			if (parent == null) {
				correspondenceMap.put(resource, NOTHING);
				if (DEBUG) System.err.println("getCorrespondence(" + resource + ") NOTHING parent");
				return NOTHING;
			}
			
			Object[] parentCorrespondence = getCorrespondence(parent);
			if (parentCorrespondence == NOTHING) {
				correspondenceMap.put(resource, NOTHING);
				if (DEBUG) System.err.println("getCorrespondence(" + resource + ") NOTHING parent correspondence");
				return NOTHING;
			}
			
			String name = g.getPossibleRelatedValue(resource, L0.HasName,
					Bindings.STRING);
			
			if (name == null) {
				if (DEBUG) System.err.println("getCorrespondence(" + resource + ") NOTHING name");
				return NOTHING;
			}
			
			result = new Object[parentCorrespondence.length];
			int count = 0;
			
			for (Object parentConf_ : parentCorrespondence) {
				@SuppressWarnings("unchecked")
				FlatConfiguration parentConf = (FlatConfiguration) parentConf_;
				if (updater.isComposite(parentConf)) {
					FlatConfiguration child =
						updater.getChildMap(parentConf).get(name);
					
					if (child != null)
						result[count++] = child;
				}
			}
			
			if (count < result.length) {
				if (count == 0) {
					result = NOTHING;
					if (DEBUG) System.err.println("getCorrespondence(" + resource + ") NOTHING");
				}
				else
					result = Arrays.copyOf(result, count);
			}
			
			correspondenceMap.put(resource, (FlatConfiguration[]) result);
			if (DEBUG) System.err.println("getCorrespondence(" + resource + "): " + result.length);
			return (FlatConfiguration[]) result;
		}
		else {
			if (DEBUG) System.err.println("getCorrespondence(" + resource + "): " + result.length);
			return (FlatConfiguration[]) result;
		}
	}
	
	private void setChangeFlag(Resource resource, int flag)
	throws DatabaseException {
		// ORs the bits in, so a node hit by several changes keeps every bit. A resource that
		// resolves to no node is skipped.
		for (FlatConfiguration conf : getCorrespondence(resource))
			changeFlags.put(conf, changeFlags.get(conf) | flag);
	}
	
	/**
	 * Gathers every connection reachable through shared joins, and through bound relations in
	 * model instances. The set also serves as the visited mark, so a cycle ends when add returns
	 * false.
	 */
	public static THashSet<Resource> getRelatedConnections(ReadGraph g,
			Resource connection)
	throws DatabaseException {
		THashSet<Resource> connectionGroup = new THashSet<Resource>();
		getRelatedConnections(g, connection, connectionGroup, null);
		return connectionGroup;
	}
	
	private static void getRelatedConnections(ReadGraph g, Resource connection,
			THashSet<Resource> connectionGroup, Resource visitedJoin)
	throws DatabaseException {
		if (connectionGroup.add(connection)) {
			StructuralResource2 STR = StructuralResource2.getInstance(g);
			
			for (Resource join : g.getObjects(connection, STR.IsJoinedBy)) {
				if (join.equals(visitedJoin))
					continue;
				
				for (Resource otherConnection : g.getObjects(join, STR.Joins)) {
					if (connection.equals(otherConnection))
						continue;
					
					getRelatedConnections(g, otherConnection,
							connectionGroup, join);
				}
			}
			
			Resource connectionRelation = g.getPossibleObject(
					connection, STR.Binds);
			
			// If this is bound to a model relation, the diagram is specific
			// to a component type and all related connections that are
			// bound to that particular model relation of the component
			// type are requested.
			
			if (connectionRelation != null) {
				Layer0 L0 = Layer0.getInstance(g);
				Resource componentType = g.getSingleObject(connectionRelation,
						L0.HasDomain);
				
				@SuppressWarnings("unchecked")
				Map<String, Resource> instances = g.sync(
						new PossibleModelInstances(componentType, componentType));
				
				for (Resource instance : instances.values())
					for (Resource otherConnection : g.getObjects(
							instance, connectionRelation))
						getRelatedConnections(g, otherConnection,
								connectionGroup, null);
			}
		}
	}
	
	private void addChange(Change change_, boolean inverted)
	throws DatabaseException {
		if (DEBUG) System.err.println("  addChange(" + change_ + ", " + inverted + "): " + change_.getClass());
		
		// The parent's 4 makes partial sync reconcile that parent's child list, not just descend
		// into it.
		if (change_ instanceof ComponentModification) {
			ComponentModification change = (ComponentModification) change_;
			setChangeFlag(change.component, 2);
			
			Resource parent = g.getPossibleObject(change.component, L0.PartOf);
			if (parent != null)
				setChangeFlag(parent, 4);
		}
		else if (change_ instanceof ConnectionChange) {
			ConnectionChange change = (ConnectionChange) change_;
			
			// Every component attached to any connection in the joined group is flagged, not only
			// the ends of the changed one.
			for (Resource connection : getRelatedConnections(g, change.connection)) {
				for (Resource component : g.getObjects(connection, STR.Connects)) {
					setChangeFlag(component, 2);
				}
			}
		}
		else if (change_ instanceof ComponentAddition) {
			ComponentAddition change = (ComponentAddition) change_;
			setChangeFlag(change.parent, 4);
			setChangeFlag(change.component, 4);
		}
		else if (change_ instanceof ComponentRemoval) {
			ComponentRemoval change = (ComponentRemoval) change_;
			setChangeFlag(change.parent, 4);
			setChangeFlag(change.component, 4);
		}
		else if (change_ instanceof ComponentTypeModification) {
			ComponentTypeModification change = (ComponentTypeModification) change_;
			
			// Each instance of the changed type found by PossibleModelInstances is handled as a
			// ComponentModification.
			Map<String, Resource> instances = g.sync(new PossibleModelInstances(
					change.componentType, change.componentType));
			for (Resource r: instances.values()) {
				addChange(new ComponentModification(r), false);
			}
		}
		else
			throw new IllegalArgumentException();
	}
	
	public void processChanges(long from, long to)
	throws DatabaseException {
		processChangeSets(from, to, false);
		propagateChanges();
	}
	
	private void processChangeSets(long from, long to, boolean inverted)
	throws DatabaseException {
		if (DEBUG) System.err.println("processChangeSets(" + from + ", " + to + ")");
		ManagementSupport ms = g.getService(ManagementSupport.class);
		Collection<ChangeSetIdentifier> csis =
			ms.getChangeSetIdentifiers(from, to);
		
		for (ChangeSetIdentifier csi : csis) {
			if (csi.getId() < from)
				continue;
			
			processChangeSet(csi, inverted);
		}
	}
	
	private void processChangeSet(ChangeSetIdentifier csi, boolean inverted)
	throws DatabaseException {
		if (DEBUG) System.err.println("processChangeSet(" + csi + ")");
		Map<String, byte[]> metadata = csi.getMetadata();
		
		if (metadata != null) {
			// Metadata is keyed by class name. An absent or empty entry means that the change set
			// carries no such record.
			byte[] changesString = metadata.get(StructuralChanges.class.getName());
			if (changesString != null && changesString.length > 0) {
				StructuralChanges changes = StructuralChanges.deserialise(g.getSession(), changesString);
				for (Change[] changeArray: changes.modelChanges.values()) {
					if (changeArray != null) {
						for (Change change: changeArray)
							addChange(change, inverted);
					}
				}
			}
			// An undo or redo change set refers to the range it reverses or replays, so that range
			// is processed again, with inverted toggled for an undo.
			byte[] undoMetadata = metadata.get(UndoMetadata.class.getName());
			if (undoMetadata != null && undoMetadata.length > 0) {
				UndoMetadata undo = UndoMetadata.deserialise(g.getSession(), undoMetadata);
				if (!undo.isRedo()) {
					inverted = !inverted;
				}
				processChangeSets(undo.getBeginCSId(), undo.getEndCSId(), inverted);
			}
		}
	}
	
	private void propagateChanges()
	throws DatabaseException {
		propagateChanges(root, false);
	}
	
	/**
	 * Post-order walk that returns whether conf or anything below it is flagged. Example: root P
	 * holds expansion M flagged 2, and M holds parametrized leaf C with no flag. C gets 2, M
	 * returns true, and P gets 1.
	 */
	private boolean propagateChanges(FlatConfiguration conf,
			boolean parametersChanged)
	throws DatabaseException {
		if (updater.isComposite(conf)) {
			@SuppressWarnings("unchecked")
			FlatComposite composite = (FlatComposite) conf;
			
			int currentChangeFlags = changeFlags.get(composite);
			
			if (updater.getSourceType(composite) != null) // Is macro
				parametersChanged |= ((currentChangeFlags & 2) != 0);
			
			boolean hasModification = false;
			
			// |= rather than || keeps every child visited, so no parametrized leaf is missed.
			for (FlatConfiguration child :
					updater.getChildMap(composite).values())
				hasModification |= propagateChanges(child, parametersChanged);
			
			if (currentChangeFlags > 0)
				return true;
			else if (hasModification) {
				changeFlags.put(conf, 1);
				return true;
			}
			else
				return false;
		}
		else {
			@SuppressWarnings("unchecked")
			FlatComponent component = (FlatComponent) conf;
			
			if (changeFlags.containsKey(component))
				return true;
			else if (parametersChanged && updater.isParametrized(component)) {
				changeFlags.put(component, 2);
				return true;
			}
			else
				return false;
		}
	}
	
	public TObjectIntHashMap<FlatConfiguration> getChangeFlags() {
		return changeFlags;
	}
	
}
