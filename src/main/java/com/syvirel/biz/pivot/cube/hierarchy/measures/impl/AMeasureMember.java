package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.OlapElement;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.List;
import java.util.Properties;

/**
 * 
 * Basic {@link IMeasureMember} implementation
 * 
 * @see OlapElement
 * @see IMeasureHierarchy
 * @see IMember
 *
 */
public abstract class AMeasureMember extends OlapElement implements IMeasureMember {

	/** Serial Version UID  */
	private static final long serialVersionUID = 60000L;
	
	/**
	 * List of continuous QueryBuilderHandlerId that can process queries
	 * to evaluate this measure in streaming
	 */
	protected List<String> continuousQueryHandlerKeys;
	
	/** Measure level information */
	protected ILevelInfo levelInfo;
	
	/** Measure's folder*/
	protected final String folder;
	
	/** Measure's formatter*/
	protected final String formatter;
	
	/** Measure's group */
	protected final String measureGroup;
	
	/** Measure's data type */
	protected final int dataType;
	
	/** Measure's visibility */
	protected final boolean visible;
	
	/**
	 * @param name Measure's name (maps to alias in Cube.described by a Schema)
	 * @param dataType The type of data used for a measure member
	 * @param folder The folder where to store the measure
	 * @param formatter The default formatter for this measure
	 */
	protected AMeasureMember(String name, int dataType, String folder, String formatter, String measureGroup, boolean visible,List<String> continuousQueryHandlerKeys) {
		// Java requires the super call first, so the name checks below run after it.
		super(name);
		if (null == name) {
			throw new IllegalArgumentException("The name of a measure cannot be null");
		}
		if (name.isEmpty()) {
			throw new IllegalArgumentException("The name of a measure cannot be empty");
		}
		// Example: " Sales" and "Sales " fail, while "Sales Total" passes. Only leading and
		// trailing whitespace is rejected.
		if (!name.equals(name.trim())) {
			throw new IllegalArgumentException("The name of a measure cannot lead or trail a whitespace");
		}
		this.folder = folder;
		this.formatter = formatter;
		this.measureGroup = measureGroup;
		this.dataType = dataType;
		this.visible = visible;
		// The list is stored as given, not copied.
		this.continuousQueryHandlerKeys = continuousQueryHandlerKeys;
	}

	@Override
	public List<String> getContinuousQueryHandlerKeys() {
		return this.continuousQueryHandlerKeys;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		// The level info must be set first. With none set, this throws NullPointerException.
		return getLevelInfo().getHierarchyInfo();
	}
	
	@Override
	public void setLevelInfo(ILevelInfo info) {
		levelInfo = info;
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public int getDataType() {
		return dataType;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public String getDefaultFormatter() {
		return formatter;
	}

	@Override
	public String getGroup() {
		return measureGroup;
	}
	
	@Override
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public final int hashCode() {
		// Hash and equality both depend only on the name, and both are final so subclasses keep
		// them consistent.
		return name.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so measures of different classes never compare equal,
		// even with the same name.
		if (getClass() != obj.getClass())
			return false;
		final AMeasureMember other = (AMeasureMember) obj;
		return this.name.equals(other.name);
	}
	
	@Override
	public AMeasureMember clone() {
		try {
			// The checked exception is wrapped so callers need not handle it.
			return (AMeasureMember)super.clone();
		} 
		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	
}
