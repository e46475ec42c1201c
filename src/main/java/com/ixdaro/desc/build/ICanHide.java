package com.ixdaro.desc.build;

/**
 * Builder hiding a level from a client application interface.
 *
 * @param <BuilderT> the type of the builder after setting the visibility
 */
public interface ICanHide<BuilderT> {

	/**
	 * Set whether this hierarchy is exposed on client applications.
	 *
	 * @param visible true if the hierarchy is exposed, false otherwise
	 * @return the current builder with the visibility applied
	 */
	BuilderT isVisible(boolean visible);

	/**
	 * Hides this hierarchy from client applications.
	 *
	 * @return the current builder with a hidden hierarchy
	 */
	default BuilderT hidden() {
		// hidden is just isVisible(false), so an override of isVisible also changes hidden. There
		// is no shortcut for showing, so use isVisible(true).
		return isVisible(false);
	}
}
