/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.pivot;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;

import java.util.OptionalInt;

import lombok.Builder;
import lombok.Value;

/**
 * The settings of the cubes that the host program creates.
 */
@Value
@Builder
public class CubeSettings {

  /** The maximum number of virtual hierarchies of a cube, if limited. */
  @Builder.Default OptionalInt virtualHierarchiesLimit = OptionalInt.empty();
  /** How the cubes are fed from the database, or null for the default. */
  IActivePivotFeedingPolicy feedingPolicy;
  /** The key of the global aggregate provider of the cubes, or null for the default. */
  String globalAggregateProviderKey;
}
