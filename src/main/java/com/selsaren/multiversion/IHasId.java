package com.selsaren.multiversion;

/**
 * An object identified by a {@link String} id, such as the component a
 * {@link IVersionHistory version history} is created for.
 */
public interface IHasId {

	/**
	 * @return the id of this object
	 */
	String getId();

}
