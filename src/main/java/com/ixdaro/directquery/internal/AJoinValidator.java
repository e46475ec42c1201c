package com.ixdaro.directquery.internal;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.directquery.api.IJoinConstraintsValidator;
import com.ixdaro.directquery.api.ITableValidatorErrorReportWithRowInfo;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.stream.Collectors;

/** Abstract constraint validator for a {@link ITableJoin}. */
public abstract class AJoinValidator implements IJoinConstraintsValidator {

	/** Tags for metrics. */
	public static final Map<String, String> TAGS = Map.of("category", "validation");

	/** The join subject to the validation. */
	protected final SqlJoin sqlJoin;
	/** Validator of the target table. */
	protected final ATableValidator targetTableValidator;
	/** Timeout. */
	protected Duration timeout = Duration.of(1, ChronoUnit.MINUTES);

	/**
	 * Constructor.
	 *
	 * @param sqlJoin validated join
	 * @param targetTableValidator table validator
	 */
	protected AJoinValidator(final SqlJoin sqlJoin, final ATableValidator targetTableValidator) {
		this.sqlJoin = sqlJoin;
		this.targetTableValidator = targetTableValidator;
	}

	@Override
	public ITableValidatorErrorReportWithRowInfo checkIntegrity() throws InterruptedException {
		// Join integrity is reduced to the target table having no duplicated key, so each source
		// row can match at most one target row; the report is whatever the target table validator
		// returns.
		return this.targetTableValidator.checkDuplicatedKeys();
	}

	/**
	 * Retrieves the target table of the join with the primary key set to join target keys.
	 *
	 * @param join join being validated
	 * @param schema schema of the join
	 *
	 * @return the target table with a {@link ISqlDataTable#getKeyFieldNames() primary key} set to
	 *         the join field mapping {@link ITableJoin.FieldMapping#getTargetField() target fields}
	 */
	protected static ISqlDataTable targetTableWithPrimaryKeys(
			final SqlJoin join,
			final SqlDataSchema schema
	) {
		// The cast is needed for toBuilder() and fails if the table is another ISqlDataTable
		// implementation. The table's own key is replaced by the mapped target fields in mapping
		// order, e.g. mappings a->x and b->y give key [x, y].
		return ((SqlDataTable) schema.getTables().get(join.getTargetTableName()))
				.toBuilder()
				.keyFieldNames(join.getFieldMappings()
						.stream()
						.map(ITableJoin.FieldMapping::getTargetField)
						.collect(Collectors.toUnmodifiableList()))
				.build();
	}

	/**
	 * Get the timeout for the queries issued by this {@link IJoinConstraintsValidator}.
	 *
	 * @return the timeout for the queries
	 */
	public Duration getTimeout() {
		return this.timeout;
	}

	/**
	 * Set the timeout for the queries issued by this {@link IJoinConstraintsValidator}.
	 *
	 * @param timeout the timeout for the queries
	 */
	public void setTimeout(final Duration timeout) {
		// The value is stored as given, with no null or range check.
		this.timeout = timeout;
	}

}
