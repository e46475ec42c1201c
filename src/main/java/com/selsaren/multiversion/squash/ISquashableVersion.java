package com.selsaren.multiversion.squash;

import com.selsaren.multiversion.IVersion;

import java.util.Set;

/**
 * A {@link IVersion} that can absorb the versions released between itself and an older version
 * still in use.
 *
 * @param <V> the type of the version
 */
public interface ISquashableVersion<V extends ISquashableVersion<V>> extends IVersion {

	/**
	 * Squashes into this version the versions released since {@code versionBefore}: this version
	 * becomes the one that directly follows {@code versionBefore}.
	 *
	 * @param versionBefore the nearest older version that is kept, or {@code null} if there is none
	 * @param forcefullyDiscardedVersions the versions discarded although they may still be in use
	 */
	void squash(V versionBefore, Set<V> forcefullyDiscardedVersions);

}
