package com.syvirel.biz.pivot.context;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * The context pattern attached to an UniqueProcess.
 *
 */
public interface IContext extends IExtendedPluginValue, IContextValueStore {

	/**
	 * Sets a shared context value.
	 * <p>
	 * If already initialized with a different value, throws an
	 * {@link AgentException}
	 *
	 * @param type
	 *            the type to set
	 * @param value
	 *            the value to set
	 * @param <T>
	 *            the type parameter
	 * @throws AgentException
	 *             if already initialized with a different value
	 */
	<T extends IContextValue> void setShared(Class<T> type, T value) throws AgentException;

	/**
	 * Gets the shared {@link IContextValue} of specified type.
	 * <p>
	 * Returns {@code null} if no value exists for the given key
	 *
	 * @param type the type
	 * @return the value
	 */
	<T extends IContextValue> T getShared(Class<T> type);

	/**
	 * Sets a single level context value.
	 *
	 * @param type the type to set
	 * @param value the value to set
	 * @param <T> the type parameter
	 */
	<T extends IContextValue> void set(Class<? extends T> type, T value);

	/**
	 * Overrides the existing values with the new given values.
	 *
	 * @param contextSnapshot the context snapshot
	 */
	void setAll(IContextSnapshot contextSnapshot);

	/**
	 * Return a unmodifiable collection of all values.
	 *
	 * @return the all
	 */
	IContextSnapshot getAll();

	/**
	 * Returns a unmodifiable collection of all values set using user initialized method (through TransactionManager for example)
	 *
	 * @return the all user
	 */
	IContextSnapshot getAllUser();

	/**
	 * Clear the current context in the thread variable.
	 */
	void clear();

	/**
	 * Restrict the data schema to local/master data
	 */
	void restrictToLocalAccess();

	/**
	 * Apply the new context and return the previous one.
	 *
	 * @param newContext The new context to apply. Can be null.
	 * @return The old context.
	 */
	default IContextSnapshot apply(IContextSnapshot newContext){
		final IContextSnapshot oldContext = getAllUser();
		clear();
		if(newContext !=null && !newContext.isEmpty()){
			setAll(newContext);
		}
		return oldContext;
	}

	/**
	 * Apply the new context and do not return the previous one.
	 *
	 * @param newContext The new context to apply. Can be null.
	 */
	default void restore(IContextSnapshot newContext){
		clear();
		if(newContext != null){
			setAll(newContext);
		}
	}

}
