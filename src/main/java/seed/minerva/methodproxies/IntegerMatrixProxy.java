/*
 * Exposes a zero-argument method that returns int[][] as an IntegerMatrix node. isMethodOK screens
 * candidates, and getIntegerMatrix calls the stored method on the stored parent through
 * reflection.
 */
package seed.minerva.methodproxies;

import java.lang.reflect.Method;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.nodetypes.IntegerMatrix;

public class IntegerMatrixProxy extends AbstractMethodProxy implements IntegerMatrix
{

	public IntegerMatrixProxy()
	{
	}

	@Override
	public boolean isMethodOK(Method _method)
	{
		if(_method.getParameterTypes().length!=0) return false;		
		// Only an exact int[][] return type passes; int[] or Object[] returns fail.
		if(int[][].class.isAssignableFrom(_method.getReturnType())) return true;
		return false;
	}

	public int[][] getIntegerMatrix() {
		try
		{
			// Failures are printed and rethrown as MinervaRuntimeException that names the method.
			return (int[][]) method.invoke(parent,new Object[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new MinervaRuntimeException("Invokation of method "+method.getName()+" failed.");
		}
	}

	public Class getProxyClass() {
		return IntegerMatrix.class;
	}

}
