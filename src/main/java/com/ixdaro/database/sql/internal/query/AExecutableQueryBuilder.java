package com.ixdaro.database.sql.internal.query;

import java.util.function.UnaryOperator;

/**
 * Base class of all mutable buffers for the content of an {@link IExecutableQuery} that are filled
 * incrementally.
 */
public abstract class AExecutableQueryBuilder<E extends IExecutableQuery> implements IExecutableQueryBuilder<E> {

    /** The mutable character sequence holding the content of this builder. */
    private final StringBuilder sqlBuilder;

    /** Constructor of an empty builder. */
    protected AExecutableQueryBuilder() {
        this.sqlBuilder = new StringBuilder();
    }

    /**
     * Constructor of a builder with an initially provided SQL string.
     *
     * @param sql the SQL string
     */
    protected AExecutableQueryBuilder(final String sql) {
        this.sqlBuilder = new StringBuilder(sql);
    }

    @Override
    public AExecutableQueryBuilder<E> append(final String sqlSegment) {
        this.sqlBuilder.append(sqlSegment);
        return this;
    }

    /**
     * The whole current SQL is read before the buffer is cleared, because the transformer needs
     * the old text. Parameters held by subclasses are left untouched, so the transformer must keep
     * the placeholders and their order.
     */
    @Override
    public void transformSql(final UnaryOperator<String> sqlTransformer) {
        final String currentQuery = this.getSql();

        // clear the builder
        this.sqlBuilder.setLength(0);

        // append the transformed query to the builder
        this.sqlBuilder.append(sqlTransformer.apply(currentQuery));
    }

    /**
     * Appends the SQL content of another builder to this builder.
     *
     * @param builder the builder whose content is appended to this builder
     */
    protected void appendBuilder(final AExecutableQueryBuilder<E> builder) {
        // This appends the other builder's current content; the other builder itself is not
        // modified.
        this.sqlBuilder.append(builder.sqlBuilder);
    }

    /**
     * Returns the SQL query string held by this builder.
     *
     * @return the SQL string of this builder
     */
    protected String getSql() {
        return this.sqlBuilder.toString();
    }
}
