/*
 * Declares a source that hands out an array of strings.
 */
package seed.minerva.nodetypes;

public interface StringArray {
  public String[] getStringArray();
}
