/*
 * Extends the Sleuth Tracer contract with methods that create a span and start it in one call,
 * optionally under a given parent span or trace context.
 */
package com.ixdaro.tracing.tracer;

import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.TraceContext;
import org.springframework.cloud.sleuth.Tracer;

public interface ITracer extends Tracer {
  @Override
  Span currentSpan();

  Span startNextSpan();

  Span startNextSpan(Span parent);

  Span startNextSpan(Object ownerObject, TraceContext parentContext, Span parentSpan);

  Span startNextSpanWithParentContext(TraceContext parentContext);

  public static enum SpanLevel {
    NONE,
    SPECIFIC,
    TASK;

    private SpanLevel() {}
  }
}
