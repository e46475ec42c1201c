package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.IResultModel;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;

/**
 * Describes how the result of a SQL query maps to the fields and aggregations of the query it was
 * resolved from.
 */
@Value
@Builder(toBuilder = true)
public class SqlResultModel
		implements IResultModel<SqlResolvedSelectionField, SqlResolvedAggregatedElement> {

	/** The selected fields, in the order of the query. */
	List<SqlResolvedSelectionField> selectionFields;
	/** The aggregations, in the order of the query. */
	List<SqlResolvedAggregatedElement> aggregatedElements;
	/** The column of the result holding each column reference. */
	Map<SqlColumnReference, SqlColumnResultReference> referenceToResultReference;

	/**
	 * @param field a selected field
	 * @return the columns of the result holding the values of the field
	 */
	public List<SqlResultColumn> getSqlResultColumn(final SqlResolvedSelectionField field) {
		return toResultColumns(field.getReferences());
	}

	/**
	 * @param aggregation an aggregation
	 * @return the columns of the result it is computed from
	 */
	public List<SqlResultColumn> getSqlResultColumn(final SqlResolvedAggregatedElement aggregation) {
		return toResultColumns(
				aggregation.getSqlColumns().stream().map(SqlColumn::getReference).collect(Collectors.toList()));
	}

	private List<SqlResultColumn> toResultColumns(final List<SqlColumnReference> references) {
		return references.stream()
				.map(reference -> {
					final SqlColumnResultReference result = this.referenceToResultReference.get(reference);
					if (result == null) {
						throw new IxdaRoRuntimeException("No column of the result holds " + reference);
					}
					return new SqlResultColumn(result.getResultColumn());
				})
				.collect(Collectors.toUnmodifiableList());
	}
}
