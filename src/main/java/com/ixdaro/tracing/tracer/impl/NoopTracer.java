/*
 * Implements ITracer as one shared instance whose start and next-span calls all return the same
 * stateless NoopSpan, so spans started here carry no identity and their tags, events and ends are
 * dropped. Span and trace-context builders are created per call but ignore every setter, building
 * the shared no-op span or context, so chained builder calls still work. Lookups of the current
 * span, customizer, context and named baggage return null, while creating baggage returns a new
 * entry that keeps only its name. The shared instances hold no mutable state, so calls need no
 * order.
 */
package com.ixdaro.tracing.tracer.impl;

import com.ixdaro.tracing.tracer.ITracer;

import java.util.Collections;
import java.util.Map;

import org.springframework.cloud.sleuth.BaggageInScope;
import org.springframework.cloud.sleuth.ScopedSpan;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.SpanCustomizer;
import org.springframework.cloud.sleuth.TraceContext;

/**
 * The tracer in use while no real tracer is installed: it records nothing.
 * <p>
 * There is never a current span, span customizer or trace context, so the helpers of
 * {@link com.ixdaro.tracing.impl.Tracing} skip their work. The spans it starts are no-op spans.
 */
public final class NoopTracer implements ITracer {

  /** The single instance. */
  private static final NoopTracer INSTANCE = new NoopTracer();

  /**
   * The private constructor leaves INSTANCE, reached through getInstance, as the only tracer of
   * this class.
   */
  private NoopTracer() {}

  /**
   * @return the single instance
   */
  public static NoopTracer getInstance() {
    return INSTANCE;
  }

  @Override
  public Span startNextSpan() {
    // Every overload returns the same shared span, so spans from this tracer all compare
    // identical.
    return NoopSpan.INSTANCE;
  }

  @Override
  public Span startNextSpan(final Span parent) {
    return NoopSpan.INSTANCE;
  }

  @Override
  public Span startNextSpan(
      final Object ownerObject, final TraceContext parentContext, final Span parentSpan) {
    // The owner object, parent context and parent span are ignored; no parent-child link is
    // recorded.
    return NoopSpan.INSTANCE;
  }

  @Override
  public Span startNextSpanWithParentContext(final TraceContext parentContext) {
    return NoopSpan.INSTANCE;
  }

  @Override
  public Span nextSpan() {
    return NoopSpan.INSTANCE;
  }

  @Override
  public Span nextSpan(final Span parent) {
    return NoopSpan.INSTANCE;
  }

  @Override
  public SpanInScope withSpan(final Span span) {
    // Returns the library's no-op scope whatever span is passed, null included.
    return SpanInScope.NOOP;
  }

  @Override
  public ScopedSpan startScopedSpan(final String name) {
    return NoopScopedSpan.INSTANCE;
  }

  @Override
  public Span.Builder spanBuilder() {
    // A new builder per call, though it keeps nothing; its start() still gives the shared span.
    return new NoopSpanBuilder();
  }

  @Override
  public TraceContext.Builder traceContextBuilder() {
    return new NoopTraceContextBuilder();
  }

  /** There is no current trace context. */
  @Override
  public org.springframework.cloud.sleuth.CurrentTraceContext currentTraceContext() {
    // Callers get null rather than a no-op context, so they must check before use.
    return null;
  }

  /** There is no current span, so no customizer. */
  @Override
  public SpanCustomizer currentSpanCustomizer() {
    return null;
  }

  /** There is no current span. */
  @Override
  public Span currentSpan() {
    return null;
  }

  @Override
  public Map<String, String> getAllBaggage() {
    // An empty map rather than null, unlike the single-name baggage lookups below.
    return Collections.emptyMap();
  }

  @Override
  public BaggageInScope getBaggage(final String name) {
    // Null because no baggage is ever stored; entries made by createBaggage cannot be found here.
    return null;
  }

  @Override
  public BaggageInScope getBaggage(final TraceContext traceContext, final String name) {
    return null;
  }

  @Override
  public BaggageInScope createBaggage(final String name) {
    return new NoopBaggage(name);
  }

  @Override
  public BaggageInScope createBaggage(final String name, final String value) {
    // The value is dropped: get() on the returned entry yields null.
    return new NoopBaggage(name);
  }

  /** A span that records nothing. */
  private static final class NoopSpan implements Span {
    /**
     * Shared by every span-returning method and by NoopSpanBuilder.start(), which works because it
     * holds no state.
     */
    static final NoopSpan INSTANCE = new NoopSpan();

