/*
 * Exposes a zero-argument method that returns int[] as an IntegerArray node. isMethodOK screens
 * candidates, and getIntegerArray calls the stored method on the stored parent through reflection.
 */
package seed.minerva.methodproxies;

import java.lang.reflect.Method;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.nodetypes.IntegerArray;

public class IntegerArrayProxy extends AbstractMethodProxy implements IntegerArray
{

	public IntegerArrayProxy()
	{
	}

	@Override
	public boolean isMethodOK(Method _method)
	{
		if(_method.getParameterTypes().length!=0) return false;		
		// Only an exact int[] return type passes; Integer[] or long[] returns fail.
		if(int[].class.isAssignableFrom(_method.getReturnType())) return true;
		return false;
	}

	public int[] getIntegerArray() {
		try
		{
			// Failures are printed and rethrown as MinervaRuntimeException that names the method.
			return (int[]) method.invoke(parent,new Object[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new MinervaRuntimeException("Invokation of method "+method.getName()+" failed.");
		}
	}

	public Class getProxyClass() {
		return IntegerArray.class;
	}

}
