package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;

/**
 * Checks queries before they are turned into SQL.
 */
public class SqlQueryValidationUtil {

	private SqlQueryValidationUtil() {}

	/**
	 * Checks that the fields of a distinct query exist and can be compared in SQL: the vectors of
	 * unnested vector tables are spread over several rows, so their distinct values cannot be
	 * selected.
	 *
	 * @param query the query
	 * @param entityResolver the resolver of the entities of the schema
	 * @throws IllegalArgumentException if a field cannot be selected
	 */
	public static void checkQuery(final DistinctQuery query, final SqlDatabaseEntityResolver entityResolver) {
		for (final AliasedField field : query.getFields()) {
			final ISqlFieldDescription description =
					entityResolver.getField(new ReachableField(query.getBaseTable(), field.getFieldPath()));
			if (description instanceof UnnestedVectorColumnFieldDescription) {
				throw new IllegalArgumentException(
						"Cannot select the distinct values of the unnested vector " + field.getFieldPath()
								+ " of " + query.getBaseTable());
			}
		}
	}
}
