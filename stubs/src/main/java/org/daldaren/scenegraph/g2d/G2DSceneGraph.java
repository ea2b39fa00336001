/* Stand-in for the canvas's scene graph: the root node, which holds the global properties. */
package org.daldaren.scenegraph.g2d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class G2DSceneGraph extends G2DParentNode {

	private final Map<String, Object> globalProperties = new ConcurrentHashMap<>();

	/** Sets the property; null clears it. */
	public void setGlobalProperty(String key, Object value) {
		if (value == null)
			globalProperties.remove(key);
		else
			globalProperties.put(key, value);
	}

	public Object getGlobalProperty(String key) {
		return globalProperties.get(key);
	}
}
