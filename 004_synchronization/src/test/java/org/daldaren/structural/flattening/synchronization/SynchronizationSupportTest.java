/*
 * Tests flattening synchronization on a small pump model, with a fresh model, updater and
 * flattened tree per test, since JUnit builds a new instance for each test method. The tests print
 * the tree, read the updater's log after a full or partial synchronization, or give one committed
 * change set to a ChangeMetadataProcessor and compare the flags it sets on tree nodes, keyed by
 * path.
 */
package org.daldaren.structural.flattening.synchronization;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.common.UndoMetadata;
import org.daldaren.structural.flattening.example.SynchronizationExample.FlatNode;
import org.daldaren.structural.flattening.example.SynchronizationExample.FlatUpdater;
import org.daldaren.structural.flattening.example.SynchronizationExample.GraphComposite;
import org.daldaren.structural.flattening.example.SynchronizationExample.Model;
import org.daldaren.structural.flattening.synchronization.internal.ChangeMetadataProcessor;
import org.daldaren.structural2.genericrelations.StructuralChanges.Change;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentAddition;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentModification;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentRemoval;
import org.daldaren.structural2.genericrelations.StructuralChanges.ComponentTypeModification;
import org.daldaren.structural2.genericrelations.StructuralChanges.ConnectionChange;
import org.junit.Test;

public class SynchronizationSupportTest {

	private final Model model = new Model();
	private final Session g = model.session;
	/**
	 * Field initializers run in order, so p2 is under the root before the tree is built, and the
	 * tree holds p2 as well as p1.
	 */
	private final Resource p2 = model.component(model.root, "p2", model.pump, false);
	private final FlatUpdater updater = new FlatUpdater(g);
	private final GraphComposite source = new GraphComposite(model.root);
	/**
	 * Must stay last, because create() reads g, updater and source, which are still null until
	 * their own initializers have run.
	 */
	private final FlatNode tree = create();

