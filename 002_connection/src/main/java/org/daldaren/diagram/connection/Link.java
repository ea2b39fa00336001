/*
 * Holds two route nodes as the ends of a link, returned unchanged by the getters.
 */
package org.daldaren.diagram.connection;

public class Link {

	RouteNode node1;
	RouteNode node2;
	
	public Link(RouteNode n1, RouteNode n2) {
		this.node1 = n1;
		this.node2 = n2;
	}

	public RouteNode getNode1() {
		return node1;
	}
	
	public RouteNode getNode2() {
		return node2;
	}
}
