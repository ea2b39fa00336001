/*
 * Flattens a hierarchical structural configuration read from the graph into a target tree, and
 * keeps that tree in step with later source changes. create builds a new subtree.
 * fullSynchronization walks the source and the target together, removing, creating or updating
 * children. partialSynchronization first has ChangeMetadataProcessor turn the change sets between
 * two revisions into per-node flags, then descends only into flagged nodes. A component whose type
 * has a defining structure is replaced in place by that structure, and the resulting node records
 * the type as its source type.
 */
package org.daldaren.structural.flattening.synchronization;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.daldaren.db.ChangeSetIdentifier;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ManagementSupport;
import org.daldaren.structural.flattening.configuration.StructuralComposite;
import org.daldaren.structural.flattening.synchronization.internal.ChangeMetadataProcessor;
import org.daldaren.structural.flattening.types.ComponentType;
import org.daldaren.structural.stubs.StructuralResource2;
import org.daldaren.structural2.scl.StructuralComponent;
import org.daldaren.structural2.scl.StructuralConfiguration;

public class SynchronizationSupport {
	
	private static final boolean DEBUG = false;

	/**
	 * Builds depth-first. A composite becomes a new composite, and its children are built in the
	 * source's child order. A component whose type has a substructure is expanded under the same
	 * parent and name. Any other component becomes a leaf.
	 */
	public static <FlatConfiguration, FlatComposite extends FlatConfiguration, FlatComponent extends FlatConfiguration, Connection>
	FlatConfiguration create(ReadGraph g,
			StructuralBuilder<FlatConfiguration, FlatComposite, FlatComponent, Connection> builder,
			FlatComposite parent, String name, StructuralConfiguration<Connection> sourceConf) throws DatabaseException {	

		if (DEBUG) System.out.println("SS.create " + name);

		if (sourceConf instanceof StructuralComposite) {
			@SuppressWarnings("unchecked")
			StructuralComposite<Connection> source =
			    (StructuralComposite<Connection>) sourceConf;
			FlatComposite target = builder.newComposite(parent, name, source);

			for (String childName : source.getChildNames(g)) {
				StructuralConfiguration<Connection> child = source.getChild(g, childName);
				create(g, builder, target, childName, child);
			}
			return target;
		}
		else {
			@SuppressWarnings("unchecked")
			StructuralComponent<Connection> source =
			    (StructuralComponent<Connection>) sourceConf;

			// The expansion keeps the component's name, so the type is recorded on the built node.
			// ChangeMetadataProcessor later maps the type's definition back to this node through
			// it.
			Resource type = source.getType(g);
			StructuralComposite<Connection> substructure = getSubstructure(g, builder, type, source);
			if (substructure != null) {
				FlatConfiguration target = create(g, builder, parent, name, substructure);
				builder.setSourceType(target, type);
				return target;
			}
			else {
				FlatComponent target = builder.newComponent(parent, name, source);
				// The parametrized mark lets change propagation flag this leaf when an enclosing
				// expansion's parameters change.
				builder.setParametrized(target,	source.isParametrized(g));
				return target;
			}
		}
	}

