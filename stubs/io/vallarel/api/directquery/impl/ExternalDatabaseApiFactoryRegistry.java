/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.api.directquery.impl;

import io.vallarel.DataManager;
import io.vallarel.api.directquery.IExternalDatabaseApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The factories of the external database APIs, by key.
 */
public final class ExternalDatabaseApiFactoryRegistry {

  private static final Map<String, Function<DataManager, ? extends IExternalDatabaseApi>> FACTORIES =
      new ConcurrentHashMap<>();

  private ExternalDatabaseApiFactoryRegistry() {}

  /**
   * @param key the key of an API
   * @return whether a factory is registered under the key
   */
  public static boolean containsKey(final String key) {
    return FACTORIES.containsKey(key);
  }

  /**
   * Registers the factory of an API.
   *
   * @param key the key of the API
   * @param factory creates the API for a data manager
   */
  public static void registerApiFactory(
      final String key, final Function<DataManager, ? extends IExternalDatabaseApi> factory) {
    FACTORIES.put(key, factory);
  }
}
