/*
 * Keeps a single registry that pairs node interfaces with the proxy classes that implement them.
 * The protected constructor registers the nine built-in proxies, and it keeps one prototype
 * instance of each proxy. Given a reflected method, findMatchingProxy asks each prototype in
 * registration order whether it accepts the method. It then returns a new instance of the first
 * matching class, or null if none match. Callers must still give the returned proxy its method and
 * parent.
 */
package seed.minerva.methodproxies;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.nodetypes.BooleanArray;
import seed.minerva.nodetypes.BooleanValue;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerArray;
import seed.minerva.nodetypes.IntegerMatrix;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.nodetypes.StringValue;

public class MethodProxyManager
{
	/**
	 * Created lazily by the first call to instance() and reused after that.
	 */
	static MethodProxyManager instance;

	/**
	 * Maps each node interface to its proxy class; LinkedHashMap keeps registration order.
	 */
	LinkedHashMap<Class,Class> map=new LinkedHashMap<Class,Class>();
	/**
	 * One prototype per registered proxy, used only for isMethodOK checks in findMatchingProxy.
	 */
	ArrayList<MethodProxy> instances=new ArrayList<MethodProxy>();
	
	protected MethodProxyManager()
	{
		registerMethodProxyClass(DoubleValue.class, DoubleValueProxy.class);
		registerMethodProxyClass(DoubleArray.class, DoubleArrayProxy.class);
		registerMethodProxyClass(DoubleMatrix.class, DoubleMatrixProxy.class);
		registerMethodProxyClass(StringValue.class, StringValueProxy.class);
		registerMethodProxyClass(BooleanValue.class, BooleanValueProxy.class);
		registerMethodProxyClass(BooleanArray.class, BooleanArrayProxy.class);
		registerMethodProxyClass(IntegerArray.class, IntegerArrayProxy.class);
		registerMethodProxyClass(IntegerValue.class, IntegerValueProxy.class);
		registerMethodProxyClass(IntegerMatrix.class, IntegerMatrixProxy.class);
	}
	
	public static MethodProxyManager instance()
	{
		if(instance==null) instance=new MethodProxyManager();
		return instance;
	}
	
	public void registerMethodProxyClass(Class _interfaceClass, Class _proxyClass)
	{
		try
		{
			map.put(_interfaceClass, _proxyClass);
			// The proxy class needs an accessible no-argument constructor; any instantiation
			// failure becomes a MinervaRuntimeException.
			instances.add((MethodProxy) _proxyClass.newInstance());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MinervaRuntimeException("Could not instantiate method proxy "+_proxyClass.getCanonicalName()+", missing default constructor?");
		}
	}
	
	public Class<MethodProxy> getMethodProxyClass(Class _class)
	{
		return (Class<MethodProxy>) map.get(_class);
	}
	
	public MethodProxy newMethodProxyFor(Class _class) throws Exception
	{
		// _class must already be registered; otherwise the map yields null and the next line
		// throws a NullPointerException.
		Class<MethodProxy> clazz=map.get(_class);
		return clazz.newInstance();
	}
	
	public MethodProxy findMatchingProxy(Method _method)
	{
		try
		{
			// Each built-in proxy accepts one exact return type, so at most one of them matches.
			// For example, for double[] getX(), DoubleValueProxy rejects it and DoubleArrayProxy
			// accepts it.
			for (MethodProxy methodProxy : instances) {
				if(methodProxy.isMethodOK(_method))
				{
					// A fresh instance is returned, so the shared prototype never receives a
					// method or parent.
					return methodProxy.getClass().newInstance();
				}
			}
			
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MinervaRuntimeException("Could not instantiate method proxy");
		}
	}
}
