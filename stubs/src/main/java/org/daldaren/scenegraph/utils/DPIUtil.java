/* Stand-in for the canvas's scene graph: scales sizes for the screen. */
package org.daldaren.scenegraph.utils;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

public class DPIUtil {

	/** The screen's resolution against 96 dpi; 1 where there is no screen. */
	private static final double SCALE = GraphicsEnvironment.isHeadless() ? 1.0
			: Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;

	public static int upscale(int size) {
		return (int) Math.round(size * SCALE);
	}
}
