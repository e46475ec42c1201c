/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plug-ins registered in the host program, by name.
 */
public final class CorePluginRegistry {

  private static final Map<String, CorePlugin> PLUGINS = new LinkedHashMap<>();

  private CorePluginRegistry() {}

  /**
   * Registers a plug-in, replacing any plug-in of the same name.
   *
   * @param plugin the plug-in
   */
  public static synchronized void register(final CorePlugin plugin) {
    PLUGINS.put(plugin.getName(), plugin);
  }
}
