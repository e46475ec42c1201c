package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.fwk.ICustomProperty;
import com.syvirel.fwk.IPropertyInfo;
import com.syvirel.fwk.Registry;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Description of a level.
 * <p>
 * This object maps a level in the cube model to a field in the data model
 * (the {@link #getSelectionField() selection field}).
 */
public class AxisLevelDescription implements IAxisLevelDescription {

	/** Serial Version UID */
	protected static final long serialVersionUID = 23123468413210L;

	/**
	 * Name of the selection column containing the different values
	 */
	protected String selectionField;

	/**
	 * Unique identifier of this level
	 */
	protected String levelName;

	/** Level properties */
	protected Properties properties;

	/**
	 * Level type
	 */
	protected ILevelInfo.LevelType levelType;

	/**
	 * List of member properties
	 */
	protected List<IPropertyInfo> memberProperties;

	/** Level member values comparator **/
	protected IComparatorDescription comparator;

	/** Level formatter **/
	protected String formatter;


	/**
	 * Constructs a {@link AxisLevelDescription} to be initialized later.
	 */
	public AxisLevelDescription() {
		super();
	}

	/**
	 * Constructs a {@link AxisLevelDescription} with the given
	 * level name and selection field.
	 *
	 * @param levelName         the name of this level used to identify it
	 * @param selectionField    the name of the field used for this description
	 *                          (a selection field is required)
	 */
	public AxisLevelDescription(String levelName, String selectionField) {
		super();
		this.selectionField = selectionField;
		this.levelName = levelName;
	}

	/**
	 * This is a shallow copy. The clone shares properties, member properties and the comparator
	 * with the original.
	 */
	@Override
	public AxisLevelDescription clone() {
		try {
			return (AxisLevelDescription) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public String getFormatter() {
		return formatter;
	}

	@Override
	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	@Override
	public IComparatorDescription getComparator() {
		return comparator;
	}

	@Override
	public void setComparator(IComparatorDescription comparator) {
		this.comparator = comparator;
	}

	@Override
	public String getLevelName() {
		return levelName;
	}

	@Override
	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	@Override
	public String getSelectionField() {
		return selectionField;
	}

	@Override
	public void setSelectionField(String selectionField) {
		this.selectionField = selectionField;
	}

	@Override
	public List<IPropertyInfo> getMemberProperties() {
		return memberProperties;
	}

	@Override
	public void setMemberProperties(List<IPropertyInfo> memberProperties) {
		this.memberProperties = memberProperties;
	}

	@Override
	public ILevelInfo.LevelType getLevelType() {
		return levelType;
	}

	@Override
	public void setLevelType(ILevelInfo.LevelType levelType) {
		this.levelType = levelType;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public AxisLevelDescription setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	/**
	 * Only comparator, levelName and selectionField count here and in equals. Level type,
	 * formatter, properties and member properties are ignored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((comparator == null) ? 0 : comparator.hashCode());
		result = prime * result + ((levelName == null) ? 0 : levelName.hashCode());
		result = prime * result + ((selectionField == null) ? 0 : selectionField.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes keeps a subclass instance from equalling a base instance, which
		// keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		AxisLevelDescription other = (AxisLevelDescription) obj;
		if (comparator == null) {
			if (other.comparator != null)
				return false;
		} else if (!comparator.equals(other.comparator))
			return false;
		if (levelName == null) {
			if (other.levelName != null)
				return false;
		} else if (!levelName.equals(other.levelName))
			return false;
		// Going through the getter lets a subclass override supply the selection field used in the
		// comparison.
		if (getSelectionField() == null) {
			if (other.getSelectionField() != null)
				return false;
		} else if (!getSelectionField().equals(other.getSelectionField()))
			return false;
		return true;
	}

	/**
	 * The selection field is not checked here. The owning hierarchy rejects a null selection field
	 * before calling this.
	 */
	@Override
	public void validate(Object... parameters) throws DescriptionException {

		if (levelName == null) {
			throw new DescriptionException("The levelName must not be null.");
		}

		// validate the comparator, if any
		if (comparator != null) {
			try {
				comparator.validate();
			} catch (IxdaRoRuntimeException e) {
				throw new DescriptionException("Invalid comparator for level " + levelName, e);
			}
		}

		// check that all property plugin keys are valid
		if (memberProperties != null) {
			// Registry keys are read only when member properties are set, and only once per call.
			final Set<Object> validPluginKeys = Registry.getExtendedPlugin(ICustomProperty.class).keys();
			for (IPropertyInfo propInfo : memberProperties) {
				final String p = propInfo.getPluginKey();
				// A null plugin key is accepted. Only a non-null key missing from the registry
				// fails.
				if ((null != p && !validPluginKeys.contains(p))) {
					final StringBuilder sb = new StringBuilder(getClass().getName());
					sb.append(" -->Unknown member property ").append(propInfo.getName()).append(" with plugin key ").append(propInfo.getPluginKey())
							.append(" in the description of the level ").append(this.levelName);
					// Names are appended only when exactly two parameters are passed, read as
					// dimension then hierarchy. Values that are not Strings fail the cast.
					if (parameters.length == 2) {
						String dimensionName = (String) parameters[0];
						String hierarchyName = (String) parameters[1];
						sb.append("(hier=").append(hierarchyName).append(", dim=").append(dimensionName).append(")");
					}
					sb.append(". Valid plugin keys are ").append(validPluginKeys).append(".");
					throw new DescriptionException(sb.toString());
				}
			}
		}
	}

	@Override
	public String toString() {
		return "AxisLevelDescription(levelName=" + this.getLevelName() + ")";
	}
}
