package com.ixdaro.store.structure.impl;

import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.impl.StoreInternals;

import java.util.function.Function;

import lombok.ToString;
import lombok.Value;

/**
 * Store metadata holder.
 *
 * <p>It is used by {@link StructureUpdatePlan} to carry updated store metadata to the {@link
 * com.ixdaro.store.structure.IUpdateActionVisitor visitor} of the plan.
 */
@Value
public class StoreMetadataHolder {

  /** The schema metadata. */
  @ToString.Exclude
  IDatastoreSchemaMetadata schemaMetadata;

  /** Should return the store internal corresponding to a store. */
  @ToString.Exclude
  Function<String, StoreInternals> storeInternalsSupplier;
}
