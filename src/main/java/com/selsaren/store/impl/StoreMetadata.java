package com.selsaren.store.impl;

import com.ixdaro.store.structure.impl.IDatastoreNumaNodeSelector;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.pool.IPartitionThreadPoolProvider;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.list.TIntList;

import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IStoreMetadata}.
 */
public class StoreMetadata implements IStoreMetadata {

  /** Serial version UID */
  private static final long serialVersionUID = 1L;

  /** See {@link #getId()}. */
  protected final int id;

  /** See {@link #getStoreFormat()}. */
  protected final IStoreFormat format;

  /** See {@link #getReferencesMetadata()}. */
  protected final List<IReferenceMetadata> referencesMetadata;

  /** See {@link #getPartitioning()}. */
  protected final IPartitioning partitioning;

  /** See {@link #getPartitionThreadPoolProvider()}. */
  protected final transient IPartitionThreadPoolProvider poolProvider;

  /** See {@link #getUniqueFields()}. */
  protected final TIntList[] uniqueFields;

  /** See {@link #getSecondaryFields()}. */
  protected final TIntList[] secondaryFields;

  /** See {@link #updateOnlyIfDifferent()}. */
  protected final boolean updateOnlyIfDifferent;

  /** See {@link #getParserPlugins()}. */
  protected Map<String, String> parsers;

  /** See {@link #getChunkSize()}. */
  protected final int chunkSize;

  /**
   * Constructor.
   *
   * @param id See {@link #getId()}
   * @param format See {@link #getStoreFormat()}
   * @param parserMap See {@link #getParserPlugins()}
   * @param uniqueFields See {@link #getUniqueFields()}
   * @param secondaryFields See {@link #getSecondaryFields()}
   * @param partitioning See {@link #getPartitioning()}
   * @param poolProvider See {@link #getPartitionThreadPoolProvider()}
   * @param updateOnlyIfDifferent See {@link #updateOnlyIfDifferent()}
   * @param chunkSize See {@link #getChunkSize()}
   * @param referenceMetadata See {@link #getReferencesMetadata()}
   */
  @SuppressWarnings("checkstyle:ParameterNumber")
  public StoreMetadata(
      int id,
      IStoreFormat format,
      Map<String, String> parserMap,
      TIntList[] uniqueFields,
      TIntList[] secondaryFields,
      IPartitioning partitioning,
      IPartitionThreadPoolProvider poolProvider,
      boolean updateOnlyIfDifferent,
      int chunkSize,
      List<IReferenceMetadata> referenceMetadata) {
    // Only the partitioning is checked, and only when assertions are enabled. Every other
    // argument, null included, is stored as given.
    assert partitioning != null;

    this.id = id;
    this.format = format;
    // The arrays, the parser map and the reference list are kept by reference, not copied, so a
    // caller that mutates them afterwards changes this metadata.
    this.uniqueFields = uniqueFields;
    this.secondaryFields = secondaryFields;
    this.partitioning = partitioning;
    // This field is transient, so a deserialized copy holds null here. getNumaSelector
    // dereferences it, so only instances built by this constructor can answer that call.
    this.poolProvider = poolProvider;
    this.updateOnlyIfDifferent = updateOnlyIfDifferent;
    this.chunkSize = chunkSize;
    this.parsers = parserMap;
    this.referencesMetadata = referenceMetadata;
  }

  @Override
  @JmxAttribute
  public int getId() {
    return this.id;
  }

  @Override
  @JmxAttribute
  public String getName() {
    // The name comes from the format, so a null format makes both getName and toString throw.
    return this.format.getStoreName();
  }

  @Override
  public IStoreFormat getStoreFormat() {
    return this.format;
  }

  @Override
  public List<IReferenceMetadata> getReferencesMetadata() {
    return this.referencesMetadata;
  }

  @Override
  public Map<String, String> getParserPlugins() {
    return this.parsers;
  }

  @Override
  public TIntList[] getUniqueFields() {
    return this.uniqueFields;
  }

  @Override
  public TIntList[] getSecondaryFields() {
    return this.secondaryFields;
  }

  @Override
  public IPartitioning getPartitioning() {
    return this.partitioning;
  }

  @Override
  public IPartitionThreadPoolProvider getPartitionThreadPoolProvider() {
    return this.poolProvider;
  }

  @Override
  public boolean updateOnlyIfDifferent() {
    return this.updateOnlyIfDifferent;
  }

  @Override
  public IDatastoreNumaNodeSelector getNumaSelector() {
    // NUMA placement is not stored here; it is read through the pool provider on every call.
    return this.getPartitionThreadPoolProvider().getNumaSelector();
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + " '" + this.getName() + "' [id=" + this.id + ", format=" + this.format + "]";
  }

  @Override
  public int getChunkSize() {
    return this.chunkSize;
  }
}
