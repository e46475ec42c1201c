package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IWritableAnalysisHierarchyInfo;
import lombok.EqualsAndHashCode;

import java.util.Properties;

/**
 * Analysis implementation of {@link IHierarchyInfo}
 *
 */
@EqualsAndHashCode(callSuper = true)
public class AnalysisHierarchyInfo extends HierarchyInfo implements IWritableAnalysisHierarchyInfo {

    /** Serial UID of the class */
	private static final long serialVersionUID = 51100L;

	/**
	 * Flag to indicate whether the All member is enabled.
	 */
	protected boolean isAllMemberEnabled;
	
	/** Whether introspection is used for each level */
	protected boolean[] useIntrospectionPerLevel;
	
	/**
	 * True if introspection is used by at least one level, false otherwise.
	 */
	@EqualsAndHashCode.Exclude
	protected boolean useIntrospection;
	
	/**
	 * Hierarchy constructor
	 * 
	 * @param name            name
	 * @param properties      properties
	 * @param ordinal         ordinal
	 * @param folder          folder
	 * @param visible         visible flag
	 * @param isAllMemberEnabled flag indicating if the All member is enabled
	 * @param dimensionInfo   dimension info
	 */
	public AnalysisHierarchyInfo(final String name,
								 final Properties properties,
								 final int ordinal,
								 final String folder,
								 final boolean visible,
								 final boolean isAllMemberEnabled,
								 final IDimensionInfo dimensionInfo) {
		// Passes false to the parent for its sixth argument; callers cannot choose that value
		// here.
		super(name, properties, ordinal, folder, visible, false, dimensionInfo);
		this.isAllMemberEnabled = isAllMemberEnabled;
	}
	
	@Override
	public boolean isAllMembersEnabled() {
		return isAllMemberEnabled;
	}
	
	@Override
	public boolean useIntrospection() {
		return this.useIntrospection;
	}
	
	@Override
	public boolean getUseIntrospection(final int levelOrdinal) {
		// Until setUseIntrospection has been called, any per-level query throws.
		if (useIntrospectionPerLevel == null) {
			throw new IxdaRoRuntimeException(
					"[" + getName() + "]: the use introspection array should have been set in the hierarchy info");
		}
		// The ordinal must be below the array length. The code here checks only the upper bound.
		if (useIntrospectionPerLevel.length <= levelOrdinal) {
			throw new IxdaRoRuntimeException("[" + getName() + "]: the level ordinal cannot exceed the number of levels = " + useIntrospectionPerLevel.length);
		}
		return useIntrospectionPerLevel[levelOrdinal];
	}
	
	@Override
	public void setUseIntrospection(boolean[] useIntrospectionPerLevel) {
		// The array is kept by reference. The summary flag is computed only here, so later edits
		// to the array are not reflected in useIntrospection().
		this.useIntrospectionPerLevel = useIntrospectionPerLevel;
		this.useIntrospection = false;
		// OR of all levels: true if at least one level uses introspection, false for an empty
		// array. The array must not be null.
		for(boolean flag : useIntrospectionPerLevel) {
			this.useIntrospection |= flag;
		}
	}
	
}
