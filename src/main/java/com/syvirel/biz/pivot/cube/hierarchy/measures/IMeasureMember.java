package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * {@link IMember} for an {@link IMeasureHierarchy}
 * 
 * @see IMember
 * @see Hierarchy
 * 
 */
public interface IMeasureMember extends IMember {

	/**
	 * @return The list of continuous QueryBuilderHandlerId that can process queries
	 * to evaluate this measure in streaming
	 */
	List<String> getContinuousQueryHandlerKeys();

	/**
	 * These are the context value types that can change this measure's result. By default,
	 * aggregated measures report four.
	 */
	Set<Class<? extends IContextValue>> getContextDependencies();

	/**
	 * @return Measure's folder.
	 */
	public String getFolder();
	
	/**
	 * @return Measure's group.
	 */
	public String getGroup();
	
	/**
	 * @return A clone of this object
	 */
	@Override
	IMeasureMember clone();

	/**
	 * Sets the level info
	 * 
	 * @param levelInfo The level info
	 */
	void setLevelInfo(ILevelInfo levelInfo);

	void setProperties(Properties properties);

	boolean isVisible();

	int getDataType();

	/**
	 * @return Measure's default formatter.
	 */
	String getDefaultFormatter();

	/**
	 * @param name Measure name without unique name.
	 * @return Measure unique name.
	 */
	@Deprecated(forRemoval = true)
	static String uniqueName(String name) {
		// Example: "pnl.SUM" gives "[Measures].[pnl.SUM]". The name is inserted as is, with no
		// escaping.
		return "[Measures].[" + name + "]";
	}
}
