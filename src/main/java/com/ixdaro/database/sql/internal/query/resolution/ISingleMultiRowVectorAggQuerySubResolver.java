package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;

/**
 * Resolves the queries that read a single unnested vector table: the elements of the vectors are
 * first read row by row, then aggregated back into vectors.
 */
public interface ISingleMultiRowVectorAggQuerySubResolver {

	/** The alias of the sub query reading the unnested rows. */
	SanitizedTableIdentifier SUB_TABLE_ALIAS_AGG_VECTOR = new SanitizedTableIdentifier("sub_agg_vector");

	/**
	 * @param query the query
	 * @param vectorTable the unnested vector table read by the query
	 * @return whether this resolver can resolve the query
	 */
	boolean canResolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable vectorTable);

	/**
	 * @param query the query
	 * @param vectorTable the unnested vector table read by the query
	 * @return the SQL query and its model
	 */
	QueryPart resolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable vectorTable);
}
