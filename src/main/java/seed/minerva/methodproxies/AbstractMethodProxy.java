/*
 * Holds a reflected method and the parent object it belongs to, as a base for method proxies.
 * Subclasses decide through isMethodOK which methods are accepted.
 */
package seed.minerva.methodproxies;

import java.lang.reflect.Method;

import seed.minerva.MinervaRuntimeException;

public abstract class AbstractMethodProxy implements MethodProxy
{
	protected Method method;
	protected Object parent;
	
	public abstract boolean isMethodOK(Method _method);

	/**
	 * A rejected method throws MinervaRuntimeException and leaves the previously stored method
	 * unchanged.
	 */
	public void setMethod(Method method) {
		if(!isMethodOK(method))
			throw new MinervaRuntimeException("Method "+method.getName()+" is not compatible with DoubleValue interface.");
		this.method=method;		
	}

	public Method getMethod() {
		return method;
	}

	public void setParent(Object parent) {
		this.parent=parent;
	}

	public Object getParent() {
		return parent;
	}


}
