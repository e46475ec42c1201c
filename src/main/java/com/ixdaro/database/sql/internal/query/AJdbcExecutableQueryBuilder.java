package com.ixdaro.database.sql.internal.query;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of all mutable buffers for the content of a JDBC executable query that are filled
 * incrementally.
 */
public abstract class AJdbcExecutableQueryBuilder<E extends IExecutableQuery> extends AExecutableQueryBuilder<E> {

    /** The "parameter" symbol used in JDBC queries. */
    private static final String PARAM = "?";

    /** The list holding the ordered JDBC parameters. */
    protected final List<Object> parameters;

    /** Constructor of an empty builder. */
    protected AJdbcExecutableQueryBuilder() {
        // The order of this list must match the order of the "?" placeholders in the SQL.
        this.parameters = new ArrayList<>();
    }

    /**
     * Constructor of a builder initialized with an SQL string and the list of JDBC parameters.
     *
     * @param sql the SQL string
     * @param parameters the list of JDBC parameters for the query
     */
    protected AJdbcExecutableQueryBuilder(final String sql, final List<Object> parameters) {
        super(sql);
        // This takes a copy, so later additions do not change the caller's list.
        this.parameters = new ArrayList<>(parameters);
    }

    @Override
    public IExecutableQueryBuilder<E> append(final IExecutableQueryBuilder<E> builder) {
        // The cast throws ClassCastException when the argument is not a JDBC builder.
        @SuppressWarnings("unchecked")
        final AJdbcExecutableQueryBuilder<E> castedBuilder = (AJdbcExecutableQueryBuilder<E>) builder;
        // SQL and parameters are appended together, so the placeholders and their values stay in
        // the same order.
        this.appendBuilder(castedBuilder);
        this.parameters.addAll(castedBuilder.parameters);
        return this;
    }

    @Override
    public AJdbcExecutableQueryBuilder<E> addPositionalParameter(final Object paramValue) {
        // The placeholder and its value are added in one step, which keeps the SQL and the
        // parameter list aligned.
        this.append(PARAM);
        this.parameters.add(paramValue);
        return this;
    }

    @Override
    public AJdbcExecutableQueryBuilder<E> addNamedParameter(final String paramName, final Object paramValue) {
        // Named parameters are always rejected, whatever the arguments.
        throw new IxdaRoRuntimeException("This builder only supports positional parameters");
    }
}
