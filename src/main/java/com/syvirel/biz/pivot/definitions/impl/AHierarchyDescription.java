/*
 * Base state and behaviour shared by hierarchy descriptions: name, folder, visibility, levels,
 * default members, properties and the all-member flag. Subclasses supply `clone()` and the
 * `isAnalysisHierarchyDescription()` answer. That answer decides what an unset all-member flag
 * resolves to. Equality and hashing use that resolved flag, so they agree with what callers read
 * through `isAllMembersEnabled()`.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IPropertiesDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Abstract implementation of {@link IHierarchyDescription} meant to be extended by every kind of
 * {@link IHierarchyDescription}. Serves to mutualize some code.
 *
 */
public abstract class AHierarchyDescription implements IHierarchyDescription {

	/** Serial UID */
	private static final long serialVersionUID = 60000L;

	protected String name;
	protected String folder;
	/**
	 * Null means "not set"; `isAllMembersEnabled()` turns null into a default that depends on the
	 * hierarchy kind.
	 */
	protected Boolean isAllMembersEnabled;
	protected Boolean visible = true;
	protected boolean isDefaultHierarchy = false;
	protected List<IAxisLevelDescription> levels;
	protected String[] defaultMembers;
	protected Properties properties;

	/**
	 * Fallbacks for an unset all-member flag: ordinary axis hierarchies default to true, analysis
	 * hierarchies to false.
	 */
	private static final boolean DEFAULT_ALL_MEMBER_FOR_AXIS = true;
	private static final boolean DEFAULT_ALL_MEMBER_FOR_ANALYSIS = false;

	/**
	 * Levels start as an empty mutable list and default members as an empty array. Callers can
	 * therefore add to them or read them without a null check.
	 */
	protected AHierarchyDescription(String name, String folder, Boolean allMembersEnabled) {
		super();
		levels = new ArrayList<IAxisLevelDescription>();
		defaultMembers = new String[0];
		this.name = name;
		this.folder = folder;
		this.isAllMembersEnabled = allMembersEnabled;
	}

	@Override
	public IPropertiesDefinition setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public void putProperty(String propertyKey, String propertyValue) {
		// Properties are created lazily, so `getProperties()` may return null until the first put
		// or set.
		if (properties == null) {
			properties = new Properties();
		}
		properties.setProperty(propertyKey, propertyValue);
	}

	@Override
	public void addLevel(IAxisLevelDescription level) {
		levels.add(level);
	}

	@Override
	public void setLevels(List<? extends IAxisLevelDescription> levels) {
		// Copies into a fresh list, so later `addLevel` calls do not change the caller's list. A
		// null argument makes `addAll` throw.
		this.levels = new ArrayList<IAxisLevelDescription>();
		this.levels.addAll(levels);
	}

	@Override
	public Boolean isVisible() {
		return visible;
	}

	@Override
	public Boolean isAllMembersEnabled() {
		// Example: a null flag on an axis hierarchy reads as true, and on an analysis hierarchy as
		// false. An explicit value is always returned as is.
		if (!isAnalysisHierarchyDescription()) {
			return isAllMembersEnabled == null ? DEFAULT_ALL_MEMBER_FOR_AXIS : isAllMembersEnabled;
		} else {
			return isAllMembersEnabled == null ? DEFAULT_ALL_MEMBER_FOR_ANALYSIS : isAllMembersEnabled;
		}
	}

	@Override
	public void setAllMembersEnabled(Boolean allMembersEnabled) {
		isAllMembersEnabled = allMembersEnabled;
	}

	@Override
	public Boolean isDefaultHierarchy() {
		return isDefaultHierarchy;
	}

	@Override
	public void setDefaultHierarchy(Boolean isDefaultHierarchy) {
		// The field is a primitive boolean, so passing null throws `NullPointerException` on
		// unboxing.
		this.isDefaultHierarchy = isDefaultHierarchy;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AHierarchyDescription)) return false;
		AHierarchyDescription that = (AHierarchyDescription) o;
		// Compares the resolved all-member flag rather than the raw field. A null flag therefore
		// equals an explicit value matching the kind's default. `defaultMembers` is compared
		// element by element.
		return Objects.equals(visible, that.visible) &&
				isDefaultHierarchy == that.isDefaultHierarchy &&
				Objects.equals(name, that.name) &&
				Objects.equals(folder, that.folder) &&
				Objects.equals(isAllMembersEnabled(), that.isAllMembersEnabled()) &&
				Objects.equals(levels, that.levels) &&
				Arrays.equals(defaultMembers, that.defaultMembers) &&
				Objects.equals(properties, that.properties);
	}

	@Override
	public int hashCode() {
		// Uses the same resolved flag as `equals` so equal objects hash alike. The array is folded
		// in separately because `Objects.hash` would use its identity hash.
		int result = Objects.hash(name, folder, isAllMembersEnabled(), visible, isDefaultHierarchy, levels, properties);
		result = 31 * result + Arrays.hashCode(defaultMembers);
		return result;
	}

	@Override
	public abstract IHierarchyDescription clone();
	
	@Override
	public void validate(Object... parameters) throws DescriptionException {
		if (this.name == null) {
			throw new DescriptionException("The name must not be null.");
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public void setFolder(String folder) {
		this.folder = folder;
	}

	@Override
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	@Override
	public List<IAxisLevelDescription> getLevels() {
		return levels;
	}

	@Override
	public String[] getDefaultMembers() {
		// Returns the stored array itself, so changes to its elements affect this description.
		return defaultMembers;
	}

	@Override
	public void setDefaultMembers(String[] defaultMembers) {
		this.defaultMembers = defaultMembers;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

}
