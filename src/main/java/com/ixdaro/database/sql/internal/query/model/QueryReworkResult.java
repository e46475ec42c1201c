package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;

import java.util.Map;

import lombok.Value;

/**
 * A query rewritten by an optimization, along with the references of the result columns that were
 * merged into other ones.
 */
@Value
public class QueryReworkResult {

	/** The rewritten query. */
	SqlQuery query;
	/** The reference of each removed column, mapped to the reference of the column replacing it. */
	Map<SqlColumnReference, SqlColumnReference> mapping;
}
