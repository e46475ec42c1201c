/*
 * Turns a runnable query into a JDBC computed query inside a child tracing span. The query is
 * converted to its unified form, a computer is built for it, and that computer's result is
 * returned. The current span is then tagged with the query's tags, SQL text and parameters. Any
 * failure is rethrown with the runnable query's description in the message.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.IRunnableQuery;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.tracing.impl.Tracing;

import java.util.function.Function;

import org.springframework.cloud.sleuth.Span;

/**
 * Compute a {@link IRunnableQuery} to {@link ISqlComputedQuery}.
 *
 */
public class JdbcRunnableQueryComputer {

	/**
	 * A fresh computer is built from each unified query, and compute is called on it once.
	 */
	private final Function<UnifiedApiQuery, AJdbcQueryComputer> computerFactory;

	/**
	 * Compute a {@link IRunnableQuery}.
	 *
	 * @param runnableQuery
	 *            the query to compute.
	 * @return the {@link ISqlComputedQuery} result.
	 */
	public JdbcComputedQuery compute(IRunnableQuery runnableQuery) {
		// The new span is a child of whatever span is current, and doCompute runs inside it.
		Span span = ObservabilityUtil.nextSpan(Tracing.getTracer().currentSpan(), "Jdbc query computation");
		return ObservabilityUtil.supplyInSpan(span, () -> doCompute(runnableQuery));
	}

	private JdbcComputedQuery doCompute(IRunnableQuery runnableQuery) {
		try {
			var query = runnableQuery.toUnifiedApiQuery();
			var result = this.computerFactory.apply(query).compute();

			// Tagging happens only after computation succeeds, so a failed computation leaves no
			// SQL tags.
			ObservabilityUtil.tagCurrentSpan(result.getQuery().getTags());

			Tracing.tagSafely("sql-query", result.getQuery().getSql());
			Tracing.tagSafely("sql-query-params", result.getQuery().getParameters().toString());
			
			return result;
		} catch (Exception ex) {
			// Every Exception is caught, so even unchecked failures from the computer are wrapped
			// again with the runnable query attached.
			throw new IxdaRoRuntimeException("Failed to compute query: " + runnableQuery, ex);
		}
	}

	public JdbcRunnableQueryComputer(Function<UnifiedApiQuery, AJdbcQueryComputer> computerFactory) {
		this.computerFactory = computerFactory;
	}
}
