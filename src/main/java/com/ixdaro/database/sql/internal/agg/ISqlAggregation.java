package com.ixdaro.database.sql.internal.agg;

import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * An aggregation computed by the SQL database: it gives the SQL expressions to select, and turns
 * their result columns into the aggregated values.
 */
public interface ISqlAggregation {

	/**
	 * @param sqlFields the columns of the aggregated fields, in the order of the fields
	 * @return the expressions to select, in the order of the result columns
	 */
	List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields);

	/**
	 * @param columns the result columns of the expressions, in their order
	 * @return the aggregated values
	 */
	IArrayReader transformResultingColumn(List<IArrayReader> columns);

	/**
	 * @return the type of the aggregated values
	 */
	IFieldType getOutputType();
}
