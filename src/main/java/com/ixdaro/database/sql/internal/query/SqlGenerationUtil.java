package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.query.resolution.ISanitizedIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlTableColumn;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ReferencedSqlField;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;

import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Utils to create various clauses frequently used.
 *
 */
public class SqlGenerationUtil {

    private SqlGenerationUtil() {
    }

    public static final char TABLE_AND_FIELD_SEPARATOR = '.';

    public static final String WHITE_SPACE = " ";
    public static final String COMMA = ",";
    public static final String PERCENT = "%";
    public static final String SINGLE_QUOTE = "'";

    public static final List<String> WILDCARD_CHARACTERS = List.of(PERCENT, "_", "[", "]", "^", "-", SINGLE_QUOTE, "\"");
    public static final String ESCAPING_CHARACTER = "\\";

    public static final String START_GROUP_SEPARATOR = "(";
    public static final String END_GROUP_SEPARATOR = ")";

    public static final String AS_KEYWORD = "AS";
    public static final String AND_KEYWORD = "AND";
    public static final String OR_KEYWORD = "OR";
    public static final String ON_KEYWORD = "ON";
    public static final String FROM_KEYWORD = "FROM";
    public static final String SELECT_KEYWORD = "SELECT";
    public static final String WHERE_KEYWORD = "WHERE";
    public static final String LIMIT_KEYWORD = "LIMIT";
    public static final String TOP_KEYWORD = "TOP";
    public static final String DISTINCT_KEYWORD = "DISTINCT";
    public static final String GROUP_BY_KEYWORD = "GROUP BY";
    public static final String EQUALS_OPERATOR = "=";
    public static final String LIKE_OPERATOR = "LIKE";
    public static final String UPPER_FUNCTION = "UPPER";
    public static final String IS_NULL = "IS NULL";
    public static final String COALESCE_KEYWORD = "COALESCE";

    /**
     * Allowed characters in case a string goes directly in the SQL text and not as
     * a param. Escaping all the special characters by hand is risky, so we tolerate only a
     * tiny list of characters (alphanumerical, backslash, underscore, dot, comma and slash),
     * and we always reject anything containing another character.
     *
     * For instance, if someone filters on a String value like "Washington", the filtering value
     * is written directly in the query as "Washington". However if the user tries to run this
     * value instead: "'); DROP TABLE tableName; --", the pattern will not match
     * and a parameter is used instead, which is safer.
     */
    private static final Pattern SAFE_STRING_PATTERN = Pattern.compile("^[a-zA-Z0-9\\\\_.,/]+$");

    /**
     * Puts the string in parenthesis.
     *
     * @param string A string to put in parenthesis.
     * @return A string in parenthesis.
     */
    public static String parenthesis(String string) {
        return START_GROUP_SEPARATOR + string + END_GROUP_SEPARATOR;
    }

    /**
     * Returns the SQL references of the field.
     * A field may reference multiple columns in different (or the same) table.
     *
     * @param field The field to describe.
     * @param entityResolver The database on which we operate.
     * @return A list of columns and tables for the field.
     */
    public static List<SqlQueryTableField> getSqlField(ReachableField field, SqlDatabaseEntityResolver entityResolver) {
        // A field may map to several external columns; each one yields an entry sharing the same
        // table alias and field type.
        final ReferencedSqlField referencedField = entityResolver.getTableAndField(field);
        final SanitizedTableIdentifier tableAlias = entityResolver
                .getSchema()
                .getReferencedTableAlias(referencedField.getTable());
        final ISqlDataTable sqlTable = entityResolver.getTable(referencedField.getField().getTableName());
        return referencedField.getField().getExternalColumns()
                .stream()
                .map(externalColumn -> SqlQueryTableField.of(
                        sqlTable,
                        tableAlias,
                        externalColumn,
                        referencedField.getField().getType()))
                .collect(Collectors.toList());
    }

    /**
     * Resolves the source side of one join mapping; it throws if that field spans several columns.
     */
    public static SqlTableColumn getSourceSqlColumn(SqlDatabaseEntityResolver entityResolver,
                                                    SqlJoin join,
                                                    final ITableJoin.FieldMapping mapping) {
        return getSqlColumn(
                entityResolver,
                new StoreField(join.getSourceTableName(), mapping.getSourceField()));
    }

    /**
     * Resolves the target side of one join mapping; it throws if that field spans several columns.
     */
    public static SqlTableColumn getTargetSqlColumn(SqlDatabaseEntityResolver entityResolver,
                                                    SqlJoin join,
                                                    final ITableJoin.FieldMapping mapping) {
        return getSqlColumn(
                entityResolver,
                new StoreField(join.getTargetTableName(), mapping.getTargetField()));
    }

