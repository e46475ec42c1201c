/*
 * Prepares a get-by-key query. It computes the result format from the requested fields and the
 * base table, takes the base table's key field names as the parameter names, and resolves one
 * optional dictionary per key field in the same order.
 */
package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.selsaren.dic.IWritableDictionary;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Prepared get-by-key query for a SQL database.
 *
 */
@Data
public class SqlPreparedGetByKeyQuery implements IPreparedGetByKeyQuery {

	final GetByKeyQuery query;

	final List<String> parameterNames;

	/**
	 * Holds one entry per key field, aligned by index with parameterNames; an entry is empty when
	 * the version resolves no dictionary for that field.
	 */
	final List<Optional<IWritableDictionary<Object>>> keyFieldDictionaries;

	private final IQueryResultFormat queryResultFormat;

	public static SqlPreparedGetByKeyQuery fromQuery(
			final GetByKeyQuery query, final ASqlDataVersion version) {

		final QueryResultFormat format = SqlSchemaHelper.getQueryResultFormat(
				query.getFields(),
				query.getBaseTable(),
				version,
				version.getEntityResolver());

		// Both the key names and the format come from the version's own entity resolver, not from
		// a resolver passed in separately.
		final List<String> keyFieldNames =
				version.getEntityResolver().getTable(query.getBaseTable()).getKeyFieldNames();

		final List<Optional<IWritableDictionary<Object>>> keyFieldDictionaries =
				keyFieldNames.stream()
						.map(key -> version.resolveDictionary(new StoreField(query.getBaseTable(), key)))
						.collect(Collectors.toUnmodifiableList());

		return new SqlPreparedGetByKeyQuery(
				query,
				keyFieldNames,
				keyFieldDictionaries,
				format);
	}

	public SqlPreparedGetByKeyQuery(
			final GetByKeyQuery query,
			final List<String> parameterNames,
			final List<Optional<IWritableDictionary<Object>>> keyFieldDictionaries, final IQueryResultFormat queryResultFormat) {
		this.query = query;
		this.parameterNames = parameterNames;
		this.keyFieldDictionaries = keyFieldDictionaries;
		this.queryResultFormat = queryResultFormat;
	}

	public List<Optional<IWritableDictionary<Object>>> getKeyFieldDictionaries() {
		return keyFieldDictionaries;
	}
}
