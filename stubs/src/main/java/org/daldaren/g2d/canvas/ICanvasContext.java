/* Stand-in for the diagram canvas: what a participant reaches of the canvas it is added to. */
package org.daldaren.g2d.canvas;

import org.daldaren.scenegraph.g2d.G2DParentNode;
import org.daldaren.scenegraph.g2d.G2DSceneGraph;

public interface ICanvasContext {

	G2DSceneGraph getSceneGraph();

	/** The scene graph node that participants of the designation put their nodes under. */
	G2DParentNode getNode(SGDesignation designation);

	/** Runs the task later on the canvas thread. */
	void asyncExec(Runnable task);

	/** Asks for a repaint. */
	void setDirty();
}