    /**
     * Get the SQL column from a store field.
     *
     * @param entityResolver Resolver.
     * @param column Store field to resolve.
     * @return SQL column.
     */
    public static SqlTableColumn getSqlColumn(
            SqlDatabaseEntityResolver entityResolver, StoreField column) {
        final ISqlFieldDescription sourceField = entityResolver.getField(column);
        // A join condition needs exactly one column per field; zero or several columns throw.
        if (sourceField.getExternalColumns().size() == 1) {
            return new SqlTableColumn(
                    entityResolver.getTable(column.getStore()),
                    sourceField.getExternalColumns().get(0),
                    sourceField.getType());
        }
        throw new IllegalStateException(
                "Cannot use a multi-column field in a join. Got " + sourceField);
    }

    /**
     * Returns the {@code AS alias} suffix to put after an aliasable entity, or an empty string
     * when there is no alias.
     *
     * @param alias Alias of the table.
     * @return SQL clause.
     */
    public static String getAliasSuffix(
            final ISanitizedIdentifier alias,
            final UnaryOperator<String> aliasSanitizer) {
        // A null alias gives an empty suffix. Otherwise the result is " AS " plus the sanitized
        // identifier: alias t with an identity sanitizer gives " AS t".
        return alias == null ? "" : " " + SqlGenerationUtil.AS_KEYWORD + " "
                + aliasSanitizer.apply(alias.getIdentifier());
    }

    /**
     * Returns the input String followed by an alias declaration (if not null).
     *
     * @param aliasable An aliasable entity (table, field, etc).
     * @param alias An alias or null.
     * @see #getAliasSuffix(ISanitizedIdentifier, UnaryOperator)
     * @return An aliased identifier or the canonical one.
     */
    public static String alias(
            final String aliasable,
            final @Nullable ISanitizedIdentifier alias,
            final UnaryOperator<String> aliasSanitizer) {
        if (null == alias) {
            return aliasable;
        }
        return aliasable + getAliasSuffix(alias, aliasSanitizer);
    }

    /**
     * Appends coalesce with a value to replace null things by the given value.
     *
     * @param sqlField field to use in SQL
     * @param value value to replace null
     * @param appender query appender that will add the SQL query
     * @param sqlGenerator sql generator to compute the SQL of the field
     */
    public static void appendCoalesceWithValue(ISqlField sqlField, Object value, ISqlAppender appender, ISqlSelectGenerator<?> sqlGenerator) {
        // Produces COALESCE(<field>, <value>), where the value is either inlined text or a
        // parameter recorded by the appender.
        appender.appendSql(SqlGenerationUtil.COALESCE_KEYWORD);
        appender.appendSql(SqlGenerationUtil.START_GROUP_SEPARATOR);
        appender.appendSql(sqlGenerator.toSql(sqlField));
        appender.appendSql(SqlGenerationUtil.COMMA);
        appender.appendSql(SqlGenerationUtil.WHITE_SPACE);
        final Optional<String> sanitizedValue = trySanitizeLiteral(value);
        // An empty result means the value cannot be inlined and must go through as a bound
        // parameter.
        if (sanitizedValue.isEmpty()) {
            appender.addLiteralParam(value);
        } else {
            appender.appendSql(sanitizedValue.get());
        }
        appender.appendSql(SqlGenerationUtil.END_GROUP_SEPARATOR);
    }

    /**
     * Tries to sanitize the literal value to directly inline in the sql to make the query
     * easier to read and debug. If this is not possible, the empty optional is returned and
     * the value we will be used as a bind variable instead.
     *
     * @param value literal value
     * @return sanitized representation of the literal ready to be inlined in the SQL text
     */
    public static Optional<String> trySanitizeLiteral(final Object value) {
        // ints and longs are decently safe
        if (value instanceof Integer || value instanceof Long) {
            // The text of an Integer or Long holds only digits and an optional minus sign.
            return Optional.of(value.toString());
        // zero is also safe
        } else if (value instanceof Number && ((Number) value).doubleValue() == 0.0 ) {
            // Zero of any Number type is inlined. Other non-integer numbers, such as 1.5, go
            // through as parameters.
            return Optional.of(value.toString());
        }
        // reject everything that is not a safe string
        else if (value instanceof String && SAFE_STRING_PATTERN.matcher((String) value).matches()) {
            // the only character we really need to escape
            return Optional.of(SINGLE_QUOTE + ((String) value).replace("\\", "\\\\") + SINGLE_QUOTE);
        }
        // anything else needs use bind variables to be sure (like dates and durations for instance)
        return Optional.empty();
    }
}
