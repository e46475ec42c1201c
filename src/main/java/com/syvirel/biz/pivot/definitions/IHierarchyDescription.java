package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * Description of a hierarchy to be created in the cube.
 */
public interface IHierarchyDescription extends IPropertiesDefinition, IClone<IHierarchyDescription> {

	/**
	 * @return the hierarchy name.
	 */
	String getName();

	/**
	 * @param name
	 *            the hierarchy name.
	 */
	void setName(final String name);

	/**
	 * @return whether the hierarchy must add an "all member" on top of all the levels
	 */
	Boolean isAllMembersEnabled();

	/**
	 * @param isAllMembersEnable
	 *            whether the hierarchy must add an "all member" on top of all the levels
	 */
	void setAllMembersEnabled(final Boolean isAllMembersEnable);

	/**
	 * @return the default hierarchy defined or not.
	 */
	Boolean isDefaultHierarchy();

	/**
	 * @param isDefaultHierarchy
	 *            sets if this hierarchy is the default hierarchy or not.
	 */
	void setDefaultHierarchy(final Boolean isDefaultHierarchy);

	/**
	 * Get the folder of the hierarchy or null if not specified
	 * @return the folder
	 */
	String getFolder();

	/**
	 * Set the folder of the hierarchy
	 * @param folder the folder
	 */
	void setFolder(final String folder);

	/**
	 * @return the list of level descriptions describing the hierarchy.
	 */
	List<IAxisLevelDescription> getLevels();

	/**
	 * @param levels
	 *            the list of level descriptions describing the hierarchy.
	 */
	void setLevels(final List<? extends IAxisLevelDescription> levels);

	/**
	 * @param level
	 *            the description of the level to add in the hierarchy.
	 */
	void addLevel(final IAxisLevelDescription level);

	/**
	 * @return whether the hierarchy is visible or not.
	 */
	Boolean isVisible();

	/**
	 * @param isVisible
	 *            the visibility of the hierarchy to set.
	 */
	void setVisible(final Boolean isVisible);

	/**
	 * @return the members of this hierarchy that should be selected by default.
	 */
	String[] getDefaultMembers();

	/**
	 * @param defaultMembersStrings
	 *            A list of member paths to select by default for this hierarchy.
	 */
	void setDefaultMembers(final String[] defaultMembersStrings);

	/**
	 * Whether this hierarchy description desribes an analysis hierarchy or an axis
	 * hierarchy.
	 *
	 * @return <code>true</code> if this is a description of a {@link IAnalysisHierarchy},
	 *         <code>false</code> if this is a description of an {@link IAxisHierarchy}
	 */
	boolean isAnalysisHierarchyDescription();

	/**
	 * Add a property describing this hierarchy.
	 *
	 * @param key   the property key
	 * @param value the property value
	 */
	void putProperty(final String key, final String value);

}
