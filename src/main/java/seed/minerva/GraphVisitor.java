/*
 * Visitor contract pairing a per-Node visit callback with an isDone completion check.
 */
package seed.minerva;

public interface GraphVisitor {

	public void visit(Node node);

	public boolean isDone();
}
