/*
 * Wraps a Sleuth Tracer and forwards each Tracer method it overrides to it unchanged, then adds
 * start-on-create helpers built on those forwards. The owner-object variant asks Tracing whether a
 * new span is warranted: if not, it hands back the caller's parent span; if so, it names a started
 * span after the owner's class and tags it with the owner's text and the current thread name.
 */
package com.ixdaro.tracing.tracer.impl;

import com.ixdaro.tracing.impl.Tracing;
import com.ixdaro.tracing.tracer.ITracer;

import java.util.Map;

import org.springframework.cloud.sleuth.BaggageInScope;
import org.springframework.cloud.sleuth.CurrentTraceContext;
import org.springframework.cloud.sleuth.ScopedSpan;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.SpanCustomizer;
import org.springframework.cloud.sleuth.TraceContext;
import org.springframework.cloud.sleuth.Tracer;

public class DelegatingTracer implements ITracer {
  /**
   * Target of every forwarded call; it is protected so subclasses can use it directly.
   */
  protected final Tracer delegate;

  public DelegatingTracer(Tracer delegate) {
    super();
    this.delegate = delegate;
  }

  @Override
  public Span startNextSpan() {
    return this.delegate.nextSpan().start();
  }

  @Override
  public Span startNextSpan(final Span parent) {
    return this.delegate.nextSpan(parent).start();
  }

  @Override
  public Span startNextSpan(
      final Object ownerObject, final TraceContext parentContext, final Span parentSpan) {
    // When Tracing.shouldCreateNewSpan rejects the owner, no span is started and parentSpan is
    // returned exactly as given, null included.
    if (Tracing.shouldCreateNewSpan(ownerObject)) {
      // Create tracing span
      final String ownerObjectName = ownerObject.getClass().getSimpleName();

      // Without a parent context the delegate picks the parent through nextSpan; with one, the
      // builder attaches the span under that context. Either way the span is already started, so
      // the caller must end it. For example, an owner of class ReportTask yields a span named
      // "ReportTask".
      final Span span =
          parentContext == null
              ? this.startNextSpan().name(ownerObjectName)
              : this.spanBuilder().setParent(parentContext).name(ownerObjectName).start();
      final SpanCustomizer customizer = currentSpanCustomizer();

      // Tags are added only when the delegate returns a customizer; if it returns null, the span
      // keeps just its name.
      if (customizer != null) {
        span.tag("Task", Tracing.normalizeSpace(ownerObject.toString()));
        span.tag("Thread", Thread.currentThread().getName());
      }

      return span;
    } else {
      return parentSpan;
    }
  }

  @Override
  public Span startNextSpanWithParentContext(final TraceContext parentContext) {
    // A null context falls back to startNextSpan, so the delegate chooses the parent instead of an
    // explicit one.
    if (parentContext == null) {
      return this.startNextSpan();
    }
    return this.spanBuilder().setParent(parentContext).start();
  }

  /**
   * From here on each call passes straight to the delegate, so results and null handling are those
   * of the wrapped Tracer.
   */
  @Override
  public Span nextSpan() {
    return this.delegate.nextSpan();
  }

  @Override
  public Span nextSpan(final Span parent) {
    return this.delegate.nextSpan(parent);
  }

  @Override
  public Tracer.SpanInScope withSpan(final Span span) {
    return this.delegate.withSpan(span);
  }

  @Override
  public Span currentSpan() {
    return this.delegate.currentSpan();
  }

  @Override
  public ScopedSpan startScopedSpan(final String name) {
    return this.delegate.startScopedSpan(name);
  }

  @Override
  public Span.Builder spanBuilder() {
    return this.delegate.spanBuilder();
  }

  @Override
  public TraceContext.Builder traceContextBuilder() {
    return this.delegate.traceContextBuilder();
  }

  @Override
  public SpanCustomizer currentSpanCustomizer() {
    return this.delegate.currentSpanCustomizer();
  }

  @Override
  public Map<String, String> getAllBaggage() {
    return this.delegate.getAllBaggage();
  }

  @Override
  public BaggageInScope getBaggage(final String name) {
    return this.delegate.getBaggage(name);
  }

  @Override
  public BaggageInScope getBaggage(final TraceContext traceContext, final String name) {
    return this.delegate.getBaggage(traceContext, name);
  }

  @Override
  public BaggageInScope createBaggage(final String name) {
    return this.delegate.createBaggage(name);
  }

  @Override
  public BaggageInScope createBaggage(final String name, final String value) {
    return this.delegate.createBaggage(name, value);
  }

  @Override
  public CurrentTraceContext currentTraceContext() {
    return this.delegate.currentTraceContext();
  }
}
