package com.ixdaro.tracing.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.tracing.tracer.ITracer;
import com.ixdaro.tracing.tracer.impl.NoopTracer;
import com.syvirel.fwk.query.IQuery;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.cloud.sleuth.CurrentTraceContext;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.TraceContext;
import org.springframework.cloud.sleuth.Tracer;

public class Tracing {

	/**
	 * Starts as the no-op tracer. trySetTracer only replaces that instance, and clear() restores
	 * it so a new tracer can be installed.
	 */
	public static final AtomicReference<ITracer> CURRENT = new AtomicReference<>(NoopTracer.getInstance());
	public static final String QUERY_TAG = "Query";
	public static final String QUERY_ID_TAG = "Query Id";
	public static final String QUERY_TYPE_TAG = "Query Type";
	public static final String THREAD_TAG = "Thread";
	public static final String TASK_TAG = "Task";

	/**
	 * The simple class names of the tasks which should be tagged with a new
	 * {@link Span} at the specific span level.
	 * 
	 * @see Tracing#shouldCreateNewSpan(Object)
	 */
	public static final Set<String> IMPORTANT_TASKS = new HashSet<>(Arrays.asList("QueryExecutionTask",
			"MdxAsynchronousExecutionTask", "ProduceResultTask"));

	/**
	 * Null until setSpanLevel runs, and shouldCreateNewSpan returns false meanwhile. Volatile so
	 * task threads see the value set elsewhere.
	 */
	private static volatile ITracer.SpanLevel SPAN_LEVEL;

	private static volatile boolean IS_TRACE_ID_128;

	private Tracing() {
	}

	/**
	 * Tries to set new current {@link ITracer}. Please note that this method will
	 * do noop if current tracer was modified before.
	 * 
	 * @param tracer the new current {@link ITracer}
	 */
	public static void trySetTracer(ITracer tracer) {
		// First caller wins; later calls are silently ignored until clear() puts the no-op tracer
		// back.
		CURRENT.compareAndSet(NoopTracer.getInstance(), tracer);
	}

	public static ITracer getTracer() {
		return CURRENT.get();
	}

	public static void clear() {
		CURRENT.set(NoopTracer.getInstance());
	}

	public static ITracer.SpanLevel getSpanLevel() {
		return SPAN_LEVEL;
	}

	public static void setSpanLevel(String newSpanLevel) {
		// Case-insensitive, so "specific" gives SPECIFIC. An unknown name throws
		// IllegalArgumentException and null throws NullPointerException, so the level can never go
		// back to null.
		SPAN_LEVEL = ITracer.SpanLevel.valueOf(newSpanLevel.toUpperCase());
	}

	public static boolean isIsTraceId128() {
		return IS_TRACE_ID_128;
	}

	public static void setTraceFormat(String traceFormat) {
		// Only "true", in any case, selects 128-bit trace ids; null or any other text gives
		// 64-bit.
		IS_TRACE_ID_128 = Boolean.parseBoolean(traceFormat);
	}

	/**
	 * It only cares about the {@link ForkJoinTask}s. Filter applies according to
	 * the {@link com.ixdaro.tracing.tracer.ITracer.SpanLevel}
	 * 
	 * @param task the task to check
	 *
	 * @return whether a span should be created with the given task, returns false
	 *         for tasks which are not sub-classes of ForkJoinTask
	 */
	public static boolean shouldCreateNewSpan(Object task) {
		if (task instanceof ForkJoinTask<?>) {
			// Should not create a ForkJoinTask span till the span level is set
			ITracer.SpanLevel level = getSpanLevel();
			if (level == null) {
				return false;
			}
			// Re-reading is fine because once set, the level never becomes null again.
			switch (getSpanLevel()) {
			case TASK:
				return true;
			case SPECIFIC:
				// Matched by simple class name, so same-named classes in any package match;
				// anonymous classes have an empty simple name and never match.
				return IMPORTANT_TASKS.contains(task.getClass().getSimpleName());
			case NONE:
				return false;
			default:
				// Reached only if SpanLevel gains a constant not handled here.
				throw new IxdaRoRuntimeException("Unknown Span level:" + getSpanLevel());
			}
		}

		return false;
	}

	/**
	 * Returns the current trace context, null if no context is currently set.
	 * 
	 * @return the current trace context, null if no context is currently set.
	 */
	public static TraceContext getTraceContext() {
		final CurrentTraceContext currentTracingContext = getTracer().currentTraceContext();
		return currentTracingContext == null ? null : currentTracingContext.context();
	}

	/**
	 * Registers a given trace context as the current context.
	 * 
	 * @param traceContext the trace context to bind.
	 * @return a scope to use in a try-with-resources statement to automatically
	 *         close the scope, or null if the tracer has no current trace context.
	 */
	public static CurrentTraceContext.Scope newScope(final TraceContext traceContext) {
		final CurrentTraceContext currentTracingContext = getTracer().currentTraceContext();
		return currentTracingContext == null ? null : currentTracingContext.newScope(traceContext);
	}

	/**
	 * Registers a given context as the current context and returns a handler for it
	 * for deregistration.
	 * <p>
	 * If the child span is the parent span, only the trace context is bound;
	 * otherwise the child span is put in scope.
	 * <p>
	 * The typical use case for this method is when transferring a context between
	 * objects (threads, tasks...).
	 * 
	 * @param childSpan      the span to put in scope.
	 * @param parentSpan     the parent span.
	 * @param childTraceCtxt the child trace context.
	 * @return the scope to close, or null if no trace context could be bound.
	 */
	public static IScope newScope(final Span childSpan, final Span parentSpan, final TraceContext childTraceCtxt) {
		// Reference comparison: when the child is the parent span, that span is already current,
		// so only the trace context is rebound.
		if (childSpan == parentSpan) {
			final CurrentTraceContext.Scope newScope = newScope(childTraceCtxt);
			return newScope == null ? null : new ClosableScope(newScope);
		} else {
			return new ClosableSpanInScope(getTracer().withSpan(childSpan));
		}
	}

