package seed.minerva.nodetypes;

/**
 * <p>Interface for a component that provides a boolean value.</p>
 */
public interface BooleanValue {
	/**
	 * <p>An implementation of this method must return the boolean value
	 * provided by this component.</p>
	 * <p>This method must be synchronous (that is, non-blocking).</p>
	 * @return The provided value.
	 */
	public boolean getBoolean();
}