	/**
	 * A field initializer cannot throw checked exceptions, so a failed build is rethrown as an
	 * AssertionError.
	 */
	private FlatNode create() {
		try {
			return (FlatNode) SynchronizationSupport.create(g, updater, null, "Model", source);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The change flags of the change set that holds the changes, by path. */
	private String flags(Change... changes) throws Exception {
		long id = model.commit(changes);
		ChangeMetadataProcessor<FlatNode, FlatNode, FlatNode, Resource> processor =
				new ChangeMetadataProcessor<FlatNode, FlatNode, FlatNode, Resource>(g, updater, model.root, tree);
		// A new processor reads only the one change set just committed, so the changes of earlier
		// calls in the same test do not show up.
		processor.processChanges(id, id);
		// A TreeMap sorts the entries by path, so the string is stable, for example {Model=4,
		// Model/a=2} for a modification of a.
		Map<String, Integer> flags = new TreeMap<String, Integer>();
		for (FlatNode node : processor.getChangeFlags().keySet())
			flags.put(node.path(), processor.getChangeFlags().get(node));
		return flags.toString();
	}

	private FlatNode node(String... names) {
		FlatNode node = tree;
		// A name with no child gives null, and the next name then throws NullPointerException.
		for (String name : names)
			node = node.children.get(name);
		return node;
	}

	@Test
	public void createExpandsTypesWithADefinition() throws Exception {
		// Pump instances expand into the definition's motor and valve; a component that was made
		// parametrized prints (parametrized), as a does, while p2 was made with false and does
		// not.
		assertEquals("  Model\n    a (parametrized)\n    b\n    p1 <Pump>\n      motor (parametrized)\n      valve\n"
				+ "    p2 <Pump>\n      motor (parametrized)\n      valve\n", tree.print(g));
	}

	@Test
	public void fullSynchronizationRemovesCreatesAndUpdates() throws Exception {
		g.deny(model.a, model.L0.PartOf, model.root);
		model.component(model.root, "d", model.leaf, true);
		g.deny(p2, model.L0.PartOf, model.root);
		updater.log.clear();
		SynchronizationSupport.fullSynchronization(g, updater, null, "Model", source, tree);
		// Removals are logged first; each kept leaf is updated with flags 0x3fffffff, and p1
		// appears only through its motor and valve.
		assertEquals(Arrays.asList("removed Model/a", "removed Model/p2", "updated Model/b with flags 0x3fffffff",
				"created Model/d", "updated Model/p1/motor with flags 0x3fffffff",
				"updated Model/p1/valve with flags 0x3fffffff"), updater.log);
	}

	@Test
	public void aKindChangeRebuildsTheChild() throws Exception {
		// After the swap, b is a pump and p1 is a leaf, so synchronization builds pump children
		// under b and drops the ones under p1.
		g.deny(model.b, model.L0.InstanceOf, model.leaf);
		g.claim(model.b, model.L0.InstanceOf, model.pump);
		g.deny(model.p1, model.L0.InstanceOf, model.pump);
		g.claim(model.p1, model.L0.InstanceOf, model.leaf);
		SynchronizationSupport.fullSynchronization(g, updater, null, "Model", source, tree);
		assertEquals("  Model\n    a (parametrized)\n    b <Pump>\n      motor (parametrized)\n      valve\n    p1\n"
				+ "    p2 <Pump>\n      motor (parametrized)\n      valve\n", tree.print(g));
	}

	@Test
	public void partialSynchronizationTouchesOnlyFlaggedParts() throws Exception {
		Resource c = model.component(model.root, "c", model.leaf, false);
		long id = model.commit(new ComponentAddition(model.root, c), new ComponentModification(model.a));
		updater.log.clear();
		SynchronizationSupport.partialSynchronization(g, updater, null, "Model", source, tree, id, id);
		// Only a, with flags 0x2, and the new c are touched; b, p1 and p2 are not in the log.
		assertEquals(Arrays.asList("updated Model/a with flags 0x2", "created Model/c"), updater.log);
	}

	@Test
	public void eachChangeKindFlagsItsParts() throws Exception {
		// A modification gives the component 2 and its parent 4.
		assertEquals("{Model=4, Model/a=2}", flags(new ComponentModification(model.a)));
		// A removal gives both the root and b the value 4; b is still in the graph here.
		assertEquals("{Model=4, Model/b=4}", flags(new ComponentRemoval(model.root, model.b)));
		// An addition flags only the parent, because the new child is not in the tree that was
		// built at the start.
		assertEquals("{Model=4}", flags(new ComponentAddition(model.root, model.named(model.root, "new"))));
		// A change to the pump type gives each pump instance and its parametrized motor 2, but it
		// leaves the valves unflagged.
		assertEquals("{Model=4, Model/p1=2, Model/p1/motor=2, Model/p2=2, Model/p2/motor=2}",
				flags(new ComponentTypeModification(model.pump)));
	}

	@Test
	public void connectionChangesFlagTheConnectedComponents() throws Exception {
		Resource inlet = g.newResource();
		Resource inner = model.named(model.definition, "inner");
		g.claim(inlet, model.L0.HasDomain, model.pump);
		g.claim(inner, model.STR.Binds, inlet);
		g.claim(inner, model.STR.Connects, model.motor);
		// p1 now points at c1 through inlet, which inner binds inside the pump definition and
		// which also connects the motor.
		g.claim(model.p1, inlet, model.c1);
		// The change to inner reaches both pump instances and their motors, and it flags a and b
		// as well.
		assertEquals("{Model=1, Model/a=2, Model/b=2, Model/p1=1, Model/p1/motor=2, Model/p2=1, Model/p2/motor=2}",
				flags(new ConnectionChange(inner)));

		Resource c2 = model.named(model.root, "c2");
		Resource join = g.newResource();
		g.claim(c2, model.STR.Connects, p2);
		// The join links c1 and c2 in both directions, so a change on c2 also reaches a and b.
		for (Resource connection : new Resource[] { model.c1, c2 }) {
			g.claim(connection, model.STR.IsJoinedBy, join);
			g.claim(join, model.STR.Joins, connection);
		}
		// p1 is not flagged this time, because only c2 changed.
		assertEquals("{Model=1, Model/a=2, Model/b=2, Model/p2=2, Model/p2/motor=2}", flags(new ConnectionChange(c2)));
	}

	@Test
	public void anUndoReadsItsRangeAgain() throws Exception {
		long modification = model.commit(new ComponentModification(model.a));
		model.commit(new ComponentModification(model.b));
		// The undo change set carries only UndoMetadata for the range modification..modification,
		// stored under the class name as its key.
		long undo = g.commit(Collections.singletonMap(UndoMetadata.class.getName(),
				new UndoMetadata(false, modification, modification).serialise()));
		ChangeMetadataProcessor<FlatNode, FlatNode, FlatNode, Resource> processor =
				new ChangeMetadataProcessor<FlatNode, FlatNode, FlatNode, Resource>(g, updater, model.root, tree);
		// Processing the undo reads the undone change set again, so a gets 2; b's change lies
		// outside that range, and its entry is 0.
		processor.processChanges(undo, undo);
		assertEquals(2, processor.getChangeFlags().get(node("a")));
		assertEquals(0, processor.getChangeFlags().get(node("b")));
	}

	@Test
	public void flagsPropagateUpwardAndIntoChangedMacros() throws Exception {
		// The motor change gives motor 2 in each pump, each pump 4 and the root 1.
		assertEquals("{Model=1, Model/p1=4, Model/p1/motor=2, Model/p2=4, Model/p2/motor=2}",
				flags(new ComponentModification(model.motor)));
		// Modifying p1 gives p1 and its parametrized motor 2 and the root 4; p2 is not flagged.
		assertEquals("{Model=4, Model/p1=2, Model/p1/motor=2}", flags(new ComponentModification(model.p1)));
	}

	@Test
	public void currentRevisionIsTheNewestChangeSet() {
		// Two commits with no changes bring the head to 2, and getCurrentRevisionId returns 2
		// whether its second argument is 0 or 2.
		model.commit();
		model.commit();
		assertEquals(2, SynchronizationSupport.getCurrentRevisionId(g, 0));
		assertEquals(2, SynchronizationSupport.getCurrentRevisionId(g, 2));
	}
}
