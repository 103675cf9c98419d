package seed.minerva.methodproxies;

import java.lang.reflect.Method;

public interface MethodProxy
{
	/**
	 * Check if the provider method of a Node fullfills the NodeInterface constraint.
	 * @param _method
	 */
	public abstract boolean isMethodOK(Method _method);
	/**
	 * Set the method, and check wether it is compatible with the interface.
	 * @param _method
	 */
	public void setMethod(Method _method);
	/**
	 * Return the Method object.
	 * @return
	 */
	public Method getMethod();
	/**
	 * Rememeber, for which object on which the Method is to be called.
	 * @param _parent
	 */
	public void setParent(Object _parent);
	/**
	 * Returns the Object On which the method is called.
	 * @return
	 */
	public Object getParent();
	
	public Class getProxyClass();
}
