package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * <p>
 * This interface wraps all the property needed to describe an epoch history.
 * </p>
 * 
 */
public interface IEpochDimensionDescription extends IDescription, IClone<IEpochDimensionDescription> {

	/**
	 * @return if the history is enable or not.
	 */
	Boolean isEnabled();

	/**
	 * @param enable
	 *            set if the epoch is enabled or not.
	 */
	void setEnabled(Boolean enable);

	/**
	 * @return if the epoch level is enable or not.
	 */
	Boolean isEpochLevelEnabled();

	/**
	 * @param epochLevelEnabled
	 *            set if the epoch level is enabled or not.
	 */
	void setEpochLevelEnabled(Boolean epochLevelEnabled);

	/**
	 * @return the description of the comparator of the branch level
	 */
	IComparatorDescription getBranchLevelComparator();

	/**
	 * @param comparatorDescription
	 *            the description of the comparator of the branch level to set
	 */
	void setBranchLevelComparator(IComparatorDescription comparatorDescription);

	/**
	 * @return the description of the comparator of the epoch level
	 */
	IComparatorDescription getEpochLevelComparator();

	/**
	 * @param comparatorDescription
	 *            the description of the comparator of the epoch level to set
	 */
	void setEpochLevelComparator(IComparatorDescription comparatorDescription);

	/**
	 * @return the formatter of the branch level
	 */
	String getBranchLevelFormatter();

	/**
	 * @param formatter
	 *            the formatter of the branch level to set
	 */
	void setBranchLevelFormatter(String formatter);

	/**
	 * @return the formatter of the epoch level
	 */
	String getEpochLevelFormatter();

	/**
	 * @param formatter
	 *            the formatter of the epoch level to set
	 */
	void setEpochLevelFormatter(String formatter);

	/**
	 * @return whether the dimension is visible or not.
	 */
	Boolean isVisible();

	/**
	 * @param isVisible
	 *            the whether the dimension is visible or not.
	 */
	void setVisible(Boolean isVisible);
	
	/**
	 * Get the folder of the hierarchy or null if not specified
	 * @return the folder
	 */
	String getFolder();

	/**
	 * Set the folder of the hierarchy
	 * @param folder the folder
	 */
	void setFolder(String folder);

	/**
	 * Sets the reference on which to link the dimension (to allow other dimension
	 * to provide measures).
	 *
	 * @param refTo the measure group to link the dimension to
	 */
	void setMeasureGroups(final String refTo);

	/**
	 * Gets the measure group which the dimension links to.
	 *
	 * @return the measure group which the dimension links to.
	 */
	String getMeasureGroups();
}
