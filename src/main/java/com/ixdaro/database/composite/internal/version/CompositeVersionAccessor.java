/*
 * Keeps a map of composite versions, each pairing one local and one external underlying version
 * under its own epoch, and keeps that map in step with both underlying accessors. Construction
 * merges the heads of both accessors into one composite per branch, falling back to a database's
 * master version when that database lacks the branch; structural commits rebuild the map the same
 * way. Local transaction commits add one composite per new local version, while publishing an
 * external version adds a new composite for every branch whose external side is on that version's
 * branch. Lookups scan the map in descending epoch order, so the first match on a branch is its
 * head.
 */
package com.ixdaro.database.composite.internal.version;

import static com.selsaren.multiversion.IEpoch.MASTER_BRANCH_NAME;
import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toUnmodifiableList;
import static java.util.stream.Collectors.toUnmodifiableMap;
import static java.util.stream.Collectors.toUnmodifiableSet;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.commons.internal.transaction.TransactionInformation;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.UnknownEpochException;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.transaction.ITransactionListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * A {@link CompositeVersionAccessor} manages the {@link CompositeDatabaseVersion}s built from a
 * local and an external underlying version accessor.
 *
 */
public class CompositeVersionAccessor implements IVersionAccessor, ITransactionListener {

  /**
   * Issues composite epochs at construction and for each local or external version added later;
   * structural commits take their epochs from the epoch mapper instead.
   */
  private final IEpochCreator epochCreator;
  private final IBranchPermissionsManager branchPermissionsManager;

  private final IVersionAccessor externalVersionAccessor;
  /**
   * These two ids route new underlying versions in publishNewUnderlyingVersion and select a side
   * through CompositeDatabaseVersion.getUnderlyingVersion.
   */
  private final DatabaseId externalDatabaseId;
  private final IVersionAccessor localVersionAccessor;
  private final DatabaseId localDatabaseId;

  /**
   * Id handed to every composite version built here.
   */
  private final DatabaseId databaseId;

  /**
   * Ordered by the reversed comparator set in buildVersionTree, so iteration starts at the
   * greatest epoch; the whole map is replaced on structural commits, while new versions are put
   * into the current map in place.
   */
  private SortedMap<IEpoch, CompositeDatabaseVersion> versions;

  /**
   * Creates a new {@link CompositeVersionAccessor} from the given underlying version accessors
   *
   * @param creationContext        used in order to create new local epoch
   * @param externalVersionAccessor
   * @param localVersionAccessor
   */
  public CompositeVersionAccessor(
      CreationContext creationContext,
      IVersionAccessor externalVersionAccessor,
      DatabaseId externalDatabaseId,
      IVersionAccessor localVersionAccessor,
      DatabaseId localDatabaseId,
      DatabaseId databaseId
  ) {
    super();
    this.epochCreator = creationContext.getEpochCreator();
    this.branchPermissionsManager = creationContext.getBranchPermissionsManager();
    this.externalVersionAccessor = externalVersionAccessor;
    this.externalDatabaseId = externalDatabaseId;
    this.localVersionAccessor = localVersionAccessor;
    this.localDatabaseId = localDatabaseId;
    this.databaseId = databaseId;
    // Runs last because it reads both accessors and the epoch creator assigned above.
    initVersioning();
  }

  // Rebuild a consistent versioning state. Additionally, the epoch ids may be different between
  // underlying datastores and new branches may have been created with the same id,
  // so it could be needed to create new local epochs.
  private void initVersioning() {
    // Sort versions by increasing epoch order in order to merge them
    final List<? extends IInternalDatabaseVersion> underlyingHeads = Stream.concat(
            this.localVersionAccessor.snapshotHeads().values().stream(),
            this.externalVersionAccessor.snapshotHeads().values().stream()
        )
        .sorted(Comparator.comparing(IVersion::getEpoch))
        .collect(toUnmodifiableList());

    // The check runs before buildVersionTree, so a rejected layout creates no composite epochs.
    checkDuplicatedBranch(underlyingHeads);

    // Each composite gets a fresh non-shadow epoch on its branch, so composite epoch ids need not
    // match either underlying id.
    this.versions = buildVersionTree(
        branch -> this.epochCreator.createNewEpoch(branch, false),
        underlyingHeads
    );
  }

