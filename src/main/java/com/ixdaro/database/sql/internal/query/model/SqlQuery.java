package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * Model of a SQL {@code SELECT} query, from which the SQL text is generated.
 *
 * <p>A query with an alias is a sub query, that other queries can read from.
 */
@Value
@Builder(toBuilder = true)
public class SqlQuery implements ISqlView {

	/** The alias of the query when it is a sub query, null for the main query. */
	@Nullable
	SanitizedTableIdentifier alias;
	/** The selected fields, in the order of the result columns. */
	@Builder.Default
	List<ISqlSelectField> selectFields = List.of();
	/** The fields of the {@code GROUP BY} clause. */
	@Builder.Default
	List<ISqlField> groupingFields = List.of();
	/** The table or sub query read. */
	ISqlView baseTable;
	/** The joins with the other tables or sub queries. */
	@Builder.Default
	List<SqlQueryJoin> joins = List.of();
	/** The condition on the rows. */
	@Builder.Default
	ICondition condition = BaseConditions.TRUE;
	/** The maximal number of rows of the result, 0 for no limit. */
	int resultLimit;
	/** Whether only distinct rows are returned. */
	boolean distinct;
}
