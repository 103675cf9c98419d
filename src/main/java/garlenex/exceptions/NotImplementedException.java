package garlenex.exceptions;

/** Thrown where a mode or method has not been implemented. */
public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super("Not implemented");
	}
}