  /**
   * Example: local heads master and "a" plus external heads master and "a" give counts master=2
   * and a=2; only "a" is reported, since master is expected in both databases.
   */
  private void checkDuplicatedBranch(List<? extends IInternalDatabaseVersion> underlyingHeads) {
    Map<String, Long> branchVersionCount = underlyingHeads.stream()
        .collect(groupingBy(version -> version.getEpoch().getBranch(), counting()));

    Set<String> duplicated = branchVersionCount.entrySet().stream()
        .filter(e -> !MASTER_BRANCH_NAME.equals(e.getKey()) && e.getValue() > 1)
        .map(Entry::getKey)
        .collect(toUnmodifiableSet());

    if (!duplicated.isEmpty()) {
      throw new IxdaRoRuntimeException(
          "Underlying databases may not contains the same branch : " + duplicated
      );
    }

  }

  /**
   * Only the epoch id is used for the lookup; the branch of the underlying epoch plays no part.
   */
  private IInternalDatabaseVersion resolveUnderlyingVersion(IEpoch underlyingEpoch,
      IVersionAccessor versionAccessor) {
    return versionAccessor.getVersion(underlyingEpoch.getId());
  }

  @Override
  public Set<String> getBranches() {
    // Shadow versions count here, unlike in snapshotHeads and findHead.
    return this.versions.keySet().stream()
        .map(IEpoch::getBranch)
        .collect(toUnmodifiableSet());
  }

  /**
   * Returns the master branch head's version.
   *
   * @return the head
   */
  @Override
  public CompositeDatabaseVersion getMasterHead() {
    return getHead(MASTER_BRANCH_NAME);
  }

  /**
   * Returns the branch head's version.
   *
   * @param branch
   * @return the head
   */
  @Override
  public CompositeDatabaseVersion getHead(String branch) throws UnknownBranchException {
    // A null branch yields the entry with the greatest epoch on any branch, shadow or not; on an
    // empty map next() throws NoSuchElementException.
    if (null == branch) {
      return versions.values().iterator().next();
    }
    // findHead returns the newest non-shadow composite on that branch because versions is in
    // descending epoch order.
    final CompositeDatabaseVersion version = findHead(branch);
    if (null == version) {
      throw new UnknownBranchException("Could not find branch " + branch);
    }
    return version;
  }

  /**
   * Returns 1 (non-shadow) database version per branch.
   *
   * @return the snapshot
   */
  @Override
  public Map<String, IInternalDatabaseVersion> snapshotHeads() {
    // The merge function keeps the value met first, which in descending order is the latest
    // non-shadow version of each branch.
    return this.versions.values().stream()
        .filter(v -> !v.getEpoch().isShadow())
        .collect(
            toUnmodifiableMap(
                v -> v.getEpoch().getBranch(),
                v -> v,
                (existing, previous) -> existing
            )
        );
  }

