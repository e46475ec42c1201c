package com.selsaren.multiversion.squash;

import com.selsaren.multiversion.IVersion;

/**
 * The link from an obsolete version to the version that supersedes it.
 *
 * @param <V> the type of the versions
 */
public interface ITransition<V extends IVersion> {

	/**
	 * @return the version superseding the obsolete one
	 */
	V getVersion();

}
