/*
 * Declares a source that hands out a single string value.
 */
package seed.minerva.nodetypes;

public interface StringValue {
  public String getString();
}
