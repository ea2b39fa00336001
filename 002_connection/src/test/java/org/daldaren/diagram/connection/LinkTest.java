/*
 * Checks that Link keeps its nodes in constructor argument order, even when b is passed before a,
 * and that a null node is accepted and returned as null.
 */
package org.daldaren.diagram.connection;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LinkTest {

	@Test
	public void keepsArgumentOrderAndAcceptsNull() {
		RouteNode a = new RouteNode();
		RouteNode b = new RouteNode();
		Link link = new Link(b, a);
		assertSame(b, link.getNode1());
		assertSame(a, link.getNode2());
		Link open = new Link(a, null);
		assertSame(a, open.getNode1());
		assertNull(open.getNode2());
	}
}
