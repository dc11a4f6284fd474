package de.norvania.util;

/**
 * Thrown when an object cannot be initialized.
 * It is unchecked, because it is thrown from constructors and init methods that declare nothing.
 */
public class InitializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InitializationException() {
		super();
	}
}
