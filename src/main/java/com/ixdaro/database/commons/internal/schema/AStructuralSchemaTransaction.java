package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.internal.schema.EpochMapper;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IStructuralSchemaTransaction}.
 */
public abstract class AStructuralSchemaTransaction<U extends IDatabaseSchemaUpdater>
    implements IStructuralSchemaTransaction<U> {

  private static final Logger LOGGER =
      Logger.getLogger(AStructuralSchemaTransaction.class.getSimpleName());

  /**
   * The executor running the commit action, see {@link #doCommit}, followed by the
   * post-change hook.
   */
  protected final Consumer<Runnable> commitExecutor;

  /**
   * If the transaction has been either applied or rolled back
   */
  private final AtomicBoolean applied = new AtomicBoolean(false);

  /**
   * The hook to call just after the commit
   */
  private Consumer<StructuralTransactionResult> postChangeHook;

  /**
   * Constructor.
   */
  protected AStructuralSchemaTransaction(Consumer<Runnable> commitExecutor) {
    this.commitExecutor = commitExecutor;
  }

  @Override
  public final IStructuralSchemaTransaction<U> setPostChangeHook(
      Consumer<StructuralTransactionResult> postChangeHook) {
    // The hook can be set only once; passing null leaves it unset, so a later call may still set
    // it.
    if (this.postChangeHook != null) {
      throw new IllegalStateException("Hook already set to " + this.postChangeHook);
    }
    this.postChangeHook = postChangeHook;
    return this;
  }

  @Override
  public void commit() {
    // commit, rollback and close share one flag, so only the first of them takes effect, even
    // across threads. The flag is set before the commit runs, so if doCommit throws, close will
    // not roll back.
    if (applied.compareAndSet(false, true)) {
      commitExecutor.accept(
          () -> {
            final var transactionResult = doCommit();

            // The hook runs in the same executor task after doCommit and is skipped if doCommit
            // throws.
            if (null != postChangeHook) {
              LOGGER.fine("Starting update action on heads");
              postChangeHook.accept(transactionResult);
              LOGGER.fine("Update action executed.");
            }
          });
    } else {
      throw new IllegalStateException("Multiple commits/rollbacks to " + this);
    }
  }

  @Override
  public void rollback() {
    if (applied.compareAndSet(false, true)) {
      doRollBack();
    } else {
      throw new IllegalStateException("Multiple commits/rollbacks to " + this);
    }
  }

  @Override
  public void close() {
    // Closing after a commit or rollback does nothing; otherwise the pending changes are rolled
    // back.
    if (applied.compareAndSet(false, true)) {
      // A commit/rollback was never applied, we rollback
      doRollBack();
    }
  }

  /**
   * Rolls back the changes of this transaction.
   */
  protected abstract void doRollBack();

  /**
   * Commits the changes of this transaction.
   *
   * @return a {@link StructuralTransactionResult}
   */
  protected abstract StructuralTransactionResult doCommit();

  /** Create an epoch mapper linking previous heads to new ones. */
  protected IEpochMapper createEpochMapper(
      Collection<? extends IInternalDatabaseVersion> heads,
      Function<String, IEpoch> epochCreator) {
    // Each head's epoch maps to a new epoch created for that head's branch. The TreeMap keeps the
    // keys in epoch order, and duplicate epochs go through uniqKeysMergeFunction.
    var epochMap = heads.stream()
        .map(IVersion::getEpoch)
        .sorted()
        .collect(Collectors.toMap(head -> head, head -> epochCreator.apply(head.getBranch()),
            StreamUtil.uniqKeysMergeFunction(), TreeMap::new));
    return new EpochMapper(epochMap);
  }
}
