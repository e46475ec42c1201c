package com.selsaren.multiversion;

/**
 * Interface for view listeners that are aware of shadow epoch/version.
 *
 * <p>
 * This means that the visitor will not ignore shadow version.
 *
 *
 */
public interface IShadowAwareViewListener {

	/**
	 * @return {@code true} if the view listener listens to shadow version as well.
	 */
	boolean isShadowAware();
}
