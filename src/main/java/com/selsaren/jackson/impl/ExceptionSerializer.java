/*
 * Writes an exception to JSON as nested objects: serialize hands it to writeThrowable, which
 * writes the class name under "type" and the message under "message", then recurses into the cause
 * under a "cause" field. The recursion stops at the first throwable with no cause, so a chain of
 * three exceptions gives three nested objects.
 */
package com.selsaren.jackson.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Serializes an exception as an object holding its class, its message and, recursively, its cause,
 * without its stack trace.
 */
public class ExceptionSerializer extends StdSerializer<Exception> {

  private static final long serialVersionUID = 1L;

  /** Constructor. */
  public ExceptionSerializer() {
    super(Exception.class);
  }

  @Override
  public void serialize(final Exception value, final JsonGenerator gen, final SerializerProvider provider) throws IOException {
    writeThrowable(value, gen);
  }

  private static void writeThrowable(final Throwable throwable, final JsonGenerator gen) throws IOException {
    gen.writeStartObject();
    gen.writeStringField("type", throwable.getClass().getName());
    gen.writeStringField("message", throwable.getMessage());
    // Checking that the cause is not the throwable itself stops the recursion when a throwable
    // names itself as its cause.
    if (throwable.getCause() != null && throwable.getCause() != throwable) {
      gen.writeFieldName("cause");
      writeThrowable(throwable.getCause(), gen);
    }
    gen.writeEndObject();
  }

}
