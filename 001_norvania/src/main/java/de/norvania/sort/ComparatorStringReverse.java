package de.norvania.sort;

/**
 * Compares Strings read backwards, i.e. compares the reversed texts. For mail addresses this
 * orders by the end of the address first, so addresses of one domain sort together.
 * It is not a descending order.
 */
public class ComparatorStringReverse implements Comparator {

	public ComparatorStringReverse() {
	}

	public int compare(Object o1, Object o2) {
		String strRev1 = new StringBuffer((String)o1).reverse().toString();
		String strRev2 = new StringBuffer((String)o2).reverse().toString();
		return strRev1.compareTo(strRev2);
	}
}