	/**
	 * Reconciles an existing target with sourceConf without using change history. It returns the
	 * node that now stands for name, which differs from target_ when the node had to be rebuilt. A
	 * composite-versus-leaf mismatch is handled by remove followed by create; matching kinds are
	 * reconciled in place.
	 */
	public static <
	    FlatConfiguration,
		FlatComposite extends FlatConfiguration,
		FlatComponent extends FlatConfiguration,
		Connection>
	FlatConfiguration fullSynchronization(
			ReadGraph g,
			StructuralUpdater<FlatConfiguration, FlatComposite, FlatComponent, Connection> updater,
			FlatComposite parent, String name,
			StructuralConfiguration<Connection> sourceConf, FlatConfiguration target_) throws DatabaseException {

		if (DEBUG) System.out.println("SS.sync " + name);

		if (sourceConf instanceof StructuralComposite) {
			@SuppressWarnings("unchecked")
            StructuralComposite<Connection> source =
			    (StructuralComposite<Connection>) sourceConf;

			if (updater.isComposite(target_)) {
				@SuppressWarnings("unchecked")
				FlatComposite target = (FlatComposite) target_;
				Map<String, FlatConfiguration> targetChildMap = updater.getChildMap(target);
				Set<String> sourceChildren = source.getChildNames(g);

				// Iterates over a copy of the keys, so removals cannot disturb the loop. Example:
				// with target children {a, b} and source {b, c}, a is removed, b is synchronized
				// recursively and c is created.
				for (String childName : targetChildMap.keySet().toArray(new String[targetChildMap.size()])) {
					if (!sourceChildren.contains(childName))
						updater.remove(g, target, childName);
				}
				for (String childName : sourceChildren) {
					FlatConfiguration targetChild = targetChildMap.get(childName);
					StructuralConfiguration<Connection> sourceChild = source.getChild(g, childName);
					if (targetChild == null)
						updater.create(g, target, childName, sourceChild);
					else
						fullSynchronization(g, updater, target, childName, sourceChild, targetChild);
				}
				// A plain composite is not an expansion, so any recorded type is cleared. A caller
				// expanding a substructure sets the type again afterwards.
				updater.setSourceType(target, null);
				return target;
			}
			else {
				updater.remove(g, parent, name);
				FlatConfiguration newTarget = create(g, updater, parent, name, source);
				updater.setSourceType(newTarget, null);
				return newTarget;
			}
		}
		else {
			@SuppressWarnings("unchecked")
			StructuralComponent<Connection> source =
			    (StructuralComponent<Connection>) sourceConf;

			Resource type = source.getType(g);
			StructuralConfiguration<Connection> substructure = getSubstructure(g, updater, type, source);
			if (substructure != null) {
				// The recursive call clears the type on the composite branch, so it is set after
				// the call.
				FlatConfiguration newTarget = fullSynchronization(g, updater, parent, name, substructure, target_);
				updater.setSourceType(newTarget, type);
				return newTarget;
			}
			else {
				// The type no longer expands, but the target is still a composite from an earlier
				// expansion, so it is replaced by a leaf.
				if (updater.isComposite(target_)) {
					updater.remove(g, parent, name);
					FlatConfiguration newTarget = create(g, updater, parent, name, source);
					updater.setSourceType(newTarget, null);
					return newTarget;
				}
				else {
					@SuppressWarnings("unchecked")
					FlatComponent target = (FlatComponent) target_;

					// Partial synchronization passes the node's change flags at this point. This
					// mask has the low 30 bits set, so every flag bit, including 1, 2 and 4, is
					// on.
					updater.update(target, source, 0x3fffffff);
					return target;
				}
			}
		}
	}
	
	/**
	 * Runs the same walk, guided by changeFlags. Nodes without an entry read 0, which is Trove's
	 * default. A composite flagged above 1 has its child list reconciled. A composite flagged 1
	 * only descends into children whose flag is positive, and untouched subtrees are skipped.
	 */
	private static <
	    FlatConfiguration,
		FlatComposite extends FlatConfiguration,
		FlatComponent extends FlatConfiguration,
		Connection>
	FlatConfiguration partialSynchronization(
			ReadGraph g,
			StructuralUpdater<FlatConfiguration, FlatComposite, FlatComponent, Connection> updater,
			FlatComposite parent, String name,
			StructuralConfiguration<Connection> sourceConf, FlatConfiguration target_,
			TObjectIntHashMap<FlatConfiguration> changeFlags) throws DatabaseException {

		if (DEBUG) System.out.println("SS.partialSync " + name);

		if (sourceConf instanceof StructuralComposite) {
			@SuppressWarnings("unchecked")
            StructuralComposite<Connection> source =
			    (StructuralComposite<Connection>) sourceConf;

			if (updater.isComposite(target_)) {
				@SuppressWarnings("unchecked")
				FlatComposite target = (FlatComposite) target_;
				Map<String, FlatConfiguration> targetChildMap = updater.getChildMap(target);

				// Example: an addition under this composite sets bit 4 here, so 4 > 1 and the new
				// child is created. A flag of 1 only means that some descendant changed.
				if (changeFlags.get(target) > 1) {
					Set<String> sourceChildren = source.getChildNames(g);
					
					for (String childName : targetChildMap.keySet().toArray(new String[targetChildMap.size()])) {
						if (!sourceChildren.contains(childName))
							updater.remove(g, target, childName);
					}
					
					for (String childName : sourceChildren) {
						FlatConfiguration targetChild = targetChildMap.get(childName);
						
						StructuralConfiguration<Connection> sourceChild = source.getChild(g, childName);
						if (targetChild == null)
							updater.create(g, target, childName, sourceChild);
						else if (changeFlags.get(targetChild) > 0)
							partialSynchronization(g, updater, target, childName, sourceChild,
									targetChild, changeFlags);
					}
				}
				else {
					for (Map.Entry<String, FlatConfiguration> entry : targetChildMap.entrySet()) {
						String childName = entry.getKey();
						FlatConfiguration targetChild = entry.getValue();
						
						if (changeFlags.get(targetChild) > 0) {
							StructuralConfiguration<Connection> sourceChild = source.getChild(g, childName);
							partialSynchronization(g, updater, target, childName, sourceChild,
									targetChild, changeFlags);
						}
					}
				}

				updater.setSourceType(target, null);
				return target;
			}
			else {
				updater.remove(g, parent, name);
				FlatConfiguration newTarget = create(g, updater, parent, name, source);
				updater.setSourceType(newTarget, null);
				return newTarget;
			}
		}
		else {
			@SuppressWarnings("unchecked")
			StructuralComponent<Connection> source =
			    (StructuralComponent<Connection>) sourceConf;

			Resource type = source.getType(g);
			StructuralConfiguration<Connection> substructure = getSubstructure(g, updater, type, source);
			if (substructure != null) {
				FlatConfiguration newTarget = partialSynchronization(g, updater,
						parent, name, substructure, target_, changeFlags);
				updater.setSourceType(newTarget, type);
				return newTarget;
			}
			else {
				if (updater.isComposite(target_)) {
					updater.remove(g, parent, name);
					FlatConfiguration newTarget = create(g, updater, parent, name, source);
					updater.setSourceType(newTarget, null);
					return newTarget;
				}
				else {
					@SuppressWarnings("unchecked")
					FlatComponent target = (FlatComponent) target_;
					// The leaf receives its own flags. The value is 0 if the leaf has no entry.
					updater.update(target, source, changeFlags.get(target));
					return target;
				}
			}
		}
	}
	
