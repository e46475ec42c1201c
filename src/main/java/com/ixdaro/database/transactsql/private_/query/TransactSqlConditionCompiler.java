/*
 * Compiles query conditions into Transact-SQL by overriding the base compiler's writing hooks.
 * Literals become positional parameters, true and false become the comparisons (1=1) and (1=0),
 * and field references are used without an explicit string cast. The three false-wrap hooks share
 * one shape. Each writes the base equality, case-insensitive contains or IN condition inside
 * ((...) AND <field> IS NOT NULL), using the same fieldSqlWriter for both references to the field.
 */
package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.sql.internal.query.ASqlConditionCompiler;
import com.ixdaro.database.sql.internal.query.IExecutableQuery;
import com.ixdaro.database.sql.internal.query.IExecutableQueryBuilder;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;

import java.util.Collection;
import java.util.function.Function;

/**
 * Specific {@link ASqlConditionCompiler} for Transact-SQL.
 *
 * <p>The wrapped conditions additionally require the field to be non-null, and the {@code true}/{@code false} values are written with the {@code (1=1)}/{@code (1=0)} sequences.
 */
public class TransactSqlConditionCompiler extends ASqlConditionCompiler {
	
	/** Standard term corresponding to the true value for T-SQL */
	private static final String TRUE = "(1=1)";
	/** Standard term corresponding to the false value for T-SQL */
	private static final String FALSE = "(1=0)";

	public TransactSqlConditionCompiler(final String baseStoreName, final SqlDatabaseEntityResolver entityResolver) {
		super(baseStoreName, entityResolver);
	}

	@Override
	protected void addLiteral(IExecutableQueryBuilder<? extends IExecutableQuery> builder, Object value) {
		// Values are bound as positional parameters instead of being written into the SQL text, so
		// the order of these calls fixes the parameter order.
		builder.addPositionalParameter(value);
	}

	@Override
	protected void appendTrueCondition(final IExecutableQueryBuilder<? extends IExecutableQuery> builder) {
		builder.append(TRUE);
	}

	@Override
	protected void appendFalseCondition(final IExecutableQueryBuilder<? extends IExecutableQuery> builder) {
		builder.append(FALSE);
	}


	@Override
	protected void appendEqualityWithFalseWrap(final IExecutableQueryBuilder<? extends IExecutableQuery> builder, final SqlQueryTableField sqlField, final Object nonNullValue, final Function<ISqlField, String> fieldSqlWriter) {
		// The outer parenthesis groups the whole guarded condition, and the inner one isolates the
		// base condition so its own operators cannot bind to the following AND.
		builder.append("(").append("(");

		this.appendEquality(builder, sqlField, nonNullValue, fieldSqlWriter);

		builder.append(")").append(" ").append("AND").append(" ");
		// The extra IS NOT NULL turns a NULL field into FALSE instead of UNKNOWN, so a NOT placed
		// around this condition keeps the rows whose field is NULL. For example, with a NULL
		// field, UNKNOWN AND FALSE gives FALSE.
		builder.append(fieldSqlWriter.apply(sqlField)).append(" IS NOT NULL");
		builder.append(")");
	}

	@Override
	protected void appendContainsIgnoreCaseWithFalseWrap(final IExecutableQueryBuilder<? extends IExecutableQuery> builder, final ISqlField sqlField, final Object nonNullValue, final ISingleColumnFieldDescription fieldDescription, final Function<ISqlField, String> fieldSqlWriter) {
		builder.append("(").append("(");
		this.appendContainsIgnoreCase(
				builder,
				sqlField,
				nonNullValue,
				fieldDescription,
				fieldSqlWriter
		);
		builder.append(")").append(" ").append("AND").append(" ");
		builder.append(fieldSqlWriter.apply(sqlField)).append(" IS NOT NULL");
		builder.append(")");
	}

	@Override
	protected String wrapFieldWithExplicitCastToString(final String fieldAsSql) {
		// Returns the field SQL unchanged, so string conditions such as contains-ignore-case use
		// the column as it is, with no CAST added.
		return fieldAsSql;
	}

	@Override
	protected void appendInConditionWithFalseWrap(
			final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
			final ISqlField sqlField,
			final Collection<?> nonNullCollection,
			final Function<ISqlField, String> fieldSqlWriter) {
		builder.append("(").append("(");

		this.appendStandardInCondition(builder, sqlField, nonNullCollection, fieldSqlWriter);

		builder.append(")").append(" ").append("AND").append(" ");
		builder.append(fieldSqlWriter.apply(sqlField)).append(" IS NOT NULL");
		builder.append(")");
	}

}
