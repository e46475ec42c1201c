package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.QueryExceptionUtil;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.tracing.impl.Tracing;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.record.IRecordFormat;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.cloud.sleuth.Span;

/**
 * Base generator for DirectQuery results.
 *
 * Resolves a list of {@link IResultSetReader} and an {@link IRecordFormat} from an SQL query result model.
 *
 */
public abstract class AJdbcResultGenerator<R> {

	/** The computed SQL query to parse the result of */
	protected final ISqlComputedQuery<JdbcExecutableQuery> computedQuery;

	/** The factory of {@link IResultSetReader} */
	protected final IResultSetReaderFactory readerFactory;

	/**
	 * Constructor.
	 *
	 * @param computedQuery the SQL query to parse the result of
	 * @param readerFactory the factory of {@link IResultSetReader}
	 */
	public AJdbcResultGenerator(
			final ISqlComputedQuery<JdbcExecutableQuery> computedQuery,
			final IResultSetReaderFactory readerFactory) {
		this.computedQuery = computedQuery;
		this.readerFactory = readerFactory;
	}

	/**
	 * Converts the held result set to a result.
	 * @param resultSetHolder the holder of the result set
	 * @return the result
	 */
	protected abstract R innerGenerate(ResultSetHolder resultSetHolder);

	public R generate(ResultSetHolder resultSetHolder) {
		// The span is a child of whatever span is current on the calling thread when generate is
		// invoked.
		final Span resultProcessingSpan = ObservabilityUtil.nextSpan(Tracing.getTracer().currentSpan(), "Jdbc result Processing");
		return ObservabilityUtil.supplyInSpan(resultProcessingSpan, () -> doGenerate(resultSetHolder));
	}

	private R doGenerate(ResultSetHolder resultSetHolder) {
		// Any exception from innerGenerate, checked or not, is rethrown wrapped together with the
		// executable query that produced the result.
		try {
			return this.innerGenerate(resultSetHolder);
		} catch(final Exception e) {
			throw QueryExceptionUtil.wrapResultProcessingException(this.computedQuery.getQuery(), e);
		}
	}

	/**
	 * Generates the readers for the each field.
	 * @param resultSet the resultSet
	 * @param resultModel the result model
	 * @return the list of reader
	 */
	protected List<IResultSetReader> resolveReaders(final ResultSet resultSet, final SqlResultModel resultModel) {
		// Readers are positional: reader i belongs to selection field i, matching the field order
		// used by resolveRecordFormat. Pass the computed query's own model, or positions stop
		// matching.
		final ResultSetAdapter adapter = new ResultSetAdapter(resultSet, this.readerFactory);
		final List<IResultSetReader> readers = new ArrayList<>();
		for (final SqlResolvedSelectionField field : resultModel.getSelectionFields()) {
			// One selection field may span several SQL columns; all of their references go to a
			// single reader.
			final List<SqlResultColumn> sqlColumns = resultModel.getSqlResultColumn(field);
			final List<SanitizedColumnIdentifier> columnReferences =
					sqlColumns.stream().map(SqlResultColumn::getReference).collect(Collectors.toUnmodifiableList());
			final IResultSetReader reader = adapter.createReader(columnReferences, field.getType(), IResultSetReaderFactory.getCustomReaderCreator(field));
			readers.add(reader);
		}
		return readers;
	}

	/**
	 * Builds the record format of the result.
	 *
	 * @return the record format of the result.
	 */
	protected IRecordFormat resolveRecordFormat() {
		// Field types are taken in selection-field order, the same order resolveReaders uses.
		final List<IFieldType> fieldTypes = this.computedQuery.getResultModel()
				.getSelectionFields()
				.stream()
				.map(SqlResolvedSelectionField::getType)
				.collect(Collectors.toUnmodifiableList());
		return SqlSchemaHelper.getRecordFormat(fieldTypes, this.computedQuery.getResultModel());
	}
}
