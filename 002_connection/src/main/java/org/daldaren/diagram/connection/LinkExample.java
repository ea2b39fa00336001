package org.daldaren.diagram.connection;

/**
 * Links two route nodes and prints them in the order that the link keeps.
 */
public class LinkExample {

	public static void main(String[] args) {
		RouteNode first = new RouteNode();
		RouteNode second = new RouteNode();
		Link link = new Link(first, second);
		System.out.println("first node:  " + first + ", second node: " + second);
		System.out.println("link node1:  " + link.getNode1() + ", link node2:  " + link.getNode2());
		System.out.println("order kept:  " + (link.getNode1() == first && link.getNode2() == second));
		Link open = new Link(null, second);
		System.out.println("open link:   node1=" + open.getNode1() + ", node2=" + open.getNode2());
	}
}
