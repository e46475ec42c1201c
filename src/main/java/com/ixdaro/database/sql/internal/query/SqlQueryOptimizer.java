/*
 * Removes select fields whose rendered SQL text is identical, keeping the first field of each
 * group. Each field is rendered through the given generator into a scratch appender, and that text
 * is its key. Later fields with the same text are dropped, and their column references are mapped
 * to the kept field's reference. The rebuilt query keeps grouping, base table, joins, condition,
 * limit and the distinct flag, so callers must rewrite any use of a dropped reference with the
 * returned mapping.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.QueryReworkResult;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.ToString;

/**
 * Removes select fields that render to the same SQL text from a query.
 */
public class SqlQueryOptimizer {

	/**
	 * Holds only static methods and is not meant to be instantiated.
	 */
	private SqlQueryOptimizer() {

	}

	/**
	 * @return a new query and a renaming mapping (old column reference -> new column reference),
	 * possibly empty if there were no changes
	 */
	public static QueryReworkResult deduplicate(final SqlQuery query, final ISqlSelectGenerator<?> sqlGenerator) {
		final DummySqlAppender sqlAppender = new DummySqlAppender(sqlGenerator);

		final DeduplicationResult<ISqlSelectField> selectionFields =
				deduplicate(
						query.getSelectFields(),
						sqlAppender::toSql,
						ISqlSelectField::getReference);

		// The alias is set to null instead of being copied from the source query; every other part
		// besides the select list is passed through unchanged.
		return new QueryReworkResult(
				SqlQuery.builder()
						.alias(null)
						.selectFields(selectionFields.getNewList())
						.groupingFields(query.getGroupingFields())
						.baseTable(query.getBaseTable())
						.joins(query.getJoins())
						.condition(query.getCondition())
						.resultLimit(query.getResultLimit())
						.distinct(query.isDistinct())
						.build(),
				selectionFields.getMapping());
	}

	@Getter
	@ToString
	private static class DeduplicationResult<T extends ISqlSelectField> {
		public DeduplicationResult(final List<T> newList, final Map<SqlColumnReference, SqlColumnReference> mapping) {
			this.newList = newList;
			this.mapping = mapping;
		}

		private final List<T> newList;
		private final Map<SqlColumnReference, SqlColumnReference> mapping;
	}

	/**
	 * Example: fields A, B and C with references r1, r2 and r3 and keys "x+1", "y" and "x+1" give
	 * the list [A, B] and the mapping {r3 -> r1}. An empty input yields an empty list and an empty
	 * mapping.
	 */
	private static <T extends ISqlSelectField, K> DeduplicationResult<T> deduplicate(
			final List<T> elements,
			final Function<T, K> toDeduplicationKey,
			final Function<T, SqlColumnReference> toReference) {

		final Map<SqlColumnReference, SqlColumnReference> referenceMapping = new HashMap<>();
		final Map<K, SqlColumnReference> keyToReference = new HashMap<>();
		final List<T> newFields = new ArrayList<>();

		for (final T element: elements) {
			final K key = toDeduplicationKey.apply(element);
			final SqlColumnReference reference = toReference.apply(element);

			// putIfAbsent returns the reference already stored for this key, or null when the key
			// is new, so the first field with a given key wins.
			final SqlColumnReference mappedReference = keyToReference.putIfAbsent(key, reference);
			if (mappedReference == null) {
				newFields.add(element);
			} else {
				referenceMapping.put(reference, mappedReference);
			}
		}

		return new DeduplicationResult<>(List.copyOf(newFields), Map.copyOf(referenceMapping));
	}

	private static class DummySqlAppender implements ISqlAppender {

		private final ISqlSelectGenerator<?> sqlGenerator;

		private StringBuilder builder = new StringBuilder();

		public DummySqlAppender(final ISqlSelectGenerator<?> sqlGenerator) {
			this.sqlGenerator = sqlGenerator;
		}

		@Override
		public ISqlSelectGenerator<?> getSqlGenerator() {
			return sqlGenerator;
		}

		@Override
		public void appendSql(final String sql) {
			this.builder.append(sql);
		}

		@Override
		public void addLiteralParam(final Object value) {
			// Literal values are written inline between markers, so fields that differ only in a
			// literal value produce different keys.
			this.builder.append("??[").append(value.toString()).append("]??");
		}

		public String getSql() {
			return builder.toString();
		}

		/**
		 * @return SQL text for a {@link ISqlSelectField}
		 */
		public synchronized String toSql(final ISqlSelectField field) {
			appendSql(field);
			final String sql = getSql();
			builder = new StringBuilder();
			return sql;
		}
	}
}
