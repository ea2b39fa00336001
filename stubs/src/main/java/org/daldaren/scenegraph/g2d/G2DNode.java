/* Stand-in for the canvas's scene graph: a node under a parent. */
package org.daldaren.scenegraph.g2d;

public class G2DNode {

	G2DParentNode parent;
	String id;

	/** Takes the node out of its parent. */
	public void remove() {
		if (parent != null)
			parent.children.remove(id);
		parent = null;
	}
}
