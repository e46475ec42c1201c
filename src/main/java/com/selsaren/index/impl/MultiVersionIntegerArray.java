package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.function.BiConsumer;

/** Versioned integer array. */
public class MultiVersionIntegerArray
    extends ATransactionalMultiVersion<AIntegerArray, IntegerArrayTransaction, IntegerArrayVersion>
    implements IMultiVersionIntegerArray,
        IDiscardableChunkComponent,
        IMultiVersionTreeRewriting<MultiVersionIntegerArray> {

  /**
   * Constructor. Creates a multi-version array with default capacity (16 elements).
   *
   * @param isTransient
   */
  public MultiVersionIntegerArray(boolean isTransient) {
    // A capacity of 16 is used when no size is given. The empty value is then Integer.MAX_VALUE, as
    // set by the next constructor.
    this(16, isTransient);
  }

  /**
   * Constructor
   *
   * @param initialCapacity size of the underlying array.
   * @param isTransient
   */
  public MultiVersionIntegerArray(int initialCapacity, boolean isTransient) {
    // Integer.MAX_VALUE is the value read back for elements that were never set.
    this(initialCapacity, Integer.MAX_VALUE, isTransient);
  }

  /**
   * Constructor.
   *
   * @param capacity size of the underlying array
   * @param emptyValue value to use for elements without value
   * @param isTransient
   */
  public MultiVersionIntegerArray(int capacity, int emptyValue, boolean isTransient) {
    this(new IntegerArray(capacity, emptyValue, isTransient), Epoch.INITIAL_EPOCH);
  }

  public MultiVersionIntegerArray(AIntegerArray array) {
    this(array, Epoch.INITIAL_EPOCH);
  }

  public MultiVersionIntegerArray(AIntegerArray base, IEpoch initialEpoch) {
    super(base, initialEpoch);
  }

  /**
   * Used by rebuild to start the new multi-version array from an already built head version rather
   * than from an epoch.
   */
  protected MultiVersionIntegerArray(AIntegerArray base, IntegerArrayVersion version) {
    super(base, version, null);
  }

  @Override
  protected IntegerArrayTransaction createNewTransaction() {
    return new IntegerArrayTransaction(base);
  }

  @Override
  protected IntegerArrayVersion createVersion(IEpoch epoch, IntegerArrayTransaction transaction) {
    // We extract the size from the transaction if any, meaning if the version is the result of a
    // commit
    int size = null != transaction ? transaction.size() : base.size;
    final IntegerArrayVersion integerArrayVersion = new IntegerArrayVersion(epoch, base, size);
    // A different base in the transaction means the array was rebuilt. Versions from before the
    // rebuild refer to the old base, so this version starts a new chain.
    if (null != transaction && transaction.previousBase != base) {
      // The transaction involves a base change (e.g. a rebuild).
      // That means this version will be the oldest version of the array.
      integerArrayVersion.markAsOldestVersion();
    }
    return integerArrayVersion;
  }

  @Override
  protected void afterTransactionPrepareCommit(
      IntegerArrayTransaction transaction, IEpoch transactionEpoch) {
    // Before actually commit to latest, we persist the new base
    super.afterTransactionPrepareCommit(transaction, transactionEpoch);
    // The base is replaced only after the parent's prepare step, and before the version is
    // published as latest. This way the latest version and the array's base always agree.
    base = transaction.base;
  }

  /**
   * Restructures this multi-version array by creating a new underlying array only containing the
   * given indexes, and a new multi-version array whose latest version is inheriting from the newly-
   * created underlying array. This method is expected to update the retaining indexes when creating
   * the new underlying so they are valid on the two arrays.
   *
   * @param retainingIndexes
   * @param firstRemovedIdx
   * @param firstAddedIdx
   * @return the newly created multi-version array along with its latest version.
   */
  public IPair<MultiVersionIntegerArray, IntegerArrayVersion> rebuild(
      ChunkedBitmap retainingIndexes, int firstRemovedIdx, int firstAddedIdx) {
    // Objects belonging to the previous base
    final IntegerArrayVersion oldestVersion = base.getOldestVersion();

    // Objects belonging to the new base
    final TIntIntMap rowsMapping = new TIntIntHashMap(1, 0.5f, Integer.MAX_VALUE, Integer.MAX_VALUE);
    // Only the rows in retainingIndexes are copied. rowsMapping is filled with old-to-new row
    // positions so the existing versions can be translated onto newBase.
    final IntegerArray newBase =
        new IntegerArray(base, retainingIndexes, firstRemovedIdx, firstAddedIdx, rowsMapping);
    final IntegerArrayVersion newOldestVersion =
        IntegerArrayVersion.createNewVersionsByChangingBase(oldestVersion, newBase, rowsMapping);
    // The head is the newest version of the chain rebuilt on newBase. It becomes the latest
    // version of the returned array.
    final IntegerArrayVersion newHead = SquashUtil.getHead(newOldestVersion);

    // We create the rebuilt multi-version object propagating the new head version.
    final MultiVersionIntegerArray rebuiltMultiversion =
        new MultiVersionIntegerArray(newBase, newHead);
    // newBase must know its oldest version so that later rebuilds of this array can start from it.
    newBase.setOldestVersion(newOldestVersion);
    return new Pair<>(rebuiltMultiversion, newOldestVersion);
  }

  /** @see MultiVersionLongArray#setDiscardProcedure(IMultiVersionLongArray.IDiscardProcedure) */
  @Override
  public void setDiscardProcedure(IMultiVersionIntegerArray.IDiscardProcedure discardProcedure) {
    base.setDiscardProcedure(discardProcedure);
  }

  @Override
  public void drop() {
    // We remove the references to proper versions (including head) to let the GC free the memory.
    // NB: We do not drop the underlying base as it is inherited from the first version of the
    // array, which might live for longer than this multi-version array instance.
    this.transaction = null;
    this.setLatest(null);
  }

  @Override
  public boolean isTransient() {
    return base.isTransient();
  }

  /**
   * Commits a new latest version belonging to another {@link MultiVersionIntegerArray} than this one
   * which points to a different array. This array's latest version is replaced by the given one,
   * and the given version's base replaces this one's. Used in the case an array was rebuilt, and
   * that the involved retaining mapping was created for the given multi-version array. See {@link
   * #rebuild(ChunkedBitmap, int, int)}.
   *
   * @param version the latest version of a rebuilt multi-version array which recently replaced this
   *     object's base.
   */
  public void commitNewLatest(ISquashableIntegerArrayVersion version) {
    // The version must be a IntegerArrayVersion, or this cast throws ClassCastException.
    final IntegerArrayVersion latestVersion = (IntegerArrayVersion) version;
    // The base is taken from the version before it is published, so this array never exposes a
    // latest version on another array's base.
    this.base = latestVersion.getBase();
    this.setLatest(latestVersion);
  }

  @Override
  public Runnable discardChunk(int chunkIdx) {
    final AIntegerArray base = this.base;
    if (base instanceof IDiscardableChunkComponent) {
      return ((IDiscardableChunkComponent) base).discardChunk(chunkIdx);
    } else {
      // A base that cannot discard chunks gets a no-op cleaner, so callers can always run the
      // returned Runnable.
      return ActiveCollector.EMPTY_CLEANER;
    }
  }

  @Override
  public boolean isChunkDiscarded(int chunkIdx) {
    final AIntegerArray base = this.base;
    if (base instanceof IDiscardableChunkComponent) {
      return ((IDiscardableChunkComponent) base).isChunkDiscarded(chunkIdx);
    } else {
      return false;
    }
  }

  @Override
  public Runnable destroy() {
    return base.destroy();
  }

  @Override
  public ATasksPerNumaNode compress(boolean onlyNewChunks) {
    return base.compress(onlyNewChunks);
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // Statistics describe the base as seen from the most recent version.
    return base.getMemoryStatistic(getMostRecentVersion());
  }

  @Override
  public MultiVersionIntegerArray spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
    // The underlying array is shared with the spawned tree.
    baseConsumer.accept(base, base);
    return new MultiVersionIntegerArray(base);
  }
}
