package net.welvora.mta.storage;

/**
 * Thrown by the storage managers when a storage call fails. Unchecked, as the wrappers declare
 * nothing; it travels to remote clients as an answer.
 */
public class StorageException extends RuntimeException {
  public StorageException() {
    super();
  }
}
