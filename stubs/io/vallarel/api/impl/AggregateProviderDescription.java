/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.api.impl;

import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PartialProviderFilters;
import io.vallarel.pivot.impl.CubeImpl;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Describes an aggregate provider of a cube.
 */
@Value
@Builder
public class AggregateProviderDescription {

  /** The key of the kind of provider. */
  String pluginKey;
  /** The levels of each hierarchy the provider covers, by dimension, or null for all. */
  Map<String, Map<String, String>> scope;
  /** The measures the provider holds, or null for all. */
  List<String> measures;

  /**
   * Builds the definition of the provider, for a cube.
   *
   * @param name the name of the provider
   * @param cube the cube the provider belongs to
   * @return the definition
   */
  public IPartialProviderDefinition toDefinition(final String name, final CubeImpl cube) {
    if (cube == null) {
      throw new IllegalArgumentException("No cube to define the provider " + name + " on");
    }
    return new PartialProviderDefinition(
        name, this.pluginKey, this.scope, this.measures, PartialProviderFilters.noFilter(), null, null, null);
  }
}
