package com.ixdaro.directquery.internal.jdbc;

import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.directquery.api.IMultiColumnsVectorTableValidator;
import com.ixdaro.directquery.api.ITableValidatorErrorReportWithRowInfo;
import com.ixdaro.directquery.internal.ATableValidator;
import com.ixdaro.directquery.internal.ConstraintValidationUtils;
import com.ixdaro.directquery.internal.ErrorReportWithRowInfo;
import com.ixdaro.directquery.internal.PrimaryKeyNonUniqueErrorReport;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Implementation of {@link com.ixdaro.directquery.api.ITableValidator} that needs to perform a SQL check to
 * validate a table.
 */
public abstract class AJdbcTableValidator extends ATableValidator implements IMultiColumnsVectorTableValidator {


    /**
     * Build a new validator using the given table and format operator.
     *
     * @param sqlDataTable The table to inspect.
     * @param formatter        The "format" operator to be used to inject the table and fields names into the validation
     *                         queries.
     * @param quoter           The literal quoter.
     * @implNote the formatter operator is used to ensure the compatibility between table and fields names with the
     * SQL syntax (For example, PostgreSQL has case-sensitive field names by default that should be escaped with
     * double quotes). It might need to be adapted for specific data sources.
     */
    protected AJdbcTableValidator(ISqlDataTable sqlDataTable, UnaryOperator<String> formatter,
                                  UnaryOperator<String> quoter) {
        super(sqlDataTable, formatter, quoter);
    }

    /**
     * Send the SQL query to validate the table to the database's session.
     *
     * @param sqlQuery The query to send.
     * @return The <em>ResultSet</em> resulting from the query.
     */
    protected abstract ResultSetHolder performSqlCheck(final String sqlQuery);


    @Override
    public ITableValidatorErrorReportWithRowInfo checkDuplicatedKeys() {
        final String sqlQuery = buildSqlToCheckDuplicatedKeys();

        // Try-with-resources closes the holder even when reading a row throws.
        try (ResultSetHolder resultHolder = this.performSqlCheck(sqlQuery)) {
            ResultSet result = resultHolder.getResultSet();

            // A set, so a key returned several times by the query is reported only once.
            final Set<List<Object>> duplicatedKeyFields = new HashSet<>();
            JdbcQueryUtil.forEachRow(result, resultSet -> duplicatedKeyFields.add(getKeyFieldValues(resultSet)));

            return new PrimaryKeyNonUniqueErrorReport(sqlQuery, duplicatedKeyFields);
        } catch (SQLException e) {
            throw failedToCloseResultSet(e);
        }

    }


    @Override
    public ITableValidatorErrorReportWithRowInfo checkNullValuesInVectorsOfPrimitives() {
        final Optional<String> sqlQuery = ConstraintValidationUtils.buildSqlToCheckNullValuesInMultiColumnsVectors(this.sqlTable, this.formatter, this.quoter);
        // No query means there is nothing to check. The database is not called and an empty report
        // is returned.
        if(sqlQuery.isEmpty()){
            return ErrorReportWithRowInfo.noError();
        }
        return buildReportFromSqlQuery(sqlQuery.get());

    }

    /**
     * Execute the query passed in parameter and return a report that contains the lines
     *
     * @param sqlQuery The query to execute in order to get the rows with conflicts.
     * @return The error report
     */
    protected ErrorReportWithRowInfo buildReportFromSqlQuery(String sqlQuery) {
        // The query must return the key fields first, in the table's key order. Any further
        // columns are ignored here.
        try (ResultSetHolder resultHolder = this.performSqlCheck(sqlQuery)) {
            ResultSet result = resultHolder.getResultSet();

            final Set<List<Object>> rowsWithErrors = new HashSet<>();
            JdbcQueryUtil.forEachRow(result, resultSet -> rowsWithErrors.add(getKeyFieldValues(resultSet)));

            return new ErrorReportWithRowInfo(sqlQuery, rowsWithErrors);
        } catch (SQLException e) {
            throw failedToCloseResultSet(e);
        }
    }


    /**
     * Read the values corresponding to this table key from the given row.
     *
     * @param resultSet The <em>ResultSet</em> to read.
     * @return The list of values for each key field, in the same order as the original ISqlDataTable key field names.
     * @throws SQLException An error occurred while reading the <em>ResultSet</em>.
     */
    protected List<Object> getKeyFieldValues(ResultSet resultSet) throws SQLException {
        // A new mutable list on each call: the multi-row validator appends the vector index to the
        // returned list.
        final List<Object> keyFields = new ArrayList<>();
        for (int index = 1; index <= this.sqlTable.getKeyFieldNames().size(); index++) {
            // JDBC columns are 1-based. Every key field is read as a string whatever its SQL type,
            // so values are compared as text. A SQL NULL becomes a null element.
            keyFields.add(resultSet.getString(index));
        }
        return keyFields;
    }

    /**
     * Build a chained exception indicating that a {@link SQLException} occurred while closing a
     * <em>ResultSet</em>.
     *
     * @param e The occurred exception.
     * @return The final exception.
     */
    protected static IxdaRoRuntimeException failedToCloseResultSet(SQLException e) {
        // The SQLException is kept as the cause, so the database's own error stays reachable.
        return new IxdaRoRuntimeException("Failed to close the ResultSet", e);
    }

}
