package de.norvania.sort;

/**
 * Compares two objects for sorting with HelperSort. Implementers provide
 * int compare(Object o1, Object o2): less than zero if o1 sorts before o2, zero if equal, greater
 * than zero otherwise.
 */
public interface Comparator extends java.util.Comparator<Object> {
}
