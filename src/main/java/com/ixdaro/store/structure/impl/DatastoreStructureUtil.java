package com.ixdaro.store.structure.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.impl.BasicApplicationDictionaryProvider;
import com.ixdaro.store.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.ColumnarRecordSetVersion;
import com.selsaren.store.impl.StorePartitionVersion;
import com.selsaren.store.impl.StoreVersion;
import com.selsaren.store.impl.UserRecordSetVersion;
import com.selsaren.store.impl.UserStorePartitionVersion;
import com.selsaren.store.impl.UserStoreVersion;

import java.util.Set;

/**
 * Utility methods to manipulate a structure.
 *
 * @since 6.0.5
 */
@InternalApi(since = "6.0.5")
public class DatastoreStructureUtil {

  /**
   * Used only to name the throwaway dictionary domain of the single-argument getUpdater.
   */
  private static final String DUMMY_DOMAIN = "DUMMY";

  private DatastoreStructureUtil() {
    // Utility class
  }

  /**
   * Creates an {@link IInternalDatastoreStructure} from an {@link IDatastoreSchemaDescription}.
   *
   * <p>For testing purposes only.
   */
  @Deprecated(since = "6.0.3")
  @DeprecatedApi(
      forRemoval = "6.1.0",
      rationale = "To be moved to test package.")
  public static IInternalDatastoreStructure from(
      IDatastoreSchemaDescription datastoreDescription,
      IDomainDictionaryProvider datastoreDictionaryProvider,
      String databaseId) {
    // Fills an updater from the description, then returns the structure it freezes to.
    return getUpdater(datastoreDescription, datastoreDictionaryProvider, databaseId).freeze();
  }

  /**
   * Creates an {@link IInternalDatastoreSchemaUpdater} from an {@link IDatastoreSchemaDescription}.
   *
   * <p>The dictionary definitions will be added to the structure definition, based on the datastore
   * description. However, these dictionaries <b>will not be added</b> to the given domain and so
   * will not be registered by any application.
   *
   * <p>If dictionaries are expected to be used by an application, use {@link #from} and pass a valid
   * {@link IDomainDictionaryProvider datastore dictionary provider} implementation.
   *
   * <p>For testing purposes only.
   */
  @Deprecated(since = "6.0.3")
  @DeprecatedApi(
      forRemoval = "6.1.0",
      rationale = "To be moved to test package.")
  public static IInternalDatastoreSchemaUpdater getUpdater(
      IDatastoreSchemaDescription datastoreDescription) {
    // A new provider is created on each call, so the dictionaries end up in a domain that no
    // application holds.
    return getUpdater(
        datastoreDescription,
        new BasicApplicationDictionaryProvider()
            .getOrCreateDictionaryDomain(
                IApplicationDictionaryProvider.createSpecificDomainName(DUMMY_DOMAIN, "Dummy")),
        "Dummy");
  }

  public static IInternalDatastoreSchemaUpdater getUpdater(
      IDatastoreSchemaDescription datastoreDescription,
      IDomainDictionaryProvider datastoreDictionaryProvider,
      String databaseId) {
    // Order matters. Stores are added first, then joins, then shared dictionaries, because joins
    // and dictionary groups name fields of stores already added.
    IInternalDatastoreSchemaUpdater updater =
        new DatastoreStructure(datastoreDictionaryProvider, databaseId).edit();
    datastoreDescription.getStoreDescriptions().forEach(updater::addStore);
    datastoreDescription.getReferenceDescriptions().forEach(updater::addJoin);
    // Each group is chained to its first field. For example, {a, b, c} calls useSameDictionary(a,
    // b), then (a, c). Which field comes first follows the set's iteration order. A one-field
    // group makes no call, and the reduce result is discarded.
    for (Set<StoreField> dictionaryGroups : datastoreDescription.getDictionaryGroups()) {
      dictionaryGroups.stream()
          .reduce(
              (f1, f2) -> {
                updater.useSameDictionary(f1, f2);
                return f1;
              });
    }
    return updater;
  }

  /** Tries to unwrap a {@link IStoreVersion}. */
  public static StoreVersion unwrap(final IStoreVersion version) {
    // Unwraps user wrappers recursively, to any depth. Any other type throws with its class name.
    // A null version fails on getClass with a NullPointerException.
    if (version instanceof StoreVersion) {
      return (StoreVersion) version;
    } else if (version instanceof UserStoreVersion) {
      return unwrap(((UserStoreVersion) version).getDelegate());
    } else {
      throw new UnsupportedOperationException(version.getClass().getName());
    }
  }

  /** Tries to unwrap a {@link IStorePartitionVersion}. */
  public static StorePartitionVersion unwrap(final IStorePartitionVersion version) {
    // Same unwrapping rule as for store versions, applied to partition versions.
    if (version instanceof StorePartitionVersion) {
      return (StorePartitionVersion) version;
    } else if (version instanceof UserStorePartitionVersion) {
      return unwrap(((UserStorePartitionVersion) version).getDelegate());
    } else {
      throw new UnsupportedOperationException(version.getClass().getName());
    }
  }

  /** Tries to unwrap a {@link IRecordSetVersion}. */
  public static ColumnarRecordSetVersion unwrap(final IRecordSetVersion version) {
    // Same unwrapping rule, applied to record set versions.
    if (version instanceof ColumnarRecordSetVersion) {
      return (ColumnarRecordSetVersion) version;
    } else if (version instanceof UserRecordSetVersion) {
      return unwrap(((UserRecordSetVersion) version).getDelegate());
    } else {
      throw new UnsupportedOperationException(version.getClass().getName());
    }
  }
}
