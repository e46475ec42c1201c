/*
 * Turns the result set of an executed JDBC query into a cursor and hands that cursor to a
 * consumer, inside a tracing span. generate opens a child span of the tracer's current span and
 * runs doGenerate within it. doGenerate builds the cursor through innerGenerate, passes it to the
 * consumer, and closes it once the consumer returns, wrapping any failure together with the query.
 * innerGenerate pairs the record format with readers resolved from the result set, and can adapt
 * the plain cursor into a dictionarized one built from the same result model.
 */
package com.ixdaro.database.sql.internal.jdbc.cursor;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.PlainToDictionarizedCursorAdapter;
import com.ixdaro.database.commons.internal.query.QueryExceptionUtil;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcResultGenerator;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcExecutableQuery;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.cloud.sleuth.Span;

/**
 * Takes a {@link java.sql.ResultSet} to produce the resulting {@link ICursor}
 *
 */
public class JdbcCursorGenerator extends AJdbcResultGenerator<ICursor> {

    /** If true, generate a dictionarized cursor. */
    final boolean dictionarizedValue;

    /**
     * The dictionarizedValue flag is fixed here and decides, for every cursor this generator
     * builds, whether innerGenerate returns the plain cursor or the adapted one.
     */
    public JdbcCursorGenerator(
        final ISqlComputedQuery<JdbcExecutableQuery> computedQuery,
        final IResultSetReaderFactory readerFactory,
        final boolean dictionarizedValue
    ) {
        super(computedQuery, readerFactory);
        this.dictionarizedValue = dictionarizedValue;
    }

    public void generate(
            final ResultSetHolder resultSetHolder,
            final Consumer<ICursor> cursorConsumer) {
        final Span resultProcessingSpan = ObservabilityUtil.nextSpan(Tracing.getTracer().currentSpan(), "Jdbc result Processing");
        ObservabilityUtil.runInSpan(resultProcessingSpan, () -> doGenerate(resultSetHolder, cursorConsumer));
    }

    private void doGenerate(
        final ResultSetHolder resultSetHolder,
        final Consumer<ICursor> cursorConsumer) {
        // Try-with-resources closes the cursor as soon as accept returns, so the consumer must
        // finish reading it synchronously and must not keep a reference to it. An exception from
        // building, consuming or closing the cursor is rethrown wrapped with the computed query.
        try (ICursor cursor = this.innerGenerate(resultSetHolder)) {
            cursorConsumer.accept(cursor);
        } catch (final Exception e) {
            throw QueryExceptionUtil.wrapResultProcessingException(this.computedQuery.getQuery(), e);
        }
    }

    @Override
    protected ICursor innerGenerate(final ResultSetHolder resultSetHolder) {
        final SqlResultModel resultModel = this.computedQuery.getResultModel();
        final IRecordFormat format = this.resolveRecordFormat();
        // Readers are resolved against the holder's live result set, so that result set has to
        // still be open when this runs.
        final List<IResultSetReader> readers = this.resolveReaders(resultSetHolder.getResultSet(), resultModel);
        final ICursor plainCursor = new ResultSetCursor(resultSetHolder, format, readers);

        // Both branches use the same resultModel, so the dictionary provider matches the columns
        // the plain cursor reads.
        if(this.dictionarizedValue) {
            final IDictionaryProvider dictionaryProvider = DatabaseQueryUtil.buildDictionaryProvider(resultModel);
            return new PlainToDictionarizedCursorAdapter(plainCursor, dictionaryProvider);
        } else {
            return plainCursor;
        }
    }
}
