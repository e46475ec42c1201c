package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.IClone;
import com.syvirel.fwk.IPropertyInfo;

import java.util.List;

/**
 * <p>
 * Description of a level that must be used in the cube creation.
 * </p>
 * 
 */
public interface IAxisLevelDescription extends IClone<IAxisLevelDescription>, IDescription, IPropertiesDefinition {

	/**
	 * @return the name of the level. The level name, together with the
	 *         hierarchy name allows to create an unique identifier for the
	 *         level in the cube.
	 */
	String getLevelName();

	/**
	 * @param levelName
	 *            the name of the level. The level name, together with the
	 *            hierarchy name allows to create an unique identifier for the
	 *            level in the cube.
	 */
	void setLevelName(final String levelName);

	/**
	 * @return the name of the field that must be taken into consideration in
	 *         order to get the level coordinates.
	 */
	String getSelectionField();

	/**
	 * @param selectionField
	 *            the name of the field that must be taken into consideration in
	 *            order to get the level coordinates.
	 */
	void setSelectionField(final String selectionField);

	/**
	 * @return the {@link IComparatorDescription} describing how to order the
	 *         cube level's members.
	 */
	IComparatorDescription getComparator();

	/**
	 * @param comparator
	 *            the comparator description to set.
	 */
	void setComparator(final IComparatorDescription comparator);

	/**
	 * @return the properties of this level.
	 */
	List<IPropertyInfo> getMemberProperties();

	/**
	 * @param properties
	 *            the properties of this level to set.
	 */
	void setMemberProperties(final List<IPropertyInfo> properties);

	/**
	 * @return the type of the level.
	 */
	ILevelInfo.LevelType getLevelType();

	/**
	 * @param levelType
	 *            the type of the level. Should be part of a {@link ILevelInfo.LevelType}.
	 */
	void setLevelType(final ILevelInfo.LevelType levelType);

	/**
	 * @return the string describing the formatting to apply to the level's members.
	 */
	String getFormatter();

	/**
	 * @param formatter
	 *            the string describing the formatting to apply to the level's members.
	 */
	void setFormatter(final String formatter);
}
