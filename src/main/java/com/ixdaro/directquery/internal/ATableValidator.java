package com.ixdaro.directquery.internal;

import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.directquery.api.ITableConstraintsValidator;
import com.ixdaro.directquery.api.ITableValidatorErrorReportForAccess;
import com.selsaren.fwk.services.NotImplementedException;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/** Abstract implementation of {@link ITableConstraintsValidator}. */
public abstract class ATableValidator implements ITableConstraintsValidator {

	/** Tags for metrics. */
	public static final Map<String, String> TAGS = Map.of("category", "validation");
	/** The table subject to the validation. */
	protected final ISqlDataTable sqlTable;
	/** The SQL formatter to use for the query. */
	protected final UnaryOperator<String> formatter;
	/** The function to quote names for the SQL query. */
	protected final UnaryOperator<String> quoter;
	/** Timeout. */
	protected Duration timeout = Duration.of(1, ChronoUnit.MINUTES);

	/**
	 * Constructor.
	 *
	 * @param sqlTable validated table
	 * @param formatter query formatter
	 * @param quoter query name quoter
	 */
	protected ATableValidator(
			final ISqlDataTable sqlTable,
			final UnaryOperator<String> formatter,
			final UnaryOperator<String> quoter
	) {
		this.sqlTable = sqlTable;
		this.formatter = formatter;
		this.quoter = quoter;
	}

	@Override
	public ITableValidatorErrorReportForAccess checkTableCanBeRead() {
		throw new NotImplementedException("To abstract/PIVOT-5990");
	}

	/**
	 * Generates the SQL query to check the duplicate on key.
	 *
	 * @return the SQL query grouping the keys and keeping those appearing more than once.
	 */
	protected String buildSqlToCheckDuplicatedKeys() {
		// The key column list fills both the select list and the group-by list through %1$s. Every
		// returned row is a key value held by more than one row, so an empty result means the keys
		// are unique.
		final String query = String.format(
				"SELECT %1$s FROM %2$s GROUP BY %1$s HAVING COUNT(*) > 1 ;",
				ConstraintValidationUtils.concatenateAndQuoteColumnNames(getExternalKeyFieldNames(), this.quoter),
				this.sqlTable.getExternalTable().resolveQueryExpression()
		);
		// The formatter receives the whole query, including the trailing semicolon.
		return this.formatter.apply(query);
	}

	/**
	 * Gets the external names of all the key columns of this table.
	 *
	 * @return a list of all the external names of the key field names
	 */
	protected List<String> getExternalKeyFieldNames() {
		// Names follow the order of the table's key field names, so the grouped columns keep key
		// order.
		return getExternalNames(this.sqlTable, this.sqlTable.getKeyFieldNames());
	}

	/**
	 * Resolve the external names of the given field names of the table.
	 *
	 * @param table table containing the fields
	 * @param columnsNames field names to resolve to an external name
	 *
	 * @return list of the external names of the fields
	 */
	protected static List<String> getExternalNames(final ISqlDataTable table, final List<String> columnsNames) {
		// Throws IndexOutOfBoundsException for a field with no external column. The result keeps
		// the order of columnsNames and cannot be modified.
		return columnsNames.stream()
				.map(table::getField)
				// only the first external column of each field is used
				.map(field -> field.getExternalColumns().get(0))
				.map(IExternalColumn::getName)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Get the timeout for the queries issued by this {@link ITableConstraintsValidator}.
	 *
	 * @return the timeout for the queries
	 */
	public Duration getTimeout() {
		return this.timeout;
	}

	/**
	 * Set the timeout for the queries issued by this {@link ITableConstraintsValidator}.
	 *
	 * @param timeout the timeout for the queries
	 */
	public void setTimeout(final Duration timeout) {
		this.timeout = timeout;
	}

}
