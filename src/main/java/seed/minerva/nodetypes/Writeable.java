/*
 * Declares an interface with no methods, so implementing it only adds a type.
 */
package seed.minerva.nodetypes;

public interface Writeable {

}
