/*
 * Immutable value object that groups what is needed to build one aggregate provider, from its
 * coordinate and definition to its hierarchies, measures and pivot context. Lombok generates the
 * all-arguments constructor, getters, equals, hashCode and toString. The generated constructor
 * rejects a null definition with a NullPointerException because of the Lombok NonNull marker.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor
public class AggregateProviderCreationParts {

  private final ProviderCoordinate providerCoordinate;
  @NonNull
  private final IAggregateProviderDefinition definition;
  private final IHierarchicalMapping hierarchicalMapping;
  private final List<? extends IMultiVersionHierarchy> hierarchies;
  private final Collection<String> measureNames;
  /**
   * Unlike the definition, this filter may be null.
   */
  @Nullable
  private final Predicate<IRecordReader> contributionFilter;
  private final IActivePivotContext activePivotContext;
}
