package com.syvirel.fwk.types.impl;

import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.ITransfer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic Factory plugin value implementation
 * 
 * Uses the {@link Factory} to instantiate values and additionally 
 * transfers each instance to new instances.
 */
public class FactoryValue<T> extends PluginValue implements IFactoryValue<T> {

	/** UID */
	private static final long serialVersionUID = 7376255937533027355L;

    /** Logger */
    static final Logger logger = MessagesComposer.getLogger(FactoryValue.class);

    /** Factory type */
	protected final String type;

	/** Factory description */
	protected final String description;
	
	/** Instantiation delegate */
	protected final Factory<T> factory;
	
	/** IoC State transfer */
	protected ITransfer stateTransfer;

	/**
	 * Constructor 
	 */
	public FactoryValue(String type, String description, Class<? extends T> implementationClass) {
		this.type = type;
		this.description = description;
		this.factory = new Factory<>(implementationClass);
		
		// Try to compile the state transfer
		try {
			// A failure to compile is logged rather than thrown, including Errors, because
			// Throwable is caught. stateTransfer then stays null and create returns instances
			// without any context injection.
			this.stateTransfer = TransferCompiler.compile(implementationClass);
		} catch (Throwable t) {
			logger.log(Level.WARNING, "State transfer could not be compiled for " + implementationClass, t);
		}
	}
	
	/**
	 * @see com.syvirel.fwk.types.impl.PluginValue#description()
	 */
	@Override
	public String description() {
		return description;
	}

	/**
	 * @see com.syvirel.fwk.types.impl.PluginValue#key()
	 */
	@Override
	public String key() {
		return type;
	}

	/**
	 * @see com.syvirel.fwk.types.IFactory#create(java.lang.Object[])
	 */
	@Override
	public T create(Object... args) {
		T instance = factory.create(args);
		// A null transfer is the compile-failure case from the constructor. The instance is
		// returned exactly as the factory built it.
		if (stateTransfer != null) {
			stateTransfer.transfer(instance);
		}
		return instance;
	}

	/**
	 * @see com.syvirel.fwk.types.impl.Factory#getImplementationClass()
	 */
	@Override
	public Class<? extends T> getImplementationClass() {
		return factory.getImplementationClass();
	}

	/**
	 * @see com.syvirel.fwk.types.impl.Factory#getInstantiationCount()
	 */
	@Override
	public long getInstantiationCount() {
		return factory.getInstantiationCount();
	}

	/**
	 * @see com.syvirel.fwk.types.IFactoryValue#getStateTransfer()
	 */
	@Override
	public synchronized ITransfer getStateTransfer() {
		return stateTransfer;
	}
	
	@Override
	public String toString() {
		return "Factory Value (key=" + key() + ", " + factory.implementationClass + ")";
	}
}
