/* Stand-in for the diagram canvas: marks the scene graph methods of a participant. */
package org.daldaren.g2d.canvas.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.daldaren.g2d.canvas.SGDesignation;

public class SGNodeReflection {

	/** Called with the node of the designation when the participant is added to a canvas. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface SGInit {
		SGDesignation designation();
	}

	/** Called when the participant is removed from its canvas. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface SGCleanup {
	}
}
