package de.norvania.util;

import java.util.Vector;

/**
 * A Vector of Strings, so elementAt returns a String without a cast.
 */
public class VectorString extends Vector<String> {

	private static final long serialVersionUID = 1L;

	public VectorString() {
		super();
	}

	public VectorString(int intInitialCapacity) {
		super(intInitialCapacity);
	}
}
