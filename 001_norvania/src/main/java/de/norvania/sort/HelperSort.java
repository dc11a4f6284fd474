package de.norvania.sort;

import java.util.Vector;

/**
 * Sort functions.
 */
public class HelperSort {

	private HelperSort() {
	}

	/**
	 * Sorts the Vector in place with the Comparator. The sort is stable: elements that compare
	 * equal keep their order.
	 */
	public static void quick(Vector<?> vec, Comparator cmp) {
		vec.sort(cmp);
	}
}
