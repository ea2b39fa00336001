package org.daldaren.diagram.connection;

/**
 * A node of a connection route; a {@link Link} joins two of them.
 */
public class RouteNode {
}
