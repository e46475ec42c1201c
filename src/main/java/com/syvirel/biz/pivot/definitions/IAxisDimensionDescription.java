package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * <p>
 * Description of a {@link IDimension Dimension} that must be used in the cube
 * creation. Dimensions represent the axes around which the cube is organized.
 * Each dimension is composed of a list of {@link IHierarchy Hierarchy}.
 * </p>
 * 
 */
public interface IAxisDimensionDescription extends IPropertiesDefinition, IClone<IAxisDimensionDescription> {

	/**
	 * Gets the name of the dimension to create.
	 * 
	 * @return the name of the dimension to create
	 */
	String getName();

	/**
	 * @param name
	 *            the name of the dimension to create
	 */
	void setName(String name);

	/**
	 * @return whether the dimension is visible or not.
	 */
	Boolean isVisible();

	/**
	 * @param isVisible
	 *            whether the dimension is visible or not.
	 */
	void setVisible(final Boolean isVisible);

	/**
	 * Gets the list of the {@link IHierarchy Hierarchy descriptions} of the
	 * dimension.
	 * 
	 * @return the list of the hierarchy descriptions.
	 */
	List<IHierarchyDescription> getHierarchies();

	/**
	 * @return index of the default hierarchy among the hierarchies of this dimension
	 */
	int getDefaultHierarchyIndex();

	/**
	 * @param hierarchies
	 *            the list of the hierarchy descriptions.
	 */
	void setHierarchies(List<IHierarchyDescription> hierarchies);

	/**
	 * Sets the reference on which to link the dimension (to allow other
	 * dimension to provide measures).
	 * 
	 * @param refTo the measure group to link the dimension to
	 */
	void setMeasureGroups(String refTo);

	/**
	 * Gets the measure group which the dimension links to.
	 * 
	 * @return the measure group which the dimension links to.
	 */
	String getMeasureGroups();

	/**
	 * @return the dimension type
	 */
	IDimension.DimensionType getDimensionType();

	/**
	 * @param type
	 *            The type of the dimension
	 */
	void setDimensionType(IDimension.DimensionType type);

}
