/* Stand-in for the diagram canvas: the scene graph layers that participants draw into. */
package org.daldaren.g2d.canvas;

public enum SGDesignation {
	CONTROL
}
