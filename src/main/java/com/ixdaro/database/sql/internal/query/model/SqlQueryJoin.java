package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

import java.util.List;

import lombok.Value;

/**
 * A join of a SQL query with a table or sub query.
 */
@Value
public class SqlQueryJoin {

	/** The type of the join. */
	JoinType type;
	/** The alias of the table on the source side of the join. */
	SanitizedTableIdentifier sourceAlias;
	/** The joined table or sub query. */
	ISqlView targetView;
	/** The equalities between the two sides; none makes a cross join. */
	List<SqlEqualsPredicate> conditions;
}
