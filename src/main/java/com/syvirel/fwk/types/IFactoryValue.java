package com.syvirel.fwk.types;

/**
 * Factory plugin value
 * 
 */
public interface IFactoryValue<T> extends IPluginValue, IFactory<T> {

	/**
	 * @return implementationClass
	 */
	public Class<? extends T> getImplementationClass();

	/**
	 * Get the transfer applied to objects by this factory
	 * 
	 * @return Currently applied state transfer (or null if there is none)
	 */
	public ITransfer getStateTransfer();

}
