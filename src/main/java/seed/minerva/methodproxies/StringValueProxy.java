/*
 * Exposes a zero-argument method that returns String as a StringValue node. isMethodOK screens
 * candidates, and getString calls the stored method on the stored parent through reflection.
 */
package seed.minerva.methodproxies;

import java.lang.reflect.Method;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.nodetypes.StringValue;

public class StringValueProxy extends AbstractMethodProxy implements StringValue
{

	public StringValueProxy()
	{
	}

	@Override
	public boolean isMethodOK(Method _method)
	{
		if(_method.getParameterTypes().length!=0) return false;		
		// String is final, so only methods declared to return String pass.
		if(String.class.isAssignableFrom(_method.getReturnType())) return true;
		return false;
	}

	public String getString()
	{
		try
		{
			// Failures are printed and rethrown as MinervaRuntimeException that names the method.
			return (String) method.invoke(parent,new Object[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new MinervaRuntimeException("Invokation of method "+method.getName()+" failed.");
		}
	}

	public Class getProxyClass() {
		return StringValue.class;
	}

}
