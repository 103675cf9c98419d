/*
 * Declares an empty class in the seed.minerva package.
 */
package seed.minerva;

public class NodeListener {
}