    @Override
    public boolean isNoop() {
      return true;
    }

    @Override
    public TraceContext context() {
      return NoopTraceContext.INSTANCE;
    }

    @Override
    public Span start() {
      // Returning this lets chains such as start().name(...) keep acting on the same instance.
      return this;
    }

    @Override
    public Span name(final String name) {
      return this;
    }

    @Override
    public Span event(final String value) {
      return this;
    }

    @Override
    public Span tag(final String key, final String value) {
      return this;
    }

    @Override
    public Span error(final Throwable throwable) {
      return this;
    }

    /**
     * Ending or abandoning does nothing, so a span may be ended any number of times.
     */
    @Override
    public void end() {}

    @Override
    public void abandon() {}
  }

  /** A scoped span that records nothing. */
  private static final class NoopScopedSpan implements ScopedSpan {
    static final NoopScopedSpan INSTANCE = new NoopScopedSpan();

    @Override
    public boolean isNoop() {
      return true;
    }

    @Override
    public TraceContext context() {
      return NoopTraceContext.INSTANCE;
    }

    @Override
    public ScopedSpan name(final String name) {
      return this;
    }

    @Override
    public ScopedSpan tag(final String key, final String value) {
      return this;
    }

    @Override
    public ScopedSpan event(final String value) {
      return this;
    }

    @Override
    public ScopedSpan error(final Throwable throwable) {
      return this;
    }

    @Override
    public void end() {}
  }

  /** A span builder that starts no-op spans. */
  private static final class NoopSpanBuilder implements Span.Builder {
    @Override
    public Span.Builder setParent(final TraceContext context) {
      return this;
    }

    @Override
    public Span.Builder setNoParent() {
      return this;
    }

    @Override
    public Span.Builder name(final String name) {
      return this;
    }

    @Override
    public Span.Builder event(final String value) {
      return this;
    }

    @Override
    public Span.Builder tag(final String key, final String value) {
      return this;
    }

    @Override
    public Span.Builder error(final Throwable throwable) {
      return this;
    }

    @Override
    public Span.Builder kind(final Span.Kind spanKind) {
      return this;
    }

    @Override
    public Span.Builder remoteServiceName(final String remoteServiceName) {
      return this;
    }

    @Override
    public Span start() {
      return NoopSpan.INSTANCE;
    }
  }

  /** The trace context of the no-op spans: empty ids, not sampled. */
  private static final class NoopTraceContext implements TraceContext {
    static final NoopTraceContext INSTANCE = new NoopTraceContext();

    @Override
    public String traceId() {
      return "";
    }

    @Override
    public String parentId() {
      // Null, as no-op spans have no parent.
      return null;
    }

    @Override
    public String spanId() {
      return "";
    }

    @Override
    public Boolean sampled() {
      // Boxed false, never null, so callers unboxing the sampled flag do not fail.
      return false;
    }
  }

  /** A trace context builder that builds the no-op trace context. */
  private static final class NoopTraceContextBuilder implements TraceContext.Builder {
    @Override
    public TraceContext.Builder traceId(final String traceId) {
      return this;
    }

    @Override
    public TraceContext.Builder parentId(final String parentId) {
      return this;
    }

    @Override
    public TraceContext.Builder spanId(final String spanId) {
      return this;
    }

    @Override
    public TraceContext.Builder sampled(final Boolean sampled) {
      return this;
    }

    @Override
    public TraceContext build() {
      // Whatever ids were set, the shared context is built.
      return NoopTraceContext.INSTANCE;
    }
  }

  /** A baggage entry that keeps no value. */
  private static final class NoopBaggage implements BaggageInScope {
    /**
     * Kept only so name() can report it; no value is ever stored.
     */
    private final String name;

    NoopBaggage(final String name) {
      this.name = name;
    }

    @Override
    public String name() {
      return this.name;
    }

    @Override
    public String get() {
      // Null even after set(value), since set returns this without storing anything.
      return null;
    }

    @Override
    public String get(final TraceContext traceContext) {
      return null;
    }

    @Override
    public BaggageInScope set(final String value) {
      return this;
    }

    @Override
    public BaggageInScope set(final TraceContext traceContext, final String value) {
      return this;
    }

    @Override
    public BaggageInScope makeCurrent() {
      return this;
    }

    /**
     * Closing does nothing, so the entry can sit in a try-with-resources block at no cost.
     */
    @Override
    public void close() {}
  }
}
