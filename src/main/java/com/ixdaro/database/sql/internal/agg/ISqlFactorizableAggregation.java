package com.ixdaro.database.sql.internal.agg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

/**
 * A {@link ISqlAggregation} that can be computed in steps: first on a part of the fields, then
 * re-aggregated from the partial results, scaled by other aggregations.
 */
public interface ISqlFactorizableAggregation extends ISqlAggregation {

	/**
	 * Gives the aggregations scaling the partial results when the aggregated fields are factored.
	 *
	 * @param agg the aggregation
	 * @param commonFactorFields the factors common to all the aggregated fields
	 * @param aggregableFactorFields the factors that are aggregated
	 * @return the scaling aggregations
	 */
	List<IAggregatedElement> getScalingAggregation(
			IAggregatedElement agg,
			List<FieldPath> commonFactorFields,
			List<FieldPath> aggregableFactorFields);

	/**
	 * Gives the expressions re-aggregating partial results of the aggregation.
	 *
	 * @param agg the aggregation
	 * @param sqlFields the columns of the partial results
	 * @return the expressions to select
	 */
	List<SqlAggregationElement> getReAggregationElements(
			IAggregatedElement agg,
			List<? extends ISqlField> sqlFields);
}
