package com.ixdaro.directquery.internal.jdbc;

import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.directquery.api.IMultiRowVectorTableValidator;
import com.ixdaro.directquery.api.ITableValidatorErrorReportForStartIndex;
import com.ixdaro.directquery.api.ITableValidatorErrorReportWithRowInfo;
import com.ixdaro.directquery.internal.ConstraintValidationUtils;
import com.ixdaro.directquery.internal.ErrorReportWithRowInfo;
import com.ixdaro.directquery.internal.PrimaryKeyNonUniqueErrorReport;
import com.ixdaro.directquery.internal.StartIndexUnnestedErrorReport;
import com.ixdaro.util.function.TriFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IMultiRowVectorTableValidator} that needs to perform a SQL check to validate a table.
 * <p>
 * This specialization means that vectors in the table have been unnested and must be validated as such.
 *
 * @see AJdbcTableValidator
 */
public abstract class AJdbcMultiRowVectorTableValidator extends AJdbcTableValidator implements
        IMultiRowVectorTableValidator {

    /**
     * The unnested table.
     */
    private final SqlUnnestedVectorDataTable unnestedVectorDataTable;
    /**
     * The operator used to represent if expressions.
     */
    private final TriFunction<String, String, String, String> iffOperator;
    /**
     * The operator used to represent "is not null" expressions.
     */
    private final UnaryOperator<String> notNullOperator;

    /**
     * Build a new validator using the given table and format operator.
     *
     * @param unnestedVectorDataTable The SQL unnested vector data table to inspect.
     * @param formatter               The "format" operator to be used to inject the table and fields names into the
     *                                validation queries.
     * @param iffOperator             The "if" operator.
     * @param notNullOperator         The "is not null" operator.
     * @param quoter                  The literal quoter.
     * @implNote The formatter operator is used to ensure the compatibility between table and fields names with the
     * SQL syntax (For example, PostgreSQL has case-sensitive field names by default that should be escaped with
     * double quotes). It might need to be adapted for specific data sources.
     */
    protected AJdbcMultiRowVectorTableValidator(
            SqlUnnestedVectorDataTable unnestedVectorDataTable,
            UnaryOperator<String> formatter,
            TriFunction<String, String, String, String> iffOperator,
            UnaryOperator<String> notNullOperator,
            UnaryOperator<String> quoter){
        super(
                unnestedVectorDataTable,
                formatter,
                quoter
        );
        // Kept with its concrete type because the ConstraintValidationUtils builders below need
        // the unnested table, not just the ISqlDataTable the superclass receives.
        this.unnestedVectorDataTable = unnestedVectorDataTable;
        this.iffOperator = iffOperator;
        this.notNullOperator = notNullOperator;
    }


    /**
     * Re-declared so that each data source supplies how a check query is run; every check in this
     * class goes through it.
     */
    @Override
    protected abstract ResultSetHolder performSqlCheck(String sqlQuery);

    @Override
    public ITableValidatorErrorReportWithRowInfo checkDuplicatedKeys() {
        // Overrides the base check: after unnesting, a vector spans several rows, so uniqueness is
        // on the key fields plus the vector index rather than on the key alone.
        final String sqlQuery = ConstraintValidationUtils.buildSqlToCheckDuplicatedKeys(this.unnestedVectorDataTable, this.formatter, this.quoter);
        try (ResultSetHolder resultHolder = this.performSqlCheck(sqlQuery)) {
            ResultSet result = resultHolder.getResultSet();
            final Set<List<Object>> duplicatedKeyFields = new HashSet<>();
            // The key field values + the vector index:
            final int indexColumnIndex = this.sqlTable.getKeyFieldNames().size() + 1;
            JdbcQueryUtil.forEachRow(result, resultSet -> {
                List<Object> keyFields = getKeyFieldValues(resultSet);
                // The query returns the key fields in columns 1..n and the index in column n+1.
                // For example, with two key fields the index is read from column 3.
                int index = resultSet.getInt(indexColumnIndex);
                // Appended last, so each reported entry is the key values followed by the index.
                // The set reports a repeated combination only once.
                keyFields.add(index);
                duplicatedKeyFields.add(keyFields);
            });
            return new PrimaryKeyNonUniqueErrorReport(sqlQuery, duplicatedKeyFields);
        } catch (SQLException e) {
            // Any SQLException escaping the block, including one raised while closing the holder,
            // surfaces as an unchecked exception.
            throw failedToCloseResultSet(e);
        }
    }

    @Override
    public ITableValidatorErrorReportWithRowInfo checkMissingIndex() {
        final String sqlQuery = ConstraintValidationUtils.buildSqlToCheckMissingIndex(this.unnestedVectorDataTable, this.formatter, this.quoter);
        return buildReportFromSqlQuery(sqlQuery);
    }

    @Override
    public ITableValidatorErrorReportWithRowInfo checkNullValues() {
        final List<String> sqlQueries = ConstraintValidationUtils.buildSqlToCheckNullValuesInMultiRowVectors(this.unnestedVectorDataTable,
                this.formatter,
                this.iffOperator,
                this.notNullOperator,
                this.quoter);

        // When no query is built, nothing is sent to the database and an empty report is returned.
        if(sqlQueries.isEmpty()){
            return ErrorReportWithRowInfo.noError();
        }


        // Each query runs separately, one after another, and their reports are merged into one.
        final List<ITableValidatorErrorReportWithRowInfo> reports = sqlQueries.stream()
                .map(this::buildReportFromSqlQuery)
                .collect(Collectors.toUnmodifiableList());
        return ErrorReportWithRowInfo.combine(reports);
    }

    @Override
    public ITableValidatorErrorReportForStartIndex checkIdenticalStartIndex() {
        final String sqlQuery = ConstraintValidationUtils.buildSqlToCheckAllVectorsStartAtSamePosition(
                this.unnestedVectorDataTable,
                this.formatter,
                this.quoter);
        try (ResultSetHolder resultHolder = this.performSqlCheck(sqlQuery)) {
            final Map<Integer, Integer> distinctStartIndexes = new HashMap<>();
            ResultSet result = resultHolder.getResultSet();
            JdbcQueryUtil.forEachRow(result, resultSet -> {
                // Column 1 becomes the map key and column 2 its value. If a column-1 value
                // repeats, the later row overwrites the earlier one. A SQL NULL reads as 0 through
                // getInt.
                distinctStartIndexes.put(resultSet.getInt(1), resultSet.getInt(2));
            });

            return new StartIndexUnnestedErrorReport(sqlQuery, distinctStartIndexes);
        } catch (SQLException e) {
            throw failedToCloseResultSet(e);
        }
    }



}
