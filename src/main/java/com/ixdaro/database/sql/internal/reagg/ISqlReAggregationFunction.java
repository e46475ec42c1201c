package com.ixdaro.database.sql.internal.reagg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.types.IPluginValue;

import java.util.List;

/**
 * Describes how an aggregation is pre-aggregated into the columns of an aggregate table, and how
 * it is computed back from these columns.
 */
public interface ISqlReAggregationFunction extends IPluginValue {

	/**
	 * Gives the aggregations whose results the aggregate table stores.
	 *
	 * @param schema the schema of the database
	 * @param originFields the aggregated fields of the base table
	 * @param measureNames the names of the columns of the aggregate table holding the results
	 * @return the pre-aggregations, one per column
	 */
	List<IAggregatedElement> getPreAggregations(
			SqlDataSchema schema,
			List<ReachableField> originFields,
			List<String> measureNames);

	/**
	 * Gives the aggregations computing an aggregation from the columns of an aggregate table.
	 *
	 * @param aggElement the aggregation
	 * @param preAggFields the columns of the aggregate table holding its pre-aggregations
	 * @return the aggregations to run on the aggregate table
	 */
	List<IAggregatedElement> reAggregate(IAggregatedElement aggElement, List<FieldPath> preAggFields);

	/**
	 * @return the number of columns of the aggregate table holding the pre-aggregations
	 */
	int getPreAggregationSize();
}
