package com.syvirel.fwk.types;

/**
 * General interface for the injection of contextual information into the state of an object.
 */
public interface ITransfer {

	/**
	 * Transfer the contexts to the {@link Object} if it is set to receive it
	 * 
	 * <p>
	 * <b>WARNING</b> identity is accepted here, opposite to the {@link #inject(String, Object)} method.
	 * 
	 * @param object The object
	 * @see #inject(Object)
	 */
	public void transfer(Object object);

	
	/**
	 * Check that a given context is available for injection
	 * 
	 * @param contextKey The context {@link String} key
	 * @return <code>true</code> if the context identified by the given key can be injected, <code>false</code> otherwise
	 */
	public boolean isActivated(String contextKey); 
	
	/**
	 * Inject the value into the object if and only if the corresponding context is available
	 * 
	 * @param contextKey The context {@link String} key
	 * @param contextValue The context value
	 */
	public <T> void inject(String contextKey, T contextValue);

	/**
	 * Inject the value into the object if and only if the corresponding context is available
	 * 
	 * <p> Use this if you are not sure of getting a context that you know is of the right type.
	 * 
	 * @param contextValue The context value
	 */
    public <T> void inject(T contextValue);
}
