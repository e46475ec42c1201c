package com.selsaren.store;

/**
 * A component holding data that can be dropped once it is no longer used, releasing all its versions.
 */
public interface IDroppableComponent {

	/**
	 * Drops this component: all its versions and the data they hold are released.
	 */
	void drop();

}
