/*
 * Internal schema version that adds squashing and version-tree rewriting; registering underlying
 * bases needs a store filter, so the unfiltered form inherited from IDatabaseVersionTreeRewriting
 * always throws.
 */
package com.selsaren.store;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.multiversion.squash.ISquashableVersion;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Internal interface for versions of a {@link com.selsaren.desc.IDatastoreSchemaDescription}.
 *
 */
public interface IInternalDatastoreSchemaVersion extends IDatastoreSchemaVersion, ISquashableVersion<IInternalDatastoreSchemaVersion> ,IDatabaseVersionTreeRewriting {

  @Override
  default void registerUnderlyingBases(
      Consumer<Object> baseConsumer) {
    throw new UnsupportedOperationException(
        "For " + this.getClass().getSimpleName() + ", use the version with a store filter.");
  }

  /**
   * The filtered form callers must use: the predicate picks stores by their metadata, and bases go
   * to the consumer.
   */
  void registerUnderlyingBases(Predicate<IStoreMetadata> storeFilter,
      Consumer<Object> baseConsumer);
}
