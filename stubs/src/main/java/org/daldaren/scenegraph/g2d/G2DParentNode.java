/* Stand-in for the canvas's scene graph: a node that holds children by id. */
package org.daldaren.scenegraph.g2d;

import java.util.LinkedHashMap;
import java.util.Map;

public class G2DParentNode extends G2DNode {

	final Map<String, G2DNode> children = new LinkedHashMap<>();

	/** Makes a child of the class, holds it under the id and returns it. */
	public <T extends G2DNode> T addNode(String id, Class<T> type) {
		try {
			T node = type.getDeclaredConstructor().newInstance();
			node.parent = this;
			node.id = id;
			children.put(id, node);
			return node;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public G2DNode getNode(String id) {
		return children.get(id);
	}
}
