/*
 * Exposes a zero-argument method that returns primitive int as an IntegerValue node. isMethodOK
 * screens candidates, and getInteger calls the stored method on the stored parent through
 * reflection.
 */
package seed.minerva.methodproxies;

import java.lang.reflect.Method;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.nodetypes.IntegerValue;

public class IntegerValueProxy extends AbstractMethodProxy implements IntegerValue
{
	
	public IntegerValueProxy()
	{
		
	}	
	@Override
	public boolean isMethodOK(Method _method)
	{
		if(_method.getParameterTypes().length!=0) return false;		
		// A primitive class matches only itself, so methods returning Integer, long or short are
		// rejected.
		if(int.class.isAssignableFrom(_method.getReturnType())) return true;
		return false;
	}
	/* (non-Javadoc)
	 * @see seed.minerva.nodetypes.IntegerValue#getInteger()
	 */
	public int getInteger() {
		try
		{
			// invoke boxes the result as Integer, and the cast plus unboxing turns it back into
			// int.
			return (Integer) method.invoke(parent,new Object[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new MinervaRuntimeException("Invokation of method "+method.getName()+" failed.");
		}
	}
	public Class getProxyClass() {
		return IntegerValue.class;
	}

}
