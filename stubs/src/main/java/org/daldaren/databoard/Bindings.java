/* Stand-in for the platform's data binding: the type of a literal value. */
package org.daldaren.databoard;

public class Bindings {

	public static final Class<String> STRING = String.class;
}
