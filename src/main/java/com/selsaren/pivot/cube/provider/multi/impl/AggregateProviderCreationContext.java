/*
 * Immutable holder pairing a schema selection session with a partitioning manager, built with the
 * Lombok all-arguments constructor and read through generated getters.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.IPartitioningManager;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class AggregateProviderCreationContext {

  private final IActivePivotSchemaSelectionSession selectionSession;
  private final IPartitioningManager partitioningManager;
}