	/**
	 * Collects change flags from the change sets between fromRevision and toRevision, then runs
	 * the flag-guided walk from target_. The source resource anchors the mapping from changes to
	 * flat nodes, so a null resource fails before anything is read.
	 */
	public static <
	    FlatConfiguration,
		FlatComposite extends FlatConfiguration,
		FlatComponent extends FlatConfiguration,
		Connection>
	FlatConfiguration partialSynchronization(
			ReadGraph g,
			StructuralUpdater<FlatConfiguration, FlatComposite, FlatComponent, Connection> updater,
			FlatComposite parent, String name,
			StructuralConfiguration<Connection> sourceConf, FlatConfiguration target_,
			long fromRevision, long toRevision) throws DatabaseException {
		
		Resource root = sourceConf.getResource();
		if (root == null)
			throw new NullPointerException();
		
		ChangeMetadataProcessor<FlatConfiguration, FlatComposite, FlatComponent, Connection> metadataProcessor =
			new ChangeMetadataProcessor<FlatConfiguration, FlatComposite, FlatComponent, Connection>(g, updater, root, target_);
		
		metadataProcessor.processChanges(fromRevision, toRevision);
		
		TObjectIntHashMap<FlatConfiguration> changeFlags = metadataProcessor.getChangeFlags();
		return partialSynchronization(g, updater, parent, name, sourceConf, target_, changeFlags);
	}
	
	/**
	 * If current equals head, it returns head. Otherwise it returns the largest change set
	 * identifier above current, but never less than current. Example: current 10 and identifiers
	 * 11 and 12 give 12; with no identifiers above current it returns 10. A disagreement with head
	 * only prints a diagnostic trace, and a database failure returns 0.
	 */
	public static long getCurrentRevisionId(ReadGraph g, long current) {
		try {
			ManagementSupport ms = g.getService(ManagementSupport.class);
			
			long head = ms.getHeadRevisionId();
			
			if (current == head)
				return head;
			
			Collection<ChangeSetIdentifier> csis =
				ms.getChangeSetIdentifiers(current + 1, Long.MAX_VALUE);
			
			long got = 0;
			
			for (ChangeSetIdentifier csi : csis) {
				if (csi.getId() > got)
					got = csi.getId();
			}
			
			if (head != got)
				new Exception("Change set bookkeeping was corrupted (current=" + current + ", head=" + head + ", got=" + got + ")").printStackTrace();
			
			return Math.max(got, current);
		
		} catch (DatabaseException e) {
			e.printStackTrace();
			return 0;
		}		
	}

	/**
	 * Returns null when the type has no IsDefinedBy statement, which callers read as keeping the
	 * component as a leaf. Otherwise the type, adapted to ComponentType, builds the configuration
	 * for this component instance.
	 */
	public static <Connection>
	StructuralComposite<Connection> getSubstructure(
			ReadGraph g, ConnectionBuilder<Connection> builder, Resource type,
			StructuralComponent<Connection> component) throws DatabaseException {
		StructuralResource2 sr = StructuralResource2.getInstance(g);
		if (g.hasStatement(type, sr.IsDefinedBy)) {
			@SuppressWarnings("unchecked")
			ComponentType<Connection> componentType = (ComponentType<Connection>) g.adapt(type, ComponentType.class);
			return componentType.getConfiguration(g, component, builder);
		} else {
			return null;
		}
	}
	
}
