/*
 * Named graph element contract: a settable name plus a read-only path, with no path setter.
 */
package seed.minerva;

public interface GraphElement
{

    public void setName(String name);

    public String getName();

    public String getPath();

}
