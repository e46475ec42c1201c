/*
 * Maps an IQueriesResultLimit to and from flat string properties under the queriesResultLimit
 * prefix. encode writes both limits through a StringMapRepositoryAdapter bound to that prefix.
 * decode reads them back, applies defaults for missing entries and turns -1 into the type's
 * maximum, then builds the value with QueriesResultLimit.withLimit.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IQueriesResultLimit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Translator for {@link IQueriesResultLimit}.
 * </p>
 * <p>
 * Supported flat properties:
 * <ul>
 * <li>queriesResultLimit.intermediateLimit</li>
 * <li>queriesResultLimit.transientLimit</li>
 * </ul>
 * </p>
 *
 * @see IQueriesResultLimit
 */
public class QueriesResultLimitTranslator extends MultipleContextValueTranslator<IQueriesResultLimit> {

  /**
   * Key
   */
  public static final String KEY = "queriesResultLimit";

  /**
   * Logical suffix for {@link IQueriesResultLimit#getIntermediateLimit()}.
   */
  public static final String INTERMEDIATE_LIMIT = "intermediateLimit";
  /**
   * Logical suffix for {@link IQueriesResultLimit#getTransientLimit()}.
   */
  public static final String TRANSIENT_LIMIT = "transientLimit";

  /** Immutable map of available properties */
  protected static final Map<String, String> AVAILABLE_PROPERTIES;
  static {
    Map<String, String> properties = new HashMap<>(2);
    // Builds full property names such as queriesResultLimit.transientLimit, paired with the same
    // INTEGER and LONG labels the simple translators use.
    String prefix = KEY + '.';
    properties.put(prefix + INTERMEDIATE_LIMIT, "INTEGER");
    properties.put(prefix + TRANSIENT_LIMIT, "LONG");
    AVAILABLE_PROPERTIES = Collections.unmodifiableMap(properties);
  }

  public QueriesResultLimitTranslator() {
    super(KEY);
  }

  @Override
  public String key() {
    return KEY;
  }

  @Override
  public Class<IQueriesResultLimit> getContextInterface() {
    return IQueriesResultLimit.class;
  }

  @Override
  public void encode(IQueriesResultLimit value, Map<String, String> repository) {
    StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);
    // Values are written as stored, so an unlimited value is written as its MAX_VALUE number
    // rather than -1, and decode reads that number back unchanged.
    codec.putInRepository(TRANSIENT_LIMIT, value.getTransientLimit());
    codec.putInRepository(INTERMEDIATE_LIMIT, value.getIntermediateLimit());
  }


  @Override
  public IQueriesResultLimit decode(Map<String, String> repository) {
    StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);
    // With nothing to decode under this prefix the translator yields null rather than a default
    // limit.
    if (!codec.needToDecode()) {
      return null;
    }

    final Integer readIntermediateLimit = codec.getInteger(INTERMEDIATE_LIMIT);
    // The intermediate limit is resolved first because a missing transient limit is derived from
    // it.
    final int intermediateLimit = computeIntermediateLimit(readIntermediateLimit);

    final Long readTransientLimit = codec.getLong(TRANSIENT_LIMIT);
    final long transientLimit = computeTransientLimit(readTransientLimit, intermediateLimit);

    return QueriesResultLimit.withLimit(intermediateLimit, transientLimit);
  }

  protected int computeIntermediateLimit(final Integer readIntermediateLimit) {
    if (readIntermediateLimit == null) {
      return IQueriesResultLimit.DEFAULT_INTERMEDIATE_LIMIT;
    } else if (readIntermediateLimit.intValue() == -1){
      // -1 is the flat form of no limit.
      return Integer.MAX_VALUE;
    } else {
      return readIntermediateLimit;
    }
  }

  protected long computeTransientLimit(final Long readTransientLimit, final int intermediateLimit) {
    if (readTransientLimit == null) {
      // A missing transient limit never falls below the intermediate one: with intermediateLimit
      // read as -1, hence Integer.MAX_VALUE, the transient limit becomes at least
      // Integer.MAX_VALUE.
      return Math.max(intermediateLimit, IQueriesResultLimit.DEFAULT_TRANSIENT_LIMIT);
    } else if (readTransientLimit.longValue() == -1L){
      return Long.MAX_VALUE;
    } else {
      return readTransientLimit;
    }
  }

  @Override
  public Map<String, String> getAvailableProperties() {
    return AVAILABLE_PROPERTIES;
  }

}
