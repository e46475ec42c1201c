package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * <p>
 * The description of the ActivePivot instance in order to create the {@link IActivePivotInstance}.
 * </p>
 */
public interface IActivePivotInstanceDescription extends IClone<IActivePivotInstanceDescription>, IDescription {

	/**
	 * @return the identifier of the ActivePivot instance in the ActivePivot Manager.
	 */
	String getId();

	/**
	 * @param id
	 *            the identifier of the ActivePivot instance for the ActivePivot Manager.
	 * @return <code>this</code>
	 */
	IActivePivotInstanceDescription setId(String id);

	/**
	 * @return the description of the condition to apply on the data base.
	 */
	IFilterDescription getFilterDescription();

	/**
	 * @param filterDescription
	 *            the description of the condition to apply on the data base.
	 * @return <code>this</code>
	 */
	IActivePivotInstanceDescription setFilterDescription(IFilterDescription filterDescription);

	/**
	 * @return the description of the cube and ActivePivot instance.
	 */
	IActivePivotDescription getActivePivotDescription();

	/**
	 * @param activePivotDescription
	 *            the description of the cube and ActivePivot instance
	 * @return <code>this</code>
	 */
	IActivePivotInstanceDescription setActivePivotDescription(IActivePivotDescription activePivotDescription);

	/**
	 * @return the description of the cluster.
	 */
	IDataClusterDefinition getClusterDefinition();

	/**
	 * @param clusterDefinition
	 *            the description of the cluster.
	 * @return <code>this</code>
	 */
	IActivePivotInstanceDescription setClusterDefinition(IDataClusterDefinition clusterDefinition);

}
