package com.syvirel.biz.pivot.definitions;

/**
 * Description of the hierarchy on the axis.
 */
public interface IAxisHierarchyDescription extends IHierarchyDescription {

	/**
	 * Whether this hierarchy is factless or not.
	 *
	 * @return whether this hierarchy is factless or not.
	 */
	Boolean isFactless();

	/**
	 * Sets whether this hierarchy is factless or not.
	 *
	 * @param isFactless is factless.
	 */
	void setFactless(final Boolean isFactless);

	/**
	 * @return <code>true</code> if the hierarchy is virtual, <code>false</code> otherwise
	 */
	boolean isVirtual();

	/**
	 * Set state of the hierarchy (virtual or not).
	 * @param isVirtual <code>true</code> for a virtual hierarchy, <code>false</code> otherwise
	 */
	void setVirtual(final boolean isVirtual);
}
