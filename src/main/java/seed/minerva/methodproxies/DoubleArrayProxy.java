/*
 * Exposes a zero-argument method that returns double[] as a DoubleArray node. isMethodOK screens
 * candidates, and getDoubleArray calls the stored method on the stored parent through reflection.
 */
package seed.minerva.methodproxies;

import java.lang.reflect.Method;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.nodetypes.DoubleArray;

public class DoubleArrayProxy extends AbstractMethodProxy implements DoubleArray
{

	public DoubleArrayProxy()
	{
	}

	@Override
	public boolean isMethodOK(Method _method)
	{
		if(_method.getParameterTypes().length!=0) return false;		
		// Only an exact double[] return type passes; Double[] and Object returns fail.
		if(double[].class.isAssignableFrom(_method.getReturnType())) return true;
		return false;
	}

	public double[] getDoubleArray() {
		try
		{
			// Failures are printed and rethrown as MinervaRuntimeException that names the method.
			return (double[]) method.invoke(parent,new Object[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new MinervaRuntimeException("Invokation of method "+method.getName()+" failed.");
		}
	}

	public Class getProxyClass() {
		return DoubleArray.class;
	}

}
