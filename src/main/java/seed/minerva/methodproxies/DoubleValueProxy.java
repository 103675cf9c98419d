/*
 * Exposes a zero-argument method that returns primitive double as a DoubleValue node. isMethodOK
 * screens candidates, and getDouble calls the stored method on the stored parent through
 * reflection.
 */
package seed.minerva.methodproxies;

import java.lang.reflect.Method;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.nodetypes.DoubleValue;

public class DoubleValueProxy extends AbstractMethodProxy implements DoubleValue
{
	
	public DoubleValueProxy()
	{
		
	}	
	@Override
	public boolean isMethodOK(Method _method)
	{
		if(_method.getParameterTypes().length!=0) return false;		
		// A primitive class matches only itself, so methods returning Double, float or int are
		// rejected.
		if(double.class.isAssignableFrom(_method.getReturnType())) return true;
		return false;
	}
	/* (non-Javadoc)
	 * @see seed.minerva.nodetypes.DoubleValue#getDouble()
	 */
	public double getDouble() {
		try
		{
			// invoke boxes the result as Double, and the cast plus unboxing turns it back into
			// double.
			return (Double) method.invoke(parent,new Object[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new MinervaRuntimeException("Invokation of method "+method.getName()+" failed.");
		}
	}
	public Class getProxyClass() {
		return DoubleValue.class;
	}

}
