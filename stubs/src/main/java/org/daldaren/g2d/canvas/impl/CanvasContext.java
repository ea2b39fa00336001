/*
 * Stand-in for the diagram canvas: a canvas with no window, which a caller adds participants to
 * and removes them from, and which runs its tasks on a single thread of its own.
 */
package org.daldaren.g2d.canvas.impl;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.daldaren.g2d.canvas.ICanvasContext;
import org.daldaren.g2d.canvas.SGDesignation;
import org.daldaren.scenegraph.g2d.G2DParentNode;
import org.daldaren.scenegraph.g2d.G2DSceneGraph;

public class CanvasContext implements ICanvasContext {

	private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
		Thread t = new Thread(task, "canvas");
		t.setDaemon(true);
		return t;
	});
	private final G2DSceneGraph sceneGraph = new G2DSceneGraph();
	private final Map<SGDesignation, G2DParentNode> nodes = new EnumMap<>(SGDesignation.class);
	private volatile boolean dirty;

	public CanvasContext() {
		for (SGDesignation designation : SGDesignation.values())
			nodes.put(designation, sceneGraph.addNode(designation.name(), G2DParentNode.class));
	}

	public void add(AbstractCanvasParticipant participant) {
		syncExec(() -> participant.addedToContext(this));
	}

	public void remove(AbstractCanvasParticipant participant) {
		syncExec(() -> participant.removedFromContext(this));
	}

	/** Runs the task on the canvas thread after those queued before it, and waits for it. */
	public void syncExec(Runnable task) {
		try {
			thread.submit(task).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	@Override
	public G2DSceneGraph getSceneGraph() {
		return sceneGraph;
	}

	@Override
	public G2DParentNode getNode(SGDesignation designation) {
		return nodes.get(designation);
	}

	@Override
	public void asyncExec(Runnable task) {
		thread.execute(task);
	}

	@Override
	public void setDirty() {
		dirty = true;
	}
}
