package com.ixdaro.database.sql.internal.agg;

import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.type.IFieldType;

import java.util.List;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * An element that can be used in a "select" aggregation.
 *
 */
@Value
@NonFinal
public class SqlAggregationElement {

	/** The expected type of the aggregation result */
	IFieldType expectedType;
	/** A list of input fields that are used in the aggregation */
	List<? extends ISqlField> queryFields;
	/** The overall expression */
	ISqlExpressionProvider expressionProvider;

}
