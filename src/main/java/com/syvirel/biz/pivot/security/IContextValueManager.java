package com.syvirel.biz.pivot.security;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueAdapter;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

/**
 * 
 * Interface to keep track of context value associated using global, local
 * or session lifespan.
 *
 */
public interface IContextValueManager {
	
	/**
	 * Queries the global context value of type inheriting from the <code>contextClass</code> parameter.
	 * @param key			the name of the cube to query
	 * @param contextClass	the type of context
	 */
	public <T extends IContextValue> T getContextValue(String key, Class<? extends T> contextClass);
	
	/**
	 * Queries the context value of type inheriting from the <code>contextClass</code> parameter.
	 * Looks for the context value specific to the cube <code>pivotId</code>, then for global context value registered using the cube <code>key</code>,
	 * then for global context value.
	 * If none are found, returns <code>null</code>.
	 * @param pivotId		the name of the cube to query
	 * @param key			the session id
	 * @param contextClass	the type of context
	 */
	public <T extends IContextValue> T getContextValue(String pivotId, String key, Class<? extends T> contextClass);
	
	/**
	 * Retrieves all context value for the corresponding key.
	 * Returns <code>null</code> if there is no context value registered for that key.
	 */
	public IContextSnapshot getContextValues(String key);
	
	/**
	 * Sets a global context value that will be valid until removed, regardless of the cube.
	 * The signature of the context value is infered using {@link IContextValue#getContextInterface()}.
	 */
	public void setGlobalContextValue(IContextValue contextValue);
	
	/**
	 * Sets the context value to the key passed as parameter.
	 * The key corresponds to what {@link #getContextValues(String)} will use to retrieve
	 * this context value.
	 * The signature of the context value is infered using {@link IContextValue#getContextInterface()}.
	 */
	public void setContextValue(String key, IContextValue contextValue);
	
	/**
	 * Sets a global context value that will be valid until removed, regardless of the cube.
	 * The context value is made available to the specified session id.
	 * @param pivotId		the identifier to the cube context value should be visible.
	 * @param key			the session identifier
	 */
	public <T extends IContextValue> void setContextValue(String pivotId, String key, T contextValue);
	
	/**
	 * Clears the context for the given session.
	 * @param key the session identifier
	 */
	public void clearContextValue(String key);
	
	
	/**
	 * Clears the global context value.
	 */
	public void clearGlobalContextValue();
	
	/**
	 * Removes the context value of the corresponding session id and class name
	 * from the context value map.
	 */
	public void removeContextValue(String key, Class<? extends IContextValue> contextInterface);
	
	/**
	 * Removes the context value of the corresponding cube id, session id and class name from the context value map.
	 * @param pivotId		the identifier of the cube for which the context value should be removed
	 * @param key			the session identifier
	 */
	public void removeContextValue(String pivotId, String key, Class<? extends IContextValue> contextInterface);
	
	/**
	 * Removes a context value from the list of global context value
	 */
	public void removeGlobalContextValue(Class<? extends IContextValue> contextInterface);
	
	/**
	 * Returns an adapter to ask for query context filtering
	 */
	public IContextValueAdapter getContextValueAdapter();
	
	/**
	 * @return the security provider for this server
	 */
	public ISecurityFacade getSecurityFacade();
	
	
	/**
	 * @return the security details associated with the current user
	 */
	public ISecurityDetails snapshotSecurityDetails();
	
	/**
	 * Retrieves all context value for the corresponding session id.
	 * Returns <code>null</code> if there is no context value registered for that key.
	 * @param sessionId the session identifier
	 * @param cubeId the cube identifier
	 * @param nodeTime the time when the call was executed
	 */
	public IContextSnapshot getSessionContextValues(String sessionId, String cubeId, long nodeTime);
	
	/**
	 * Sets a context value for the given session id
	 * @param sessionId the session identifier
	 * @param cubeId the cube name
	 * @param context the context value
	 */
	public void setSessionContextValues(String sessionId, String cubeId, IContextValue context);
	
	
	/**
	 * Remove the element (calculated members, named sets) from all session.
	 * @param pivotId Id of the datacube on which the element is declared
	 * @param elementName Name of the element
	 * @param type "member" for calculated measures, otherwise named set
	 */
	public void dropElement(String pivotId, String elementName, String type);
}
