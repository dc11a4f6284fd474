/*
 * Serializable class with no fields or behaviour beyond its no-argument constructor.
 */
package net.welvora.mta.storage;

import java.io.Serializable;

public class VoidAnswer implements Serializable {
  public VoidAnswer() {super();}
}
