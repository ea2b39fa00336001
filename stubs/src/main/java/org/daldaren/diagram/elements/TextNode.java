/* Stand-in for the canvas's scene graph: a text box, which keeps what it is set. */
package org.daldaren.diagram.elements;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;

import org.daldaren.scenegraph.g2d.G2DNode;

public class TextNode extends G2DNode {

	private int zIndex;
	private byte horizontalAlignment;
	private byte verticalAlignment;
	private Font font;
	private double paddingX;
	private double paddingY;
	private Color backgroundColor;
	private Color borderColor;
	private float borderWidth;
	private boolean editable;
	private AffineTransform transform;
	private String text;
	private Color color;

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	public void setHorizontalAlignment(byte alignment) {
		this.horizontalAlignment = alignment;
	}

	public void setVerticalAlignment(byte alignment) {
		this.verticalAlignment = alignment;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setPadding(double x, double y) {
		this.paddingX = x;
		this.paddingY = y;
	}

	public void setBackgroundColor(Color color) {
		this.backgroundColor = color;
	}

	public void setBorderColor(Color color) {
		this.borderColor = color;
	}

	public void setBorderWidth(float width) {
		this.borderWidth = width;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setTransform(AffineTransform transform) {
		this.transform = transform;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public String getText() {
		return text;
	}

	public Color getColor() {
		return color;
	}
}
