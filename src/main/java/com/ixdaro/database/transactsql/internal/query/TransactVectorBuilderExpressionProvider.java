package com.ixdaro.database.transactsql.internal.query;

import com.ixdaro.database.sql.internal.query.ISqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectFieldVisitor;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.resolution.ArrayAggExpressionProviderFactory;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.ExtendedContentType;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * {@link ArrayAggExpressionProviderFactory} that implements Array aggregation using the {@code WITHIN GROUP} of a
 * {@code STRING_AGG} Transact-Sql expression.
 * <p>
 * It converts the values of the aggregated column to {@link String} using a {@code CONVERT} statement
 * for {@link ExtendedContentType#DOUBLE_ARRAY} or {@link ExtendedContentType#FLOAT_ARRAY}.
 * <p>
 * The resulting String is wrapped in brackets so that it can be parsed as json.
 * <p>
 * Other types of arrays will be processed as strings.
 *
 */
public class TransactVectorBuilderExpressionProvider implements ArrayAggExpressionProviderFactory {

	/**
	 * Instance of the expression provider.
	 */
	public static final TransactVectorBuilderExpressionProvider INSTANCE = new TransactVectorBuilderExpressionProvider();

	/** Name of the Concat function */
	private static final String CONCAT_FUNCTION = "CONCAT";

	/** Name of the String aggregation function */
	private static final String STRING_AGG_FUNCTION = "STRING_AGG";

	/** Separator used by the String aggregation function, it acts as the vector separator */
	private static final String STRING_AGG_SEPARATOR = "','";

	/**
	 * Extra SQL statement for the String aggregation function.
	 * <p>
	 * Orders the aggregated values by the index field.
	 */
	private static final String STRING_AGG_EXTENSION_TEMPLATE = "WITHIN GROUP (ORDER BY {0} ASC)";

	/** Start of the vector, to be parsed in Json */
	private static final String START_VECTOR_SEPARATOR = "'['";

	/** End of the vector, to be parsed in Json */
	private static final String END_VECTOR_SEPARATOR = "']'";

	/**
	 * The class holds no state, so the single INSTANCE is shared.
	 */
	private TransactVectorBuilderExpressionProvider() {
	}

	/** Floating point array types. This field is used to match the types that should make use of {@code CONVERT} statement.*/
	private static final Set<ExtendedContentType> FLOAT_TYPES = Set.of(ExtendedContentType.DOUBLE_ARRAY,
			ExtendedContentType.FLOAT_ARRAY);

	@Override
	public ConstantSqlExpressionProvider apply(final ISqlSelectField vectorSelectField) {
		// Float arrays get an explicit CONVERT on each element before aggregation. Every other
		// array type is aggregated from its plain SQL expression.
		if (isFloatArrayAggregation(vectorSelectField)) {
			return TransactVectorBuilderExpressionProvider::buildFloatVectorWithStringAgg;
		} else {
			// Not a vector aggregation of floats, use the default
			return TransactVectorBuilderExpressionProvider::buildVectorWithStringAgg;
		}
	}

	/**
	 * Checks that if a column is to be aggregated, its vector column is composed of floats.
	 *
	 * @param selectField Column to check.
	 *
	 * @return True if it is a float array, false otherwise.
	 */
	private static boolean isFloatArrayAggregation(
			final ISqlSelectField selectField
	) {
		return ISqlSelectFieldVisitor.switchOnType(
				selectField,
				sqlSelectionField -> {
					final ISqlField sqlField = sqlSelectionField.getField();
					// Only table fields carry a local type to check
					if (sqlField instanceof SqlQueryTableField) {
						return isFloatType(((SqlQueryTableField) sqlField).getTableColumn().getLocalType());
					}
					// Any field that is not a table field counts as not float and is aggregated
					// without CONVERT.
					return false;
				},
				sqlAggregatedField -> isFloatType(sqlAggregatedField.getExpectedType())
		);
	}

	/**
	 * Checks that a {@link IFieldType field type} defines a float array.
	 *
	 * @param type Type to check.
	 * @return True if the type is a float array, false otherwise.
	 */
	private static boolean isFloatType(final IFieldType type) {
		// Only DOUBLE_ARRAY and FLOAT_ARRAY match. Integer, long, string and object arrays take
		// the plain path.
		return FLOAT_TYPES.contains(type.getContentType());
	}

	/**
	 * Builds the SQL expression used for aggregating vector column using string aggregation.
	 *
	 * @param fields            Columns to aggregate.
	 * @param sqlGenerator      Sql Generator.
	 *
	 * @return SQL expression.
	 */
	private static String buildVectorWithStringAgg(
			final List<? extends ISqlField> fields,
			final ISqlSelectGenerator<?> sqlGenerator
	) {
		return doBuildVectorWithStringAgg(fields, sqlGenerator::toSql, sqlGenerator::quoteIdentifier);
	}

	/**
	 * Builds the SQL expression used for aggregating float vector columns using string aggregation and applying
	 * a {@code CONVERT(NVARCHAR(4000), <type>, 3)} function.
	 * <p>
	 * Each field of a float vector column is explicitly converted to a string, then the aggregation is applied.
	 *
	 * @param fields            Columns to aggregate.
	 * @param sqlGenerator      Sql Generator.
	 *
	 * @return SQL expression.
	 */
	private static String buildFloatVectorWithStringAgg(
			final List<? extends ISqlField> fields,
			final ISqlSelectGenerator<?> sqlGenerator
	) {
		return doBuildVectorWithStringAgg(
				fields,
				field -> wrapFieldInExplicitConvertFunction(field, sqlGenerator),
				sqlGenerator::quoteIdentifier
		);
	}

	/**
	 * Builds the SQL expression used for aggregation using string aggregation.
	 * <p>
	 * The resulting string is wrapped inside a {@code CONCAT(}{@link #START_VECTOR_SEPARATOR}{@code ,<string_agg>, }
	 * {@link #END_VECTOR_SEPARATOR} statement.
	 *
	 * @param fields            Columns to aggregate.
	 * @param vectorToSql       Mapping function from an {@link ISqlField} to a Sql expression literal.
	 * @param quoter            Function used to surround a string as an identifier.
	 *
	 * @return SQL expression.
	 */
	private static String doBuildVectorWithStringAgg(
			final List<? extends ISqlField> fields,
			final Function<ISqlField, String> vectorToSql,
			final UnaryOperator<String> quoter
	) {
		// Precondition: fields holds the vector field at index 0 and the index field at index 1. A
		// list shorter than two throws IndexOutOfBoundsException, and extra entries are ignored.
		final ISqlField vectorField = fields.get(0);
		final ISqlField indexField = fields.get(1);

		// MessageFormat treats single quotes in the pattern as escapes, so the template must stay
		// free of quotes. The quoted identifier is passed as an argument and is inserted without
		// being parsed.
		final String arrayAggExtension = MessageFormat.format(
				STRING_AGG_EXTENSION_TEMPLATE,
				quoter.apply(indexField.getColumn().getIdentifier())
		);

		// For example, vector v and index i give CONCAT('[',STRING_AGG(v,',') WITHIN GROUP (ORDER
		// BY <quoted i> ASC),']'), so elements come out in index order. If every value in a group
		// is NULL, STRING_AGG yields NULL and CONCAT turns it into '[]'.
		return wrapStringAggInConcat(
				STRING_AGG_FUNCTION
						+ SqlGenerationUtil.parenthesis(vectorToSql.apply(vectorField) + "," + STRING_AGG_SEPARATOR)
						+ " "
						+ arrayAggExtension
		);
	}

	/**
	 * Builds a {@code CONVERT(NVARCHAR(4000), <field>, 3)} statement.
	 *
	 * @param field Field to convert.
	 * @param sqlGenerator Sql Generator.
	 *
	 * @return the convert statement.
	 *
	 */
	private static String wrapFieldInExplicitConvertFunction(
			final ISqlField field,
			final ISqlSelectGenerator<?> sqlGenerator
	) {
		// 3 is the conversion style code
		return "CONVERT(NVARCHAR(4000), " + sqlGenerator.toSql(field) + ", 3)";
	}

	/**
	 * Wraps the provided expression in a statement concatenating a start and end vector separator to the substring.
	 * <p>
	 * The return format is: {@value #CONCAT_FUNCTION}({@value #START_VECTOR_SEPARATOR},
	 * expression, {@value #END_VECTOR_SEPARATOR})
	 *
	 * @param arrayAgg the expression to concatenate the start and end vector separator to.
	 *
	 * @return the wrapped expression.
	 */
	private static String wrapStringAggInConcat(final String arrayAgg) {
		// The separator constants already include their SQL single quotes, so they are
		// concatenated as they are.
		return CONCAT_FUNCTION + "(" + START_VECTOR_SEPARATOR + "," + arrayAgg + "," + END_VECTOR_SEPARATOR + ")";
	}
}
