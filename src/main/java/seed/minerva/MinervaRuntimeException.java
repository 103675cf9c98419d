package seed.minerva;

/** A failure caused by the wrong use of Minerva's interfaces or objects interacting with 
 *    them, for example connection various OBs that shoult not be connected.
 */
public class MinervaRuntimeException extends RuntimeException
{
	public MinervaRuntimeException(String message)
	{
		super(message);
	}
}
