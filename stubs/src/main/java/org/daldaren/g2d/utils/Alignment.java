/* Stand-in for the diagram canvas: the alignment of text in a box. */
package org.daldaren.g2d.utils;

public enum Alignment {
	LEADING
}
