package com.selsaren.store.selection.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.ISelectionManager;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.record.impl.FilteredRecordBlock;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.ICatchUpListenerSingleBranch;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IDelegateCompositeSelectionListener;
import com.selsaren.store.selection.IListenersExceptionsHandler;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionListener;
import com.selsaren.store.selection.ISelectionMetadata;
import com.selsaren.store.selection.IShadowAwareCompositeSelectionListener;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Virtual selection built as a {@link CompositeSelection} whose underlying {@link ISelection
 * selections} might change. The {@link ISelection selections} can be added but not removed.
 *
 * <p>This class listens to the relevant {@link IAsyncCompositeSelectionListener listeners} and
 * notifies them of the new {@link ISelection selections}.
 *
 */
public class AsyncContinuousCompositeSelection implements IContinuousCompositeSelection,
        IAsyncCompositeSelectionListener {

  /**
   * Pattern used by {@link Trilean#Maybe} to indicate that an action depends of the existence of the
   * transaction context <br>
   * (see method {@link #isReadyForListen()}).
   */
  protected enum Trilean {
    /**
     * The value used to indicate that the inTransaction context exists.
     */
    True,
    /**
     * The value used to indicate that the inTransaction context does not exist.
     */
    False,
    /**
     * The value used to indicate that the inTransaction context may exist.
     */
    Maybe;
  }

  /**
   * Logger.
   */
  public static final Logger LOGGER = MessagesDatastore.getLogger(AsyncContinuousCompositeSelection.class);
  /**
   * This is replaced as a whole by addSelection, never modified in place.
   */
  protected volatile ICompositeSelection compositeSelection;
  protected final List<ISelectionMetadata> selectionsMetadata;
  protected final IMultiVersionDatastoreSchema schema;
  /**
   * This is rebuilt as a whole on addSelection and indexed by selection id.
   */
  protected volatile int[][] flatteningInstructions;
  /**
   * Removals are deferred and applied at the start of the next transaction.
   */
  protected final Collection<IAsyncCompositeSelectionListener> toRemoveOnNextTransaction;
  protected final List<IAsyncCompositeSelectionListener> listeners;
  /**
   * This maps the user's listener to its wrapper. It is used to reject duplicates and to find the
   * wrapper on removal.
   */
  protected final ConcurrentMap<ISelectionListener, IAsyncCompositeSelectionListener> singleListeners;
  /**
   * This is guarded by disabledSelectionsLock, and a set bit means the selection is disabled.
   */
  protected final BitSet disabledSelections;
  protected final ReadWriteLock disabledSelectionsLock;

  /**
   * A value {@link Trilean#True} means we know for sure being in a transaction (a transaction has
   * been started).<br>
   * A value {@link Trilean#False} means we know for sure NOT being in a transaction (we already
   * read, in the same context here, a transaction has been published and no transaction started
   * since).<br>
   * A value {@link Trilean#Maybe} means we are not sure.
   *
   * The idea is to know if the last transaction was published when adding a new listener.<br>
   * Then, if we know for sure we were in a transaction we do not have to make sure to get the last
   * version but we can just notify the new listener of the current transaction.<br>
   * Else, we have to make sure we listened to the last version, and thus notify the new listener
   * before the current transaction.
   */
  protected AtomicReference<Trilean> inTransaction = new AtomicReference<>(Trilean.Maybe);

  /**
   * Lock needed to prevent the fetching of the result of a transaction for a specific epoch (either
   * because it has been generated by a transaction started here or because it was caught up,
   * <i>ALL</i> listeners should be notified and especially the one just added if not caught up.<br>
   * Prevent the removal of the listeners being used as well.
   */
  protected final Lock transactionLock;

  /**
   * Lock on the list of listeners and the internals used for listeners.<br>
   * This write lock should be held when adding a listener to prevent anyone from publishing a
   * transaction and to prevent the transaction thread to read the list when it has not been
   * properly initialized.
   */
  protected final ReadWriteLock addListenerLock;
  /**
   * This serializes addSelection with listener registration.
   */
  protected final Lock addSelectionLock;
  protected volatile ITransactionPublishingScheduler transactionPublishingScheduler;
  protected final ISelectionManager.ISelectionChangeListener changeListener;
  protected final IListenersExceptionsHandler listenersExceptionsHandler;
  protected final ITransactionManager transactionManager;

  public AsyncContinuousCompositeSelection(
          ICompositeSelection compositeSelection,
          IMultiVersionDatastoreSchema schema,
          ISelectionManager.ISelectionChangeListener changeListener,
          ITransactionPublishingScheduler scheduler,
          ITransactionManager transactionManager,
          IListenersExceptionsHandler listenersExceptionsHandler) {
    super();
    this.compositeSelection = compositeSelection;
    this.schema = schema;
    this.transactionLock = new ReentrantLock();
    this.addListenerLock = new ReentrantReadWriteLock();
    this.addSelectionLock = new ReentrantLock();
    this.disabledSelections = new BitSet();
    this.disabledSelectionsLock = new ReentrantReadWriteLock();
    this.toRemoveOnNextTransaction = new LinkedList<>();
    this.listeners = new LinkedList<>();
    this.transactionManager = transactionManager;

    // No duplicates of listener allowed
    this.singleListeners = new ConcurrentHashMap<>();

    // This must come after compositeSelection is set, since it reads that field.
    this.flatteningInstructions = createFlatteningInstructions(schema);

    final List<ISelection> underlyingSelections = compositeSelection.getSelections();
    // A synchronized list, because addSelection appends while notification and catch-up code read
    // it.
    this.selectionsMetadata =
            Collections.synchronizedList(new ArrayList<>(underlyingSelections.size()));

    for (final ISelection selection : underlyingSelections) {
      this.selectionsMetadata.add(new SelectionMetadata(selection, schema));
    }

    this.transactionPublishingScheduler =
            scheduler == null ? new DefaultDatastoreTransactionPublishingScheduler() : scheduler;

    this.changeListener = changeListener;
    this.listenersExceptionsHandler = listenersExceptionsHandler;
  }

  @Override
  public int getPriority() {
    return this.compositeSelection.getPriority();
  }

  @Override
  public ISelection getSelection(int selectionId) {
    return this.compositeSelection.getSelections().get(selectionId);
  }

  @Override
  public int getBaseStoreId(int selectionId) {
    return this.selectionsMetadata.get(selectionId).getBaseStoreId();
  }

  @Override
  public IRecordFormat getRecordFormat(int selectionId) {
    return this.selectionsMetadata.get(selectionId).getRecordFormat();
  }

  @Override
  public IDictionaryProvider getDictionaries(int selectionId) {
    return this.selectionsMetadata.get(selectionId).getDictionaries();
  }

  @Override
  public int getSelectionCount() {
    return this.selectionsMetadata.size();
  }

  protected int[][] createFlatteningInstructions(IMultiVersionDatastoreSchema schema) {
    final List<ISelection> selections = this.compositeSelection.getSelections();
    final int[][] instructions = new int[selections.size()][];

    int i = 0;
    for (final ISelection selection : selections) {
      instructions[i] =
              FlattenInstructionCreator.createInstructions(
                      schema.getMetadata().getStoreMetadata(selection.getBaseStore()), selection);
      i++;
    }

    return instructions;
  }

  @Override
  public void addListener(ISelectionListener listener, int selectionId, boolean catchUp) {
    this.addListener(listener, selectionId, IEpoch.MASTER_BRANCH_NAME, catchUp);
  }

  @Override
  public void addListener(
          ISelectionListener listener, int selectionId, String branch, boolean catchUp) {
    this.addListener(listener, selectionId, null, branch, catchUp);
  }

  @Override
  public void addListener(ISelectionListener listener, int selectionId, ICondition condition) {
    this.addListener(listener, selectionId, condition, IEpoch.MASTER_BRANCH_NAME);
  }

  @Override
  public CompletionStage<Void> addListener(
          ISelectionListener listener, int selectionId, ICondition condition, String branch, boolean catchUp) {
    final List<ICondition> conditions;
    // A single condition becomes a list with one slot per selection, where null means no filter.
    // For example, with 3 selections and selectionId 1 the list is [null, condition, null].
    // selectionId must be in [0, selection count), or set throws.
    if (condition != null) {
      final int numSelections = this.getSelectionCount();
      conditions = new ArrayList<>(numSelections);
      // Generate a valid list of null conditions
      for (int i = 0; i < numSelections; i++) {
        conditions.add(null);
      }
      conditions.set(selectionId, condition);
    } else {
      conditions = null;
    }
    // Wraps the ISelectionListener in a SingleCompositeListener
    final IAsyncCompositeSelectionListener cListener = new SingleCompositeListener(listener, selectionId);

    // In order to remove a listener, a reference to the original listener
    // will be needed (equals test)
    // We keep a link with it in a map
    if (this.singleListeners.putIfAbsent(listener, cListener) != null)
      throw new IllegalArgumentException(
              "The listener "
                      + listener
                      + " has already been registered to this selection.");
    return this.addListener(cListener, conditions, branch, catchUp);
  }

  @Override
  public CompletionStage<Void> addListener(IAsyncCompositeSelectionListener listener, String branch) {
    return this.addListener(listener, null, branch);
  }

  @Override
  public CompletionStage<Void> addListener(IAsyncCompositeSelectionListener inputListener, List<ICondition> conditions) {
    return addListener(inputListener, conditions, IEpoch.MASTER_BRANCH_NAME);
  }

  @Override
  public CompletionStage<Void> addListener(
          final IAsyncCompositeSelectionListener inputListener,
          final List<ICondition> conditions,
          String branch,
          boolean catchUp) {
    if (inputListener == null)
      throw new NullPointerException("inputListener");

    // Holding addSelectionLock keeps the selection count, metadata and flattening instructions
    // fixed between checking the conditions, compiling them and starting any catch-up.
    this.addSelectionLock.lock();

    final CompletionStage<Void> attachFuture;
    try {
      attachFuture = doAddListenerOnCurrentSelection(inputListener, conditions, branch, catchUp);
    } finally {
      this.addSelectionLock.unlock();
    }
    return attachFuture;
  }

  @Override
  public void isReadyForListen() {
    // This is an unlocked fast path; the value is re-checked under the read lock below. The write
    // lock held by addListener keeps the list stable while catch-up listeners are told.
    if (this.inTransaction.get() == Trilean.Maybe) {
      // Notify all that there is no more transaction involved between the version read from
      // the datastore, and the first transaction publish by the manager.
      this.addListenerLock.readLock().lock();
      try {
        // Synchronized so no race condition on inTransaction value
        if (this.inTransaction.get() == Trilean.Maybe) {
          for (IAsyncCompositeSelectionListener listener : this.listeners) {
            if (listener instanceof CatchUpListenerSingleBranch) {
              ((CatchUpListenerSingleBranch) listener).notifyWasNotInTransaction();
            }
          }
        }
      } finally {
        this.addListenerLock.readLock().unlock();
      }
    }
    // From here, the listeners can know if the last transaction was published or not.
    this.inTransaction.compareAndSet(Trilean.Maybe, Trilean.False);
  }

  /**
   * Compile a condition into a {@link ICompiledCondition}
   *
   * @param selectionId the selection on which the condition applies
   * @param condition the condition to compile
   * @return the compiled condition for the input selection.
   */
  protected ICompiledCondition compileCondition(int selectionId, ICondition condition) {
    final ISelectionMetadata selectionMetadata = this.selectionsMetadata.get(selectionId);
    final IDictionaryProvider dictionaryProvider = selectionMetadata.getDictionaries();
    final List<AliasedField> selectedFields = selectionMetadata.getSelection().getFields();
    final int numFields = selectedFields.size();

    final Map<FieldPath, IDictionary<Object>> dictionaries = new HashMap<>(numFields);
    final Map<FieldPath, Integer> fieldIndexes = new HashMap<>(numFields);

    // A field's index is its position in the selection's field list. Fields without a dictionary
    // are left out of the dictionaries map.
    for (int f = 0; f < numFields; f++) {
      final FieldPath fieldPath = selectedFields.get(f).getFieldPath();
      fieldIndexes.put(fieldPath, f);
      @SuppressWarnings("unchecked") final IDictionary<Object> dic =
              (IDictionary<Object>) dictionaryProvider.getDictionary(f);
      if (dic != null) {
        // Associate the dictionary with the field
        dictionaries.put(fieldPath, dic);
      }
    }

    return ConditionCompiler.compile(
            condition, fieldIndexes, selectionMetadata.getRecordFormat(), dictionaries);
  }

  /**
   * If a filter is non null wraps the input listeners in a {@link FilteringCompositeSelectionListener}.
   *
   * @param listener input listener
   * @param conditions input conditions
   * @return An {@link IAsyncCompositeSelectionListener} listener taking the filter into account.
   */
  protected IAsyncCompositeSelectionListener wrapListenerForFiltering(
          IAsyncCompositeSelectionListener listener, List<ICondition> conditions) {
    if (conditions != null) {

      // Compile the filters for each selection.
      final int numSelections = this.getSelectionCount();
      final List<ICompiledCondition> compiledConditions = new ArrayList<>(numSelections);
      for (int i = 0; i < numSelections; i++) {
        final ICondition cond = conditions.get(i);
        // null and TRUE both compile to a null entry, which filter() passes through without
        // evaluating any record.
        if (cond == null || BaseConditions.TRUE.equals(cond))
          compiledConditions.add(null);
        else {
          // Compiles the filter
          final ICompiledCondition compiledFilter = this.compileCondition(i, cond);
          compiledConditions.add(compiledFilter);
        }
      }

      listener = new FilteringCompositeSelectionListener(listener, compiledConditions);
    }
    return listener;
  }

  protected IAsyncCompositeSelectionListener wrapListenerForFilteringShadow(
          IAsyncCompositeSelectionListener listener) {

    // Only a listener that both implements the shadow-aware interface and says it is shadow aware
    // receives shadow events unfiltered.
    if (!(listener instanceof IShadowAwareCompositeSelectionListener
            && ((IShadowAwareCompositeSelectionListener) listener).isShadowAware())) {
      // filters out shadow events if the listener is NOT shadow aware.
      listener = new ShadowFilterCompositeSelectionListener(listener, false);
    }
    return listener;
  }

  /**
   *
   * @param inputListener the listener as first given by a user (suppose it is not wrapped)
   * @param conditions the conditions for each selection, or null
   * @param branch the branch to listen to, or null for all branches
   * @param catchUp whether the listener should be brought up to date first
   * @return a future completed once the listener is attached
   *
   * @see #sameListener(IAsyncCompositeSelectionListener, IAsyncCompositeSelectionListener)
   */
  protected CompletionStage<Void> doAddListenerOnCurrentSelection(
          final IAsyncCompositeSelectionListener inputListener,
          final List<ICondition> conditions,
          String branch,
          boolean catchUp) {
    final CompletableFuture<Void> attachFuture = new CompletableFuture<>();
    final int numSelections = getSelectionCount();
    final Map<Integer, ICondition> mappedConditions;
    if (conditions != null) {
      // The list must have exactly one entry per selection, including null entries. It is then
      // turned into a map keyed by selection id.
      if (conditions.size() != numSelections) {
        throw new IllegalArgumentException(
                "The number of conditions does not match the number of selections: expected "
                        + numSelections
                        + " but was "
                        + conditions.size());
      }
      mappedConditions = QfsLists.toMap(conditions);
    } else {
      mappedConditions = null;
    }

    // Wraps the listeners to listen only one branch or to take in parameters the catch up and the filter.
    IAsyncCompositeSelectionListener listener =
            wrapListenerForFiltering(inputListener, conditions);

    if (null != branch) {
      listener = new SingleBranchCompositeSelectionListener(listener, branch);
    }

    listener = wrapListenerForFilteringShadow(listener);

    // a successful catch-up process will finish with a null exception
    final Consumer<Exception> onAttachEnd =
            error -> {
              if (error == null) {
                attachFuture.complete(null);
              } else {
                attachFuture.completeExceptionally(error);
              }
            };

    if (catchUp) {
      // Lock the transactionLock in order to get the last version but also control the notification order
      final boolean catchUpMultiBranch;
      // transactionLock is held across marking the head and registering the listener.
      // transactionCommitted and transactionRolledBack take the same lock, so a listener sees a
      // transaction either fully through catch-up or fully through notifications.
      this.transactionLock.lock();
      try {
        catchUpMultiBranch = doAddListenerConsiderCatchingUp(inputListener, listener, mappedConditions, branch, attachFuture, onAttachEnd);
      } finally {
        this.transactionLock.unlock();
      }
      // At this point the listener is already registered and transactionLock has been released.
      // The maintenance operation takes that lock again, so calling it while holding the lock from
      // a transaction thread would block.
      if (catchUpMultiBranch) {
        // In case of the call is made in a transaction, it must be at the end to prevent deadlock on
        // {@link #transactionLock}
        catchUpMultiBranch(listener, mappedConditions, onAttachEnd);
      }
    } else {
      // Just add the listener at the end of the listeners
      this.transactionLock.lock();
      this.addListenerLock.writeLock().lock();
      try {
        this.listeners.add(listener);
      } finally {
        this.addListenerLock.writeLock().unlock();
        this.transactionLock.unlock();
      }
      attachFuture.complete(null);
    }
    return attachFuture;
  }

  /**
   * Registers the listener, catching up from the head version when needed.
   *
   * @param inputListener the listener as first given by a user
   * @param listener the listener already wrapped in single branch, or not if not needed
   * @param mappedConditions the conditions by selection id, or null
   * @param branch the branch the catch up will listen to.
   * @param attachFuture completed right away when there is nothing to catch up
   * @param onAttachEnd called when the catch up ends
   *
   * @return true if in case of a multi branch catch up, to prevent deadlock
   */
  protected boolean doAddListenerConsiderCatchingUp(
          final IAsyncCompositeSelectionListener inputListener,
          IAsyncCompositeSelectionListener listener,
          final Map<Integer, ICondition> mappedConditions,
          String branch,
          CompletableFuture<Void> attachFuture,
          Consumer<Exception> onAttachEnd) {
    boolean unmark = true;
    boolean catchUpMultiBranch = false;
    final long headEpochId;
    // To ensure we catch up the last version, mark the head version to prevent its clean
    try {
      // The head is marked so it cannot be cleaned while the listener is brought up to date from
      // it. An unknown branch is rethrown with a message naming the failed operation, and nothing
      // has been marked in that case.
      headEpochId = this.schema.getVersionHistory().markHead(branch).getId();
    } catch (UnknownBranchException e) {
      throw new UnknownBranchException("Cannot add a listener on a branch that does not exist", e);
    }
    try {
      // Nothing to catch up only when the head is empty and a publication has been seen since the
      // last start. With Maybe or True, an empty head still goes through the catch-up path, so a
      // transaction racing with this call is not missed.
      if (headEpochId <= 0 && (this.inTransaction.get() == Trilean.False)) {
        // In case of an empty head we have nothing to do and
        // we are sure no transaction was initiated in the meantime.
        attachFuture.complete(null);
      } else if (branch == null) {
        // catching up on multiple branches is more intensive as it requires to know the branches that are going to
        // exist
        catchUpMultiBranch = true;
      } else {
        listener = startCatchUpSingleBranch(headEpochId, inputListener,
            listener, mappedConditions, branch, onAttachEnd);
        // Ownership of the mark on the head epoch stays with the single-branch catch-up that reads
        // that version, so the finally block must not release it here. On every other path,
        // including a throw from startCatchUpSingleBranch, the mark is released below.
        unmark = false;
      }
      // The caller still holds transactionLock here, so no commit or rollback can be delivered
      // between reading the head and this registration. The listener also joins the list before
      // any multi-branch catch-up runs.
      this.addListenerLock.writeLock().lock();
      try {
        this.listeners.add(listener);
      } finally {
        this.addListenerLock.writeLock().unlock();
      }
    } finally {
      if (unmark) {
        this.schema
                .getVersionHistory()
                .unmarkEpoch(headEpochId);
      }
    }
    return catchUpMultiBranch;
  }

  protected IAsyncCompositeSelectionListener startCatchUpSingleBranch(
      long headEpochId, final IAsyncCompositeSelectionListener inputListener,
      IAsyncCompositeSelectionListener listener,
      final Map<Integer, ICondition> mappedConditions, String branch,
      Consumer<Exception> onAttachEnd) {
    final ICatchUpListenerSingleBranch updateListener;
    updateListener = wrapInCatchUpListenerSingleBranch(listener, branch, onAttachEnd);
    listener = updateListener;
    LOGGER.fine(
        () -> "Created " + updateListener.getClass().getSimpleName() + " for listener " + inputListener + ".");

    final IInternalDatastoreSchemaVersion headVersion =
        (IInternalDatastoreSchemaVersion) this.schema.getVersionHistory().getVersion(branch, headEpochId);

    // Fetch data
    if (headEpochId > 0) {
      fastForwardToListener(updateListener, headVersion, mappedConditions);
    } else {
      // In case of an empty head we can notify the listener to not expect any fast
      // forward notification.
      updateListener.setNoFastForwardProcess(headVersion.getEpoch());
    }
    return listener;
  }

  protected void catchUpMultiBranch(
          IAsyncCompositeSelectionListener listener,
          final Map<Integer, ICondition> conditions,
          Consumer<Exception> onAttachEnd) {
    LOGGER.fine(() -> "Preparing a fast-forward on maintenance (likely for a multi fast-forward)");
    CatchUpListenerMultiBranch catchUpListener = new CatchUpListenerMultiBranch(listener,
        this.schema,
        QfsArrays.toMap(this.flatteningInstructions),
        this.selectionsMetadata,
        onAttachEnd,
        this.transactionManager,
        conditions,
        this.transactionPublishingScheduler);
    CountedCompleter<?> catchUpProcess = catchUpListener.getCatchUpProcess();
    try {
      // performMaintenanceOperation throws IllegalStateException when this thread already runs a
      // transaction. That exception is rethrown with guidance. The catch-up itself runs
      // synchronously, under transactionLock, inside the maintenance operation.
      this.transactionManager.performMaintenanceOperation(() -> {
        // Prevent transaction in parallel of all catch up
        this.transactionLock.lock();
        try {
          catchUpProcess.invoke();
        } finally {
          this.transactionLock.unlock();
        }
      });
    } catch (IllegalStateException e) {
      throw new IllegalStateException("This thread has already started a transaction, it cannot add a listener listening on several branches."
              + " Try adding the listener in a maintenance operation.",
              e);
    }
  }

  /**
   * Wraps the input {@link IAsyncCompositeSelectionListener} in a {@link ICatchUpListenerSingleBranch}.
   *
   * @param listener the listener to wrap.
   * @param branch the branch to catch up
   * @param onAttachEnd called when the catch up ends
   * @return the coupled listener.
   */
  protected ICatchUpListenerSingleBranch wrapInCatchUpListenerSingleBranch(IAsyncCompositeSelectionListener listener,
          String branch,
          Consumer<Exception> onAttachEnd) {
    return new CatchUpListenerSingleBranch(
            listener,
            this.schema,
            branch,
            QfsArrays.toMap(this.flatteningInstructions),
            this.selectionsMetadata,
            this.inTransaction.get() != Trilean.False,
            onAttachEnd,
            this.transactionManager,
            SystemTimeSupplier.INSTANCE);
  }

  /**
   * Launch and start the fastForward process from a head version to bring the listener up to
   * date.
   *
   * @param updateListener The listener to fast-forward.
   * @param headVersion The head version from which we will fast-forward to.
   * @param conditions The conditions for each selection.
   */
  protected void fastForwardToListener(
          final ICatchUpListenerSingleBranch updateListener,
          final IInternalDatastoreSchemaVersion headVersion,
          final Map<Integer, ICondition> conditions) {
    // The fastForward listener will be the one being used by the fast-forward
    // process rather than the listener itself.
    final IAsyncCompositeSelectionListener fastForwardQueryListener =
            updateListener.getFastForwardQueryListener(headVersion.getEpoch());

    LOGGER.fine(
            () -> "Fast-forward to epoch [" + headVersion.getEpochId() + "]" + " for listener ["
                    + updateListener + "] starts.");

    final FastForward fastForward =
            new FastForward(
                    conditions,
                    QfsArrays.toMap(this.flatteningInstructions),
                    this.selectionsMetadata,
                    headVersion,
                    fastForwardQueryListener,
                    this.transactionPublishingScheduler,
                    null);

    // The process is attached before it is started, so the listener knows it before any
    // fast-forward result can arrive.
    updateListener.setFastForwardProcess(fastForward);

    // fork() is used only inside a fork-join pool. Outside one, the task goes explicitly to the
    // QFS common pool, because fork() there would target the JDK common pool.
    if (ForkJoinTask.inForkJoinPool()) {
      fastForward.fork();
    } else {
      // Execute the fastForward process
      QFSPools.commonPool().submit(fastForward);
    }
  }

  /**
   * Returns true if the potentialWrapper wraps the given standard listener.
   *
   * @param potentialWrapper the listener that may wrap the other one
   * @param standard the listener to look for
   * @return true if the potentialWrapper wraps the given standard listener
   */
  protected boolean sameListener(IAsyncCompositeSelectionListener potentialWrapper, IAsyncCompositeSelectionListener standard) {
    // The match is made on the root delegate, so the listener the user registered finds its
    // registration whatever filtering, branch or shadow wrappers were added around it.
    return standard.equals(getRootDelegate(potentialWrapper));
  }

  /**
   * @param listener the possibly wrapping listener
   * @return the non-wrapping listener that can be aimed at.
   *
   * @see #sameListener(IAsyncCompositeSelectionListener, IAsyncCompositeSelectionListener)
   */
  public static IAsyncCompositeSelectionListener getRootDelegate(IAsyncCompositeSelectionListener listener) {
    if (listener instanceof IDelegateCompositeSelectionListener) {
      // Unwrapping stops at a SingleCompositeListener
      if (listener instanceof SingleCompositeListener) {
        return listener;
      }
      else {
        return getRootDelegate(((IDelegateCompositeSelectionListener) listener).getDelegate());
      }
    }
    return listener;
  }

  @Override
  public void removeListener(final IAsyncCompositeSelectionListener listener) {
    if (listener == null) {
      throw new NullPointerException("Cannot remove a null listener");
    }
    this.addListenerLock.readLock().lock();
    try {
      // Add the listener to a list, it will actually be deleted only during
      // the next transaction.
      synchronized (this.toRemoveOnNextTransaction) {
        this.toRemoveOnNextTransaction.add(listener);
      }
    } finally {
      this.addListenerLock.readLock().unlock();
    }
  }

  @Override
  public void removeListener(final ISelectionListener listener) throws NullPointerException {
    if (listener == null) {
      throw new NullPointerException("Cannot remove a null listener.");
    }
    // Lookup the listener in the map to treat exceptions before calling
    // "removeListener"
    final IAsyncCompositeSelectionListener cListener =
            this.singleListeners.remove(listener);

    if (cListener == null) {
      throw new IllegalArgumentException(
              "The listener "
                      + listener
                      + " has never been registered to this selection.");
    }

    this.removeListener(cListener);
  }

  public List<IAsyncCompositeSelectionListener> getListeners() {
    return Collections.unmodifiableList(this.listeners);
  }

  @Override
  public void transactionStarted(final IEpoch epoch, final ITransactionInformation info) {
    // Do NOT remove listeners as we might be currently sending notifications
    // Make sure to sync on the proper locks

    // First, remove previous listeners scheduled to be removed (keep this order)
    this.transactionLock.lock();
    try {
      this.addListenerLock.writeLock().lock();
      try {
        // Each scheduled removal takes out at most one matching registration (note the break). It
        // is dropped from the pending list whether or not it matched. This runs under both locks,
        // so no commit or registration is in progress.
        final Iterator<IAsyncCompositeSelectionListener> toRemoveIt =
                this.toRemoveOnNextTransaction.iterator();
        while (toRemoveIt.hasNext()) {
          final IAsyncCompositeSelectionListener toRemove = toRemoveIt.next();
          final Iterator<IAsyncCompositeSelectionListener> existingIt = this.listeners.iterator();
          while (existingIt.hasNext()) {
            final IAsyncCompositeSelectionListener existing = existingIt.next();
            if (sameListener(existing, toRemove)) {
              existingIt.remove();
              break;
            }
          }
          toRemoveIt.remove();
        }
      } finally {
        this.addListenerLock.writeLock().unlock();
      }
    } finally {
      this.transactionLock.unlock();
    }

    // Make sure no new listener is added before doing the publication
    this.addListenerLock.readLock().lock();
    try {
      // Catch-up listeners added while the state was Maybe learn that the previous transaction had
      // been published before this one starts. The state must be switched to True only after they
      // are told.
      if (this.inTransaction.get() == Trilean.Maybe) {
        for (IAsyncCompositeSelectionListener listener : this.listeners) {
          if (listener instanceof CatchUpListenerSingleBranch) {
            ((CatchUpListenerSingleBranch) listener).notifyWasNotInTransaction();
          }
        }
      }
      this.inTransaction.set(Trilean.True);

      for (final IAsyncCompositeSelectionListener listener : this.listeners) {
        try {
          listener.transactionStarted(epoch, info);
        } catch (final Exception ex) {
          onListenerException(listener, ex);
        }
      }
    } finally {
      this.addListenerLock.readLock().unlock();
    }
  }

  @Override
  public void transactionCommitted(final IEpoch epoch) {
    this.transactionLock.lock();
    try {
      for (final IAsyncCompositeSelectionListener listener : getCurrentListeners()) {
        try {
          listener.transactionCommitted(epoch);
        } catch (final Exception ex) {
          onListenerException(listener, ex);
        }
      }
      LOGGER.fine(() -> "Commit epoch " + epoch);
      // False is set only after every listener has seen the commit, still under transactionLock.
      // That lets a listener added later skip catching up on an empty head.
      this.inTransaction.set(Trilean.False);
    } finally {
      this.transactionLock.unlock();
    }
  }

  @Override
  public void transactionRolledBack() {
    this.transactionLock.lock();
    try {
      for (final IAsyncCompositeSelectionListener listener : getCurrentListeners()) {
        try {
          listener.transactionRolledBack();
        } catch (final Exception ex) {
          onListenerException(listener, ex);
        }
      }

      this.inTransaction.set(Trilean.False);
    } finally {
      this.transactionLock.unlock();
    }
  }

  @Override
  public void recordsAddedAsync(
          int selectionId,
          int partitionId,
          IRecordBlock<? extends IRecordReader> records,
          CountedCompleter<?> parent) {
    // Events of a disabled selection are dropped here, before any listener sees them.
    if (!isEnabled(selectionId)) {
      return;
    }
    for (IAsyncCompositeSelectionListener listener : getCurrentListeners()) {
      final CompleterErrorInterceptor<?> interceptor =
              new CompleterErrorInterceptor<>(parent, this,
                      this.listenersExceptionsHandler);
      // The extra pending count is balanced by tryComplete in the finally block, whether or not
      // the listener throws. A synchronous throw is routed through this listener's own
      // interceptor, so parent is not completed early and other listeners still run.
      parent.addToPendingCount(1);
      try {
        listener.recordsAddedAsync(selectionId, partitionId, records, interceptor);
      } catch (final Exception ex) {
        interceptor.cancel(ex);
      } finally {
        interceptor.tryComplete();
      }
    }
  }

  @Override
  public void recordsDeletedAsync(
          int selectionId,
          int partitionId,
          IRecordBlock<? extends IRecordReader> records,
          CountedCompleter<?> parent) {
    // Events of a disabled selection are dropped here, before any listener sees them.
    if (!isEnabled(selectionId)) {
      return;
    }
    for (final IAsyncCompositeSelectionListener listener : getCurrentListeners()) {
      final CompleterErrorInterceptor<?> interceptor =
              new CompleterErrorInterceptor<>(parent, this,
                      this.listenersExceptionsHandler);
      // Same pending-count balance as for added records: one increment per listener, released in
      // finally.
      parent.addToPendingCount(1);
      try {
        listener.recordsDeletedAsync(selectionId, partitionId, records, interceptor);
      } catch (final Exception ex) {
        interceptor.cancel(ex);
      } finally {
        interceptor.tryComplete();
      }
    }
  }

  @Override
  public void recordsUpdatedAsync(
          int selectionId,
          int partitionId,
          IRecordBlock<? extends IRecordReader> oldValues,
          IRecordBlock<? extends IRecordReader> newValues,
          CountedCompleter<?> parent) {
    // Events of a disabled selection are dropped here, before any listener sees them.
    if (!isEnabled(selectionId)) {
      return;
    }
    for (final IAsyncCompositeSelectionListener listener : getCurrentListeners()) {
      final CompleterErrorInterceptor<?> interceptor =
              new CompleterErrorInterceptor<>(parent, this,
                      this.listenersExceptionsHandler);
      // Same pending-count balance as for added records: one increment per listener, released in
      // finally.
      parent.addToPendingCount(1);
      try {
        listener.recordsUpdatedAsync(selectionId, partitionId, oldValues, newValues, interceptor);
      } catch (final Exception ex) {
        interceptor.cancel(ex);
      } finally {
        interceptor.tryComplete();
      }
    }
  }

  protected List<IAsyncCompositeSelectionListener> getCurrentListeners() {
    this.addListenerLock.readLock().lock();
    try {
      // This returns a copy taken under the read lock. Notifications then run without holding the
      // lock, and a listener added meanwhile does not disturb the iteration.
      return new ArrayList<>(this.listeners);
    } finally {
      this.addListenerLock.readLock().unlock();
    }
  }

  @Override
  public void partitionDroppedAsync(
          final int selectionId,
          final int partitionId,
          final List<int[]> valuesByField,
          final IRecordBlock<? extends IRecordReader> records,
          final CountedCompleter<?> parent) {
    // Events of a disabled selection are dropped here, before any listener sees them.
    if (!isEnabled(selectionId)) {
      return;
    }
    for (final IAsyncCompositeSelectionListener listener : getCurrentListeners()) {
      final CompleterErrorInterceptor<?> interceptor =
              new CompleterErrorInterceptor<>(parent, this,
                      this.listenersExceptionsHandler);
      // Same pending-count balance as for added records: one increment per listener, released in
      // finally.
      parent.addToPendingCount(1);
      try {
        listener.partitionDroppedAsync(selectionId, partitionId, valuesByField, records, interceptor);
      } catch (final Exception ex) {
        interceptor.cancel(ex);
      } finally {
        interceptor.tryComplete();
      }
    }
  }

  @Override
  public Exception onSelfFailure(final Throwable err) {
    // With no errors the result is null, with one error it is that error, and with several they
    // are all attached as suppressed to a single exception.
    final List<Exception> listenerErrors = new ArrayList<>();
    for (IAsyncCompositeSelectionListener listener : getCurrentListeners()) {
      Exception e = listener.onSelfFailure(err);
      if (e != null) {
        listenerErrors.add(e);
      }
    }
    if (listenerErrors.isEmpty())
      return null;
    if (listenerErrors.size() == 1)
      return listenerErrors.get(0);
    else {
      RuntimeException err2 = new RuntimeException("Multiple listener failures");
      listenerErrors.forEach(err2::addSuppressed);
      return err2;
    }

  }

  @Override
  public void publishTransactionContent(
          final ITransactionContent content, final CountedCompleter<?> synch) {
    LOGGER.fine(() -> MessageUtil.formMessage("[{0}]: fetching transaction content {1}", this, content));

    final CountedCompleter<Void> fetchingExecutor =
            this.transactionPublishingScheduler.createTransactionPublisher(
                    synch, content, Collections.singletonList(this));
    // The publisher is counted against synch before it starts, so synch cannot complete before the
    // publisher does.
    synch.addToPendingCount(1);
    // fork() is used only inside a fork-join pool. Outside one, the task goes explicitly to the
    // QFS common pool, because fork() there would target the JDK common pool.
    if (ForkJoinTask.inForkJoinPool()) {
      fetchingExecutor.fork();
    } else {
      QFSPools.commonPool().submit(fetchingExecutor);
    }
  }

  @Override
  public void stop() {
    // Unregister from datastore schema
    this.schema.unregister(this);
    // Stops any catch-up
    /*
     * The listeners themselves are NOT removed.
     */
    for (IAsyncCompositeSelectionListener listener : this.listeners) {
      if (listener instanceof CatchUpListenerSingleBranch
          && ((CatchUpListenerSingleBranch) listener).interrupt()) {
        LOGGER.fine(() -> listener + " interrupted because " + this + " was stopped.");
      }
    }
  }

  @Override
  public int addSelection(ISelection selection) {
    this.addSelectionLock.lock();
    try {
      // Update underlying composite selection
      final List<ISelection> newSelections =
              new ArrayList<>(this.compositeSelection.getSelections());
      newSelections.add(selection);
      // compositeSelection is replaced before the instructions are rebuilt, because
      // createFlatteningInstructions reads this field.
      this.compositeSelection = new CompositeSelection(newSelections);

      // Recreate flattening instructions
      this.flatteningInstructions = createFlatteningInstructions(this.schema);

      // Update selectionsMetadata for the new selection
      final int newSelectionId = getSelectionCount();
      this.selectionsMetadata.add(new SelectionMetadata(selection, this.schema));

      // Notify the change listener
      this.changeListener.onSelectionChanged();

      // Recreate the transactionPublishingScheduler
      this.transactionPublishingScheduler =
              this.transactionPublishingScheduler.spawnForNewSchemaSelection(this.compositeSelection);

      // Notify existing listeners of new selection
      final List<IAsyncCompositeSelectionListener> listenersToNotify = new ArrayList<>();
      for (final IAsyncCompositeSelectionListener listener : getCurrentListeners()) {
        // Only listeners that listen to every selection get the new one. A listener with an
        // explicit id list never asked for this id.
        if (listener.getSelectionsIdsListenedToOrNull() == null) { // listens to all selections
          listenersToNotify.add(listener);
        }
      }

      final int[] newSelectionFlatteningInstructions = this.flatteningInstructions[newSelectionId];
      notifyListenersOfNewSelection(
              newSelectionId, newSelectionFlatteningInstructions, listenersToNotify);
      return newSelectionId;
    } finally {
      this.addSelectionLock.unlock();
    }
  }

  protected void notifyListenersOfNewSelection(
          int newSelectionId, int[] flatteningInstructions, List<IAsyncCompositeSelectionListener> listeners) {
    final String branch = IEpoch.MASTER_BRANCH_NAME;
    final IVersionHistory<? extends IInternalDatastoreSchemaVersion> versionHistory =
            this.schema.getVersionHistory();
    // Create root completer
    final CancellableCountedCompleter<Void> root = new CompletionSync();

    final Map<Integer, int[]> flatteningInstructionsBySelId = new HashMap<>();
    final Map<Integer, ICondition> conditions = new HashMap<>();
    flatteningInstructionsBySelId.put(newSelectionId, flatteningInstructions);
    conditions.put(newSelectionId, BaseConditions.TRUE);

    // There is one fast-forward per listener, each counted on root and run on the calling thread.
    // It replays the master head of this selection only, unfiltered (TRUE).
    listeners.forEach(
            listener -> {
              root.addToPendingCount(1);
              final FastForward fastForward =
                      new FastForward(
                              conditions,
                              flatteningInstructionsBySelId,
                              this.selectionsMetadata,
                              versionHistory.getHead(branch),
                              listener,
                              this.transactionPublishingScheduler,
                              root);
              fastForward.compute();
            });

    // Wait for the fastForwards to complete
    root.invoke();
  }

  @Override
  public void disableSelection(int id) {
    this.disabledSelectionsLock.writeLock().lock();
    try {
      this.disabledSelections.set(id);
    } finally {
      this.disabledSelectionsLock.writeLock().unlock();
    }
    // Every listener is told about the disable. Those whose explicit selections are now all
    // disabled are scheduled for removal at the next transaction start. Listeners with a null id
    // list are kept.
    for (IAsyncCompositeSelectionListener listener : getCurrentListeners()) {
      listener.disabled(id);

      // Unsubscribe the listener in case the only selections it was listening to were disabled.
      boolean listensToEnabledSelection = false;
      int[] selectionsIdsListenedToOrNull = listener.getSelectionsIdsListenedToOrNull();
      if (selectionsIdsListenedToOrNull == null) {
        // all selections are listened to
        continue;
      }

      for (int listenedToSelectionId : selectionsIdsListenedToOrNull) {
        if (!this.disabledSelections.get(listenedToSelectionId)) {
          listensToEnabledSelection = true;
          break;
        }
      }
      if (!listensToEnabledSelection) {
        removeListener(listener);
      }
    }
    changeListener.onSelectionChanged();
  }

  @Override
  public void reenableSelection(int id) {
    this.disabledSelectionsLock.writeLock().lock();
    try {
      this.disabledSelections.clear(id);
    } finally {
      this.disabledSelectionsLock.writeLock().unlock();
    }
    changeListener.onSelectionChanged();

    // Only listeners interested in this id receive the selection's current master head again,
    // after it has been marked enabled.
    int[] newSelectionFlatteningInstructions = this.flatteningInstructions[id];
    List<IAsyncCompositeSelectionListener> listenersToNotify =
            getCurrentListeners().stream()
                    .filter(listener -> isListenerInterestedBySelection(listener, id))
                    .collect(Collectors.toList());

    notifyListenersOfNewSelection(id, newSelectionFlatteningInstructions, listenersToNotify);
  }

  protected boolean isListenerInterestedBySelection(
          IAsyncCompositeSelectionListener listener, int selectionId) {
    return listener.getSelectionsIdsListenedToOrNull() == null
            || QfsArrays.contains(listener.getSelectionsIdsListenedToOrNull(), selectionId);
  }

  @Override
  public boolean isEnabled(int selectionId) {
    this.disabledSelectionsLock.readLock().lock();
    try {
      return !this.disabledSelections.get(selectionId);
    } finally {
      this.disabledSelectionsLock.readLock().unlock();
    }
  }

  @Override
  public int[] getSelectionsIdsListenedToOrNull() {
    // returned null because this listener listens to all selections of this composite selection.
    return null;
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    b.append(this.getClass().getName());
    b.append(" [compositeSelection=");
    b.append(this.compositeSelection);
    b.append(", selectionsMetadata=");
    b.append(this.selectionsMetadata);
    b.append("]");
    return b.toString();
  }

  /**
   * Filter an input records with the provided condition.
   *
   * @param records Records to filter
   * @param partitionId partition id of the records
   * @param condition the filtering condition
   * @return The conditioned records or null if none of the input records fulfill the given
   * condition
   */
  protected static IRecordBlock<? extends IRecordReader> filter(
          IRecordBlock<? extends IRecordReader> records, int partitionId, ICompiledCondition condition) {
    // If there are no filters return all records
    if (null == condition)
      return records;
    // One condition instance is created per call, for the partition of this block.
    final ICompiledConditionInstance condInstance =
            condition.createInstance(partitionId, ICompiledQuery.WITHOUT_PARAMETER);
    final TIntArrayList validPositions = new TIntArrayList();
    int position = 0;
    for (final IRecordReader record : records) {
      // Evaluate each row
      if (condInstance.evaluate(record)) {
        validPositions.add(position);
      }
      position++;
    }

    // If no records are accepted, return null instead of an empty record block
    if (validPositions.isEmpty())
      return null;

    // Otherwise wrap the input records in a FilteredRecordBlock
    return FilteredRecordBlock.create(records, validPositions);
  }

  /**
   * On an update, separate the records according to the filter
   *
   * @param oldRecords the values before the update
   * @param newRecords the values after the update
   * @param partitionId partition id of the records
   * @param condition the filtering condition, or null
   * @return the records split into added, removed and updated ones
   */
  protected static FilteredUpdate filterUpdates(
          IRecordBlock<? extends IRecordReader> oldRecords,
          IRecordBlock<? extends IRecordReader> newRecords,
          int partitionId,
          ICompiledCondition condition) {
    // If there are no filters return all records
    if (null == condition)
      return new FilteredUpdate(null, null, oldRecords, newRecords);

    final ICompiledConditionInstance condInstance =
            condition.createInstance(partitionId, ICompiledQuery.WITHOUT_PARAMETER);
    final TIntArrayList addedPositions = new TIntArrayList();
    final TIntArrayList removedPositions = new TIntArrayList();
    final TIntArrayList updatedPositions = new TIntArrayList();
    final Iterator<? extends IRecordReader> oldRecordsIterator = oldRecords.iterator();
    final Iterator<? extends IRecordReader> newRecordsIterator = newRecords.iterator();

    // The old and new blocks are matched by position and must hold the same number of records. A
    // record that passes only in the old block is removed, one that passes only in the new block
    // is added, and one that passes in both is updated.
    for (int position = 0; position < oldRecords.size(); position++) {
      final IRecordReader oldRecord = oldRecordsIterator.next();
      final boolean oldRecordAccepted = condInstance.evaluate(oldRecord);
      final IRecordReader newRecord = newRecordsIterator.next();
      final boolean newRecordAccepted = condInstance.evaluate(newRecord);

      if (oldRecordAccepted) {
        if (newRecordAccepted) {
          // The record was present in the view, and still is.
          updatedPositions.add(position);
        } else {
          // The record was present in the view, but is not anymore.
          removedPositions.add(position);
        }
      } else if (newRecordAccepted) {
        // The record was not present in the view, but should be.
        addedPositions.add(position);
      }
    }

    // Each empty category is null rather than an empty block. The updated old and new blocks share
    // the same positions.
    return new FilteredUpdate(
            addedPositions.isEmpty() ? null : FilteredRecordBlock.create(newRecords, addedPositions),
            removedPositions.isEmpty() ? null : FilteredRecordBlock.create(oldRecords, removedPositions),
            updatedPositions.isEmpty() ? null : FilteredRecordBlock.create(oldRecords, updatedPositions),
            updatedPositions.isEmpty() ? null : FilteredRecordBlock.create(newRecords, updatedPositions));
  }

  /**
   * Structure used to separate the updates into multiple block depending on whether they pass the
   * filters.
   */
  protected static class FilteredUpdate {

    IRecordBlock<? extends IRecordReader> recordsAdded;

    IRecordBlock<? extends IRecordReader> recordsRemoved;

    IRecordBlock<? extends IRecordReader> recordsUpdatedOldValues;

    IRecordBlock<? extends IRecordReader> recordsUpdatedNewValues;

    public FilteredUpdate(
            IRecordBlock<? extends IRecordReader> recordsAdded,
            IRecordBlock<? extends IRecordReader> recordsRemoved,
            IRecordBlock<? extends IRecordReader> recordsUpdatedOldValues,
            IRecordBlock<? extends IRecordReader> recordsUpdatedNewValues) {
      super();
      this.recordsAdded = recordsAdded;
      this.recordsRemoved = recordsRemoved;
      this.recordsUpdatedOldValues = recordsUpdatedOldValues;
      this.recordsUpdatedNewValues = recordsUpdatedNewValues;
    }
  }

  /**
   * Allow the exception handler to cancel the processing of the exception if it returns an
   * exception.
   *
   * @param listener listener sending the exception.
   * @param ex raised exception
   */
  protected void onListenerException(IAsyncCompositeSelectionListener listener, Exception ex) {
    // The listener gets the first say. A non-null result is thrown, with checked exceptions
    // wrapped, and it escapes the caller's loop, so the listeners after this one are not notified.
    // Only a null result lets the shared handler deal with the exception.
    final Exception le = listener.onSelfFailure(ex);
    if (le != null)
      if (le instanceof RuntimeException)
        throw (RuntimeException) le;
      else
        throw new IxdaRoRuntimeException("Internal error in listener", le);
    this.listenersExceptionsHandler.handle(listener, ex);
  }
}