  /**
   * Returns the database version for the given epoch id.
   *
   * @param epochId
   * @return the version
   */
  @Override
  public IInternalDatabaseVersion getVersion(final long epochId) {
    // Linear scan on composite epoch ids only; underlying epochs are matched by findCompositeEpoch
    // instead.
    return versions.entrySet()
        .stream()
        .filter(e -> e.getKey().getId() == epochId)
        .map(Entry::getValue)
        .findFirst()
        .orElseThrow(() -> new UnknownEpochException("Could not find epoch id  " + epochId));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void forEachVersion(final IVersionProcedure<IInternalDatabaseVersion> procedure) {
    // The procedure sees versions from the greatest epoch down, shadow versions included.
    versions.values().forEach(procedure::execute);
  }

  @Override
  public IBranchPermissionsManager getBranchPermissionsManager() {
    return this.branchPermissionsManager;
  }

  /**
   * Creates a new pending version that has not been published yet.
   *
   * @param externalNewVersion underlying external version
   * @return UnpublishedCompositeDatabaseVersion
   */
  public UnpublishedCompositeDatabaseVersion createNewUnpublishedVersion(
      final IInternalDatabaseVersion externalNewVersion
  ) {
    // The composite's branch follows the external version; its local side is the local head of
    // that branch when the local accessor has it, otherwise the local master head.
    final String branch = externalNewVersion.getEpoch().getBranch();
    final CompositeDatabaseVersion newComposite = new CompositeDatabaseVersion(
        createNewEpoch(branch),
        this.localVersionAccessor.getBranches().contains(branch)
            ? this.localVersionAccessor.getHead(branch)
            : this.localVersionAccessor.getMasterHead(),
        externalNewVersion,
        this.databaseId
    );
    // The new epoch is taken now, but this composite is not put into versions; publishNewVersion
    // later registers composites with epochs of their own.
    return new UnpublishedCompositeDatabaseVersion(newComposite);
  }

  /**
   * Publishes the given version by registering new composite versions for its external
   * underlying version.
   *
   * @param version the version to publish
   */
  public void publishNewVersion(final UnpublishedVersion<CompositeDatabaseVersion> version) {
    // Only the external side is published, and since it is fetched by externalDatabaseId, the
    // routing below always reaches onExternalVersionCreated.
    publishNewUnderlyingVersion(
        version.getUnderlying().getUnderlyingVersion(this.externalDatabaseId)
    );
  }

  private void publishNewUnderlyingVersion(IInternalDatabaseVersion newUnderlyingVersion) {
    // Any id other than the external or local one is rejected with an exception.
    if (newUnderlyingVersion.getDatabaseId().equals(this.externalDatabaseId)) {
      onExternalVersionCreated(newUnderlyingVersion);
    } else if (newUnderlyingVersion.getDatabaseId().equals(this.localDatabaseId)) {
      onLocalVersionCreated(newUnderlyingVersion);
    } else {
      throw new IxdaRoRuntimeException(
          "Database Id should match external id ("
              + this.externalDatabaseId
              + ") or local id ( "
              + this.localDatabaseId
              + ") Got id : "
              + newUnderlyingVersion.getDatabaseId()
      );
    }
  }

  /**
   * Package-private; returns the created composites in ascending epoch-id order of the composites
   * they supersede.
   */
  List<CompositeDatabaseVersion> onExternalVersionCreated(
      IInternalDatabaseVersion newExternalVersion
  ) {
    final IEpoch newUnderlyingEpoch = newExternalVersion.getEpoch();
    // Candidates are matched on the external side's branch, so local-only branches whose external
    // side fell back to external master are included when master changes.
    final List<CompositeDatabaseVersion> allVersions = versionsWithGivenUnderlyingBranch(
        newUnderlyingEpoch.getBranch(),
        this.externalDatabaseId
    );

    // keepLatestPerBranch returns a mutable ArrayList, which the sort below needs because the
    // candidate list is unmodifiable.
    final List<CompositeDatabaseVersion> branchVersions = keepLatestPerBranch(allVersions);
    // Sorting makes new epochs follow the order of the composites they replace: if master's
    // composite has a lower id than branch "b"'s and both point at external master, master's
    // replacement epoch is created first.
    branchVersions.sort(Comparator.comparingLong(IVersion::getEpochId));
    return branchVersions.stream()
        .map(
            oldCompositeVersion -> {
              IEpoch newCompositeEpoch = epochCreator.createNewEpoch(
                  oldCompositeVersion.getEpoch().getBranch(),
                  oldCompositeVersion.getEpoch().isShadow()
              );
              CompositeDatabaseVersion newCompositeVersion = new CompositeDatabaseVersion(
                  newCompositeEpoch,
                  oldCompositeVersion.getUnderlyingVersion(this.localDatabaseId),
                  newExternalVersion,
                  this.databaseId
              );
              // The put runs inside the map step, so each candidate is registered when the collect
              // below consumes the stream; older composites stay in the map.
              this.versions.put(newCompositeEpoch, newCompositeVersion);
              return newCompositeVersion;
            }
        )
        .collect(toUnmodifiableList());
  }

  private void onLocalVersionCreated(final IInternalDatabaseVersion newLocalVersion) {
    final IEpoch newLocalEpoch = newLocalVersion.getEpoch();
    // The composite epoch copies the local epoch's shadow flag, so a shadow local version yields a
    // shadow composite that findHead and snapshotHeads skip.
    final IEpoch newCompositeEpoch = this.epochCreator.createNewEpoch(
        newLocalEpoch.getBranch(),
        newLocalEpoch.isShadow()
    );
    final CompositeDatabaseVersion newCompositeVersion = new CompositeDatabaseVersion(
        newCompositeEpoch,
        newLocalVersion,

        // Find last version on given branch or on master if it does not exist
        findLastVersionOnBranchOrOnMaster(
            newLocalEpoch.getBranch(),
            this.externalDatabaseId
        ),
        this.databaseId
    );
    // Earlier composites on the branch remain; this one becomes the head because its epoch sorts
    // first.
    this.versions.put(newCompositeEpoch, newCompositeVersion);
  }

  @Override
  public void transactionCommitted(long transactionId, IEpoch newDatastoreEpoch) {
    // The committed epoch id is looked up in the local accessor only, so commits are treated as
    // local datastore changes.
    IInternalDatabaseVersion newLocalVersion = resolveUnderlyingVersion(
        newDatastoreEpoch,
        this.localVersionAccessor
    );
    onLocalVersionCreated(newLocalVersion);
  }

  // Finds last version on given branch or on master if it does not exist
  private IInternalDatabaseVersion findLastVersionOnBranchOrOnMaster(
      String branch,
      DatabaseId databaseId
  ) {
    // Matched on the composite branch; the external side of that head, or of master's head, is
    // reused unchanged.
    CompositeDatabaseVersion lastVersion = findHead(branch);
    if (lastVersion == null) {
      lastVersion = getMasterHead();
    }
    return lastVersion.getUnderlyingVersion(databaseId);
  }

  private List<CompositeDatabaseVersion> versionsWithGivenUnderlyingBranch(
      String externalBranch,
      DatabaseId databaseId
  ) {
    // Filters on the underlying epoch's branch for the given database, not on the composite's own
    // branch.
    return nonShadowVersions()
        .filter(v -> v.getUnderlyingEpoch(databaseId).getBranch().equals(externalBranch))
        .collect(toUnmodifiableList());

  }

  private List<CompositeDatabaseVersion> keepLatestPerBranch(
      List<CompositeDatabaseVersion> versions
  ) {
    // The merge keeps the higher epoch id per composite branch; the ArrayList copy makes the
    // result sortable.
    return new ArrayList<>(
        versions.stream()
            .collect(
                toMap(
                    version -> version.getEpoch().getBranch(),
                    version -> version,
                    (v1, v2) -> v1.getEpochId() > v2.getEpochId() ? v1 : v2
                )
            )
            .values()
    );
  }

  /**
   * Composite versions are only created on commit, so start and rollback leave the map untouched.
   */
  @Override
  public void transactionStarted(long transactionId, TransactionInformation transactionInfo) {
    // Nothing to do
  }

  @Override
  public void transactionRolledBack(long transactionId) {
    // Nothing to do
  }

  public void structureTransactionCommitted(
      List<StructuralTransactionResult> structuralTransactionResults,
      IEpochMapper epochMapper
  ) {
    // Unlike initVersioning, no duplicate-branch check is made; all new versions from every result
    // are merged in ascending epoch order.
    final List<? extends IInternalDatabaseVersion> underlyingHeads = structuralTransactionResults.stream()
        .map(StructuralTransactionResult::getNewVersions)
        .flatMap(versionMap -> versionMap.values().stream())
        .sorted(Comparator.comparing(IVersion::getEpoch))
        .collect(toUnmodifiableList());

    // The map is replaced as a whole, and each branch's epoch comes from the mapper's rewritten
    // epoch rather than from the epoch creator.
    this.versions = buildVersionTree(
        epochMapper::getRewrittenEpoch, underlyingHeads
    );
  }

  private SortedMap<IEpoch, CompositeDatabaseVersion> buildVersionTree(
      Function<String, IEpoch> epochMapper,
      List<? extends IInternalDatabaseVersion> underlyingHeads
  ) {
    // Reversed order puts the greatest epoch first, which getHead, findHead and snapshotHeads rely
    // on.
    NavigableMap<IEpoch, CompositeDatabaseVersion> newVersions = new ConcurrentSkipListMap<>(
        Comparator.reverseOrder()
    );

    // toMap throws IllegalStateException if two master heads share a database id.
    Map<DatabaseId, IInternalDatabaseVersion> masterVersions = underlyingHeads.stream()
        .filter(v -> MASTER_BRANCH_NAME.equals(v.getEpoch().getBranch()))
        .collect(toMap(IInternalDatabaseVersion::getDatabaseId, Function.identity()));

    // Example: heads sorted as local master, external master, external "b" skip local master,
    // build master from both master heads, then build "b" from external "b" plus local master,
    // giving two composites.
    boolean skipFirstMaster = true;
    for (IInternalDatabaseVersion version : underlyingHeads) {
      // skip the first master head so that the master branch is not added twice
      if (MASTER_BRANCH_NAME.equals(version.getEpoch().getBranch()) && skipFirstMaster) {
        skipFirstMaster = false;
        continue;
      }

      String branch = version.getEpoch().getBranch();
      // For master this collects both databases' master heads; for another branch only the heads
      // carrying that branch.
      List<IInternalDatabaseVersion> branchVersions = underlyingHeads.stream()
          .filter(v -> v.getEpoch().getBranch().equals(branch))
          .collect(toUnmodifiableList());

      // Called once per head that is not skipped, so each such head yields exactly one composite
      // epoch.
      IEpoch newCompositeEpoch = epochMapper.apply(branch);
      addCompositeVersion(newVersions, newCompositeEpoch, branchVersions, masterVersions);
    }

    return newVersions;
  }

  private void addCompositeVersion(
      NavigableMap<IEpoch, CompositeDatabaseVersion> newVersions,
      IEpoch newCompositeEpoch,
      List<? extends IInternalDatabaseVersion> branchVersions,
      Map<DatabaseId, IInternalDatabaseVersion> masterVersions
  ) {
    IInternalDatabaseVersion localUnderlyingVersion = resolveVersion(
        newCompositeEpoch.getBranch(),
        this.localDatabaseId,
        branchVersions,
        masterVersions
    );
    IInternalDatabaseVersion externalUnderlyingVersion = resolveVersion(
        newCompositeEpoch.getBranch(),
        this.externalDatabaseId,
        branchVersions,
        masterVersions
    );

    CompositeDatabaseVersion compositeVersion = new CompositeDatabaseVersion(
        newCompositeEpoch,
        localUnderlyingVersion,
        externalUnderlyingVersion,
        this.databaseId
    );
    newVersions.put(newCompositeEpoch, compositeVersion);
  }

  private IInternalDatabaseVersion resolveVersion(
      String branch,
      DatabaseId id,
      List<? extends IInternalDatabaseVersion> branchVersions,
      Map<DatabaseId, IInternalDatabaseVersion> masterVersions
  ) {
    // A database without this branch finds nothing here and falls back below.
    IInternalDatabaseVersion version = branchVersions.stream()
        .filter(v -> v.getEpoch().getBranch().equals(branch) && v.getDatabaseId().equals(id))
        .findFirst()
        .orElse(null);

    // version may be null if branch does not exist
    if (null == version) {
      // Example: branch "b" exists only externally, so the local side becomes the local master
      // head taken from masterVersions.
      version = masterVersions.get(id);
      if (version == null) {
        throw new IxdaRoRuntimeException("Database id " + id + " should have a master branch");
      }
    }

    return version;
  }

  private Stream<CompositeDatabaseVersion> nonShadowVersions() {
    return this.versions.values().stream().filter(v -> !v.getEpoch().isShadow());
  }

  /**
   * Returns null rather than throwing; getHead turns that into UnknownBranchException.
   */
  @Nullable
  private CompositeDatabaseVersion findHead(String branch) {
    return nonShadowVersions()
        .filter(v -> v.getEpoch().getBranch().equals(branch))
        .findFirst()
        .orElse(null);
  }

  /**
   * Finds the composite {@link IEpoch} whose underlying epoch for the given {@link DatabaseId} is
   * the given {@link IEpoch}.
   *
   * @param databaseId
   * @param underlyingEpoch
   * @return corresponding epoch
   */
  public IEpoch findCompositeEpoch(DatabaseId databaseId, IEpoch underlyingEpoch) {
    // Several composites can share one underlying epoch, as after an external publish where master
    // and fallback branches point at the same external version; the first in descending order, the
    // greatest composite epoch, is returned. An id that is neither side makes getUnderlyingEpoch
    // throw IllegalArgumentException.
    return versions.entrySet()
        .stream()
        .filter(e -> e.getValue().getUnderlyingEpoch(databaseId).equals(underlyingEpoch))
        .map(Entry::getKey)
        .findFirst()
        .orElseThrow(
            () -> new IxdaRoRuntimeException(
                "Could not find underlyingEpoch "
                    + underlyingEpoch
                    + ", available versions are "
                    + versions.values()
                    .stream()
                    .map(val -> val.getUnderlyingEpoch(databaseId))
                    .collect(toUnmodifiableList())
            )
        );
  }

  /**
   * Creates a new non-shadow {@link IEpoch} on the given branch.
   *
   * @param branchName
   * @return the new created epoch
   */
  public IEpoch createNewEpoch(String branchName) {
    // Always non-shadow; createNewUnpublishedVersion uses it for pending composites.
    return this.epochCreator.createNewEpoch(branchName, false);
  }
}
