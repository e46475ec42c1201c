package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * <p>
 * This interface allows to describe an {@link ISchema}.
 * All description must implement this interface, it must have all the information needed to
 * create an {@link ISchema}.
 * </p>
 */
public interface IActivePivotSchemaDescription extends IDescription, IClone<IActivePivotSchemaDescription> {

	/**
	 * @return the description of the database selection.
	 */
	ISelectionDescription getDatabaseSelection();

	/**
	 * @param selectionDescription
	 *            the description of the database selection to set.
	 */
	void setDatabaseSelection(ISelectionDescription selectionDescription);

	/**
	 * @return the list of {@link IActivePivot} description for the {@link ISchema} to build.
	 */
	List<? extends IActivePivotInstanceDescription> getActivePivotInstanceDescriptions();

	/**
	 * @param activePivotInstanceDescriptions
	 *            the list of {@link IActivePivot} description for the {@link ISchema} to build.
	 * @throws DescriptionException
	 *             if an error occurred in the description
	 */
	void setActivePivotInstanceDescriptions(List<? extends IActivePivotInstanceDescription> activePivotInstanceDescriptions) throws DescriptionException;

	/**
	 * @return the list of distributed {@link IActivePivot} description for the
	 *         {@link ISchema} to build.
	 */
	List<? extends IDistributedActivePivotInstanceDescription> getDistributedActivePivotInstanceDescriptions();

	/**
	 * @param activePivotInstanceDescriptions
	 *            the list of distributed {@link IActivePivot} description for the
	 *            {@link ISchema} to build.
	 * @throws DescriptionException
	 *             if an error occurred in the description
	 */
	void setDistributedActivePivotInstanceDescriptions(List<? extends IDistributedActivePivotInstanceDescription> activePivotInstanceDescriptions) throws DescriptionException;
}
