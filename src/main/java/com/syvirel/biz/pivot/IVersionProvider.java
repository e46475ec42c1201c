package com.syvirel.biz.pivot;

/**
 * Provider of versions
 *
 *
 */
public interface IVersionProvider {

	/**
	 * @return last version in the branch of the provider
	 */
	IActivePivotVersion getLatest();

	
	/**
	 * @return Identifier of the branch 
	 */
	String getId();

}
