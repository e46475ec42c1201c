package com.selsaren.multiversion;

/**
 * An object whose state is exposed as a sequence of {@link IVersion versions}, one per
 * {@link IEpoch epoch}.
 */
public interface IMultiVersion {

	/**
	 * @return the most recent version of this object
	 */
	IVersion getMostRecentVersion();

}
