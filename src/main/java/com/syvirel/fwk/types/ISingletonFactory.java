package com.syvirel.fwk.types;

/**
 * Singleton factory: 
 * - Creates instances which are globally shared
 * - Creates a single instance per ClassLoader. 
 * 
 */
public interface ISingletonFactory<T> extends IFactory<T> {
	
}
