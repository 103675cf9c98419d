/*
 * Exposes a zero-argument method that returns primitive boolean as a BooleanValue node. The method
 * is screened by isMethodOK and later called reflectively on the parent by getBoolean.
 */
package seed.minerva.methodproxies;

import java.lang.reflect.Method;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.nodetypes.BooleanValue;

public class BooleanValueProxy extends AbstractMethodProxy implements BooleanValue
{
	
	public BooleanValueProxy()
	{
		
	}	
	@Override
	public boolean isMethodOK(Method _method)
	{
		if(_method.getParameterTypes().length!=0) return false;		
		// isAssignableFrom on a primitive class is true only for that same primitive, so methods
		// returning the Boolean wrapper are rejected.
		if(boolean.class.isAssignableFrom(_method.getReturnType())) return true;
		return false;
	}

	public boolean getBoolean() {
		try
		{
			// invoke returns the result boxed as Boolean, and the cast plus unboxing restores the
			// primitive.
			return (Boolean) method.invoke(parent,new Object[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new MinervaRuntimeException("Invokation of method "+method.getName()+" failed.");
		}
	}
	public Class getProxyClass() {
		return BooleanValue.class;
	}

}
