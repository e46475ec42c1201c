package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * A SQL sub query.
 * The alias of its SQL query is used as the QueryPart alias.
 */
@Data
public class QueryPart {
	private final SqlQuery sqlQuery;
	private final QueryPartModel model;

	/**
	 * @return The alias of the SQL query
	 */
	public SanitizedTableIdentifier alias() {
		return sqlQuery.getAlias();
	}

	/**
	 * @return The new QueryPart with a new alias. Used to reference subquery by their new QueryPart.
	 */
	public QueryPart reAlias(final SanitizedTableIdentifier newAlias) {
		// The SQL query is rebuilt with the new alias while the same model instance is shared. The
		// original QueryPart is left unchanged.
		return new QueryPart(sqlQuery.toBuilder().alias(newAlias).build(), model);
	}

	public QueryPart(
			final SqlQuery sqlQuery,
			final QueryPartModel model) {
		this.sqlQuery = sqlQuery;
		this.model = model;
	}

	/**
	 * A record to organize the information of a query.
	 */
	@Data
	public static class QueryPartModel {
		/**
		 * LinkedHashMap keeps insertion order, so getSelectedFields and getAggregatedElements list
		 * keys in the order they were added.
		 */
		private final LinkedHashMap<AliasedField, List<SqlSelectionField>> selectionFields;
		private final LinkedHashMap<IAggregatedElement, List<ISqlSelectField>> aggregatedFields;

		/**
		 * Retrieve the sqlFields matching a field selected in the query.
		 */
		public List<SqlSelectionField> getSelectionField(final AliasedField field) {
			// Returns null for a field that was never added.
			return selectionFields.get(field);
		}

		/**
		 * Retrieve the sqlField matching a aggregation selected in the query.
		 */
		public List<ISqlSelectField> getAggregatedFields(final IAggregatedElement field) {
			return aggregatedFields.get(field);
		}

		/**
		 * Retrieve the list of selected fields in the query.
		 */
		public List<AliasedField> getSelectedFields() {
			return selectionFields.keySet().stream().collect(Collectors.toUnmodifiableList());
		}

		/**
		 * Retrieve the list of aggregated fields in the query.
		 */
		public List<IAggregatedElement> getAggregatedElements() {
			return aggregatedFields.keySet().stream().collect(Collectors.toUnmodifiableList());
		}
	}

	/**
	 * Adding the same key twice throws IxdaRoRuntimeException instead of overwriting the
	 * earlier entry.
	 */
	public static class QueryPartModelBuilder {
		private final LinkedHashMap<AliasedField, List<SqlSelectionField>> selectionFields;
		private final LinkedHashMap<IAggregatedElement, List<ISqlSelectField>> aggregatedFields;

		public QueryPartModelBuilder() {
			this.selectionFields = new LinkedHashMap<>();
			this.aggregatedFields = new LinkedHashMap<>();
		}

		public void addSelectionField(final AliasedField field, final List<SqlSelectionField> selectionField) {
			if (selectionFields.containsKey(field)) {
				throw new IxdaRoRuntimeException("There is already a field " + field + " queried in the model.");
			}
			selectionFields.put(field, selectionField);
		}

		public void addAggregatedField(
				final IAggregatedElement field,
				final List<ISqlSelectField> aggFields) {
			if (aggregatedFields.containsKey(field)) {
				throw new IxdaRoRuntimeException("There is already an aggregation " + field + " queried in the model.");
			}
			aggregatedFields.put(field, aggFields);
		}

		public QueryPartModel build() {
			// The model receives the builder's own maps, not copies. Fields added to the builder
			// afterwards also appear in models already built.
			return new QueryPartModel(selectionFields, aggregatedFields);
		}
	}
}
