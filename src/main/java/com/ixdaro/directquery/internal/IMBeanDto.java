package com.ixdaro.directquery.internal;

/**
 * Common interface used by all DTO for MBean. Forces the implementation of the {@link
 * IMBeanDto#displayStructure()} method, as it's the only exposed one.
 *
 */
interface IMBeanDto {
  /** Displays the summary of current object. */
  String displayStructure();
}
