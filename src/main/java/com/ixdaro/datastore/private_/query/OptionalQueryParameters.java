/*
 * Mutable holder of optional query settings; Lombok @Data generates accessors, equals, hashCode
 * and toString; defaults are empty, zero and false.
 */
package com.ixdaro.datastore.private_.query;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import lombok.Data;

@Data
public final class OptionalQueryParameters {

  private Map<String, Object> dynamicParameters = Collections.emptyMap();
  private Duration timeout = Duration.ZERO;
  private boolean dictionarizedValues = false;
  private boolean onCurrentThread = false;
}