	/**
	 * Useful wrapper since {@link CurrentTraceContext.Scope}s and {@link Tracer.SpanInScope}s are
	 * {@link AutoCloseable} but not {@link Closeable}. Removes the need of a
	 * {@link java.io.IOException}.
	 */
	public interface IScope extends Closeable {
		@Override
		void close();
	}

	/** Wrap a standard {@link CurrentTraceContext.Scope} in a {@link Closeable} */
	private static class ClosableScope implements IScope {

		private final CurrentTraceContext.Scope delegate;

		@Override
		public void close() {
			this.delegate.close();
		}

		public ClosableScope(final CurrentTraceContext.Scope scope) {
			this.delegate = scope;
		}

	}

	/** Wrap a standard {@link Tracer.SpanInScope} in a {@link Closeable} */
	private static class ClosableSpanInScope implements IScope {

		private final Tracer.SpanInScope delegate;

		@Override
		public void close() {
			this.delegate.close();
		}

		public ClosableSpanInScope(final Tracer.SpanInScope scope) {
			this.delegate = scope;
		}

	}

	public static <V> Callable<V> wrap(Callable<V> task) {
		final CurrentTraceContext currentTracingContext = getTracer().currentTraceContext();
		// With no current trace context, the task is returned as is and runs without propagated
		// context.
		if (currentTracingContext == null) {
			return task;
		}
		return currentTracingContext.wrap(task);
	}

	public static Runnable wrap(Runnable task) {
		final CurrentTraceContext currentTracingContext = getTracer().currentTraceContext();
		if (currentTracingContext == null) {
			return task;
		}
		return currentTracingContext.wrap(task);
	}

	/**
	 * Decorates the current span with an error tag. If there is no current span,
	 * just safely does nothing.
	 * 
	 * @param ex the potential error.
	 */
	public static void safelyTagError(final Throwable ex) {
		final Span currentSpan = getTracer().currentSpan();
		if (currentSpan != null) {
			currentSpan.error(ex);
		}
	}

	/**
	 * Decorates the current span with an MDX/WFC query.
	 *
	 * @param query the MDX or WFC queries to decorate the current span with.
	 */
	public static void decorateSpanWithQuery(final IQuery<?> query) {
		// The query's toString() text is what gets tagged; a null query throws
		// NullPointerException.
		decorateSpanWithQuery(normalizeSpace(query.toString()));
	}

	/**
	 * Decorates the current span with an MDX/WFC query.
	 *
	 * @param query the MDX or WFC queries to decorate the current span with.
	 */
	public static void decorateSpanWithQuery(final String query) {
		// Null passes through normalizeSpace unchanged and reaches the tag as null.
		tagSafely(QUERY_TAG, normalizeSpace(query));
	}

	public static void decorateSpanWithQueryId(final String id) {
		tagSafely(QUERY_ID_TAG, id);
	}

	public static void decorateSpanWithQueryType(final String queryType) {
		tagSafely(QUERY_TYPE_TAG, queryType);
	}

	/**
	 * Tags safely the current span with the given value. Does nothing if there is
	 * no current span customizer.
	 *
	 * @param key the tag to tag the current span with.
	 * @param value the value of the tag to tag the current span with.
	 */
	public static void tagSafely(String key, String value) {
		if (getTracer().currentSpanCustomizer() != null) {
			getTracer().currentSpanCustomizer().tag(key, value);
		}
	}

	/**
	 * Tags safely the current span with the given value. Does nothing if there is
	 * no current span customizer.
	 *
	 * @param key the tag to tag the current span with.
	 * @param value the value of the tag to tag the current span with.
	 */
	public static void tagSafely(String key, long value) {
		// Example: 42 is tagged as "42".
		tagSafely(key, "" + value);
	}

	/**
	 * Normalizes a char sequence by removing multiple consecutives repetitions of
	 * whitespaces characters.
	 *
	 * @param str the char sequence to normalize.
	 * @return the normalized char sequence.
	 */
	public static String normalizeSpace(final String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		final int size = str.length();
		final char[] newChars = new char[size];
		int count = 0;
		int whitespaces = 0;
		// Stays true until the first non-whitespace char, so leading whitespace is dropped.
		boolean startWS = true;
		for (int i = 0; i < size; i++) {
			final char actualChar = str.charAt(i);
			boolean isWhiteSpace = Character.isWhitespace(actualChar);
			if (isWhiteSpace) {
				// Only the first char of a whitespace run emits a space, so each run becomes a
				// single space.
				if (whitespaces == 0 && !startWS) {
					newChars[count++] = " ".charAt(0);
				}
				whitespaces++;
			} else {
				startWS = false;
				// Character.isWhitespace does not count char 160, so it becomes a space as content
				// and is not merged with its neighbors. For example, "a", char 160, a space, then
				// "b" gives "a  b".
				newChars[count++] = actualChar == (char) 160 ? 32 : actualChar;
				whitespaces = 0;
			}
		}
		// Input made only of whitespace yields "".
		if (startWS) {
			return "";
		}
		// A trailing run has written exactly one space, which is cut here. trim() then drops edge
		// spaces from converted char 160 and control chars. Example: "  SELECT \n\t x  " gives
		// "SELECT x".
		return new String(newChars, 0, count - (whitespaces > 0 ? 1 : 0)).trim();
	}


}
