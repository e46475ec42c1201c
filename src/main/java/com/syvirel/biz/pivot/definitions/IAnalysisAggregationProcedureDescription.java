package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.Collection;
import java.util.Properties;

/**
 * Description of an aggregation procedure.
 */
public interface IAnalysisAggregationProcedureDescription extends IDescription, IClone<IAnalysisAggregationProcedureDescription> {

	/**
	 * @return the plugin key of the procedure
	 */
	String getPluginKey();

	/**
	 * @return the hierarchies handled by the procedure
	 */
	Collection<String> getHandledHierarchies();

	/**
	 * @return the underlying levels of the procedure
	 */
	Collection<String> getUnderlyingLevels();

	/**
	 * @return the join measures of the procedure
	 */
	Collection<IJoinMeasureDescription> getJoinMeasures();

	/**
	 * @return the properties of the procedure
	 */
	Properties getProperties();
}
