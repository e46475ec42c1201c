package com.syvirel.biz.pivot.transaction.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderTransaction;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.impl.ExpandLocationResult;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.ActivePivotTransaction;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * Implementation of the {@link IActivePivotTransactionInfo} interface.
 * 
 */
public class ActivePivotTransactionInfo implements IActivePivotTransactionInfo, IResettingEvent {

	/** The parent multiversion pivot */
	protected final transient IMultiVersionActivePivot mvPivot;

	/** The transaction */
	protected final transient ActivePivotTransaction transaction;

	/** User Property */
	protected final Properties properties;

	/** Added facts */
	protected final long nbAddedFacts;
	/** Removed facts */
	protected final long nbRemovedFacts;

	/** The provider transaction */
	protected transient IAggregateProviderHolderTransaction providerHolderTransaction;

	/** New members created in this transaction */
	protected Map<IHierarchy, List<? extends IMember>> newMembers = Collections.emptyMap();

	/** Members removed in this transaction */
	protected Map<IHierarchy, List<? extends IMember>> removedMembers = Collections.emptyMap();

	/** Pivot version created by the transaction */
	protected transient ActivePivotVersion pivotVersion;

	/** The heads */
	protected transient Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

	/** The previous pivot */
	protected transient IActivePivotVersion previousPivotVersion;

	/** The range hierarchies */
	protected transient List<? extends IHierarchy> rangeHierarchies;

	/** If true, the schema was updated during this transaction, if false it was not modified */
	protected final boolean schemaChanged;

	/** If true, this active pivot has to be reset. */
	protected final boolean isReset;

	/**
	 * @param mvPivot the active pivot manager
	 * @param transaction the transaction
	 * @param previousPivotVersion the previous pivot version
	 * @param properties the user properties
	 * @param nbAddedFacts the number of added facts
	 * @param nbRemovedFacts the number of removed facts
	 * @param providerHolderTransaction the transaction of the aggregate provider
	 * @param schemaChanged true if the schema is modified during this transaction, false otherwise
	 * @deprecated Use {@link ActivePivotTransactionInfo#ActivePivotTransactionInfo(IMultiVersionActivePivot, ActivePivotTransaction, IActivePivotVersion, Properties, long, long, IAggregateProviderHolderTransaction, boolean, boolean)}
	 */
	@DeprecatedApi(forRemoval = "6.1.0")
	@Deprecated(forRemoval = true)
	public ActivePivotTransactionInfo(IMultiVersionActivePivot mvPivot, ActivePivotTransaction transaction, IActivePivotVersion previousPivotVersion, Properties properties, long nbAddedFacts, long nbRemovedFacts, IAggregateProviderHolderTransaction providerHolderTransaction, boolean schemaChanged) {
		// Passes schemaChanged as isReset too, so under this constructor a schema change always
		// also requests a reset.
		this(mvPivot, transaction, previousPivotVersion, properties, nbAddedFacts, nbRemovedFacts, providerHolderTransaction, schemaChanged, schemaChanged);
	}

	/**
	 * @param mvPivot the active pivot manager
	 * @param transaction the transaction
	 * @param previousPivotVersion the previous pivot version
	 * @param properties the user properties
	 * @param nbAddedFacts the number of added facts
	 * @param nbRemovedFacts the number of removed facts
	 * @param providerHolderTransaction the transaction of the aggregate provider
	 * @param schemaChanged {@code true} it means the schema changed during the transaction
	 * @param isReset {@code true} if the active pivot should reset
	 */
	public ActivePivotTransactionInfo(IMultiVersionActivePivot mvPivot, ActivePivotTransaction transaction, IActivePivotVersion previousPivotVersion, Properties properties, long nbAddedFacts, long nbRemovedFacts, IAggregateProviderHolderTransaction providerHolderTransaction, boolean schemaChanged, boolean isReset) {
		this.mvPivot = mvPivot;
		this.transaction = transaction;
		this.previousPivotVersion = previousPivotVersion;
		this.properties = properties;
		this.nbAddedFacts = nbAddedFacts;
		this.nbRemovedFacts = nbRemovedFacts;
		this.providerHolderTransaction = providerHolderTransaction;
		this.schemaChanged = schemaChanged;
		this.isReset = isReset;
	}

	@Override
	public IActivePivotVersion getActivePivotVersion() {
		return this.pivotVersion;
	}

	@Override
	public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
		return this.heads;
	}

	@Override
	public void setHeads(String branch, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		if (null == branch) {
			throw new IllegalArgumentException("branch cannot be null");
		}

		// Must run before getId, getActivePivotVersion, expandImpactedLocationsAsync and the
		// notification methods, which all read pivotVersion. The branch must be present in heads,
		// or get returns null and this line throws. Its version must be an ActivePivotVersion.
		this.pivotVersion = (ActivePivotVersion) heads.get(branch).getVersion();
		assert null != this.pivotVersion : branch + " " + heads;
		// The head of the branch must be the version this transaction produced, so both share one
		// epoch.
		assert this.pivotVersion.getEpoch() == this.getEpoch() : this.pivotVersion.getEpoch() + " " + this.getEpoch() + " " + branch;
		// Read-only view over the caller's map. Later changes made by the caller through their own
		// reference still show through getHeads.
		this.heads = Collections.unmodifiableMap(heads);

		// Compute the range hierarchies
		final long prevEpoch = this.previousPivotVersion.getEpochId();
		final long currEpoch = this.pivotVersion.getEpochId();

		List<? extends IMultiVersionHierarchy> mvHierarchies = this.mvPivot.getHierarchies();
		int numHierarchies = mvHierarchies.size();
		List<IHierarchy> rangeHierarchies = new ArrayList<IHierarchy>(numHierarchies);

		// One range hierarchy per pivot hierarchy, in the pivot's order, so ordinal h lines up
		// across the lists. Example: previous epoch 4 and current epoch 7 give each hierarchy's
		// view over 4..7.
		for (int h = 0; h < numHierarchies; h++) {
			rangeHierarchies.add(mvHierarchies.get(h).getRange(prevEpoch, currEpoch));
		}

		this.rangeHierarchies = rangeHierarchies;

	}

	@Override
	public String toString() {
		// Calendar only turns the epoch timestamp into a Date. That Date prints in the default
		// time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(this.getEpoch().getTimestamp());

		StringBuilder builder = new StringBuilder();
		builder.append("ActivePivotTransactionInfo [epoch=").append(getEpoch().getId());
		builder.append(", commitTime=").append(calendar.getTime());
		builder.append(", id=").append(getId());
		builder.append(']');
		return builder.toString();
	}

	@Override
	public long getId() {
		// The id is the epoch id of the version built by this transaction. It throws
		// NullPointerException before setHeads.
		return this.pivotVersion.getEpochId();
	}

	@Override
	public IEpoch getEpoch() {
		return this.transaction.getEpoch();
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public long getNbAddedFacts() {
		return this.nbAddedFacts;
	}

	@Override
	public long getNbRemovedFacts() {
		return this.nbRemovedFacts;
	}

	@Override
	public void expandImpactedLocationsAsync(final CountedCompleter<?> completer, final Collection<ILocation> locations, IExpandLocationsResult result) {
		// The task runs in the new version's context. It is registered as a child first so the
		// completer waits for it, then runs at once on the calling thread.
		final ExpandLocationTask task = new ExpandLocationTask(completer, this.pivotVersion.getContext(), locations, result);
		CancellableCountedCompleterWithChildren.addChild(completer, task);
		task.compute();
	}

	protected class ExpandLocationTask extends ContextualCancellableCountedCompleter<Void> {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;
		protected final Collection<ILocation> locations;
		protected final IExpandLocationsResult result;

		public ExpandLocationTask(CountedCompleter<?> completer, IContext contextToSet, Collection<ILocation> locations, IExpandLocationsResult result) {
			super(completer, contextToSet);
			this.locations = locations;
			this.result = result;
		}

		@Override
		protected void computeSafely() throws Throwable {

			// New members are checked against the current mapping. Removed members are checked
			// against the previous mapping, where their hierarchies still have their old levels.
			computeImpactsOnAnalysisHierarchies(
					pivotVersion.getAggregateProviderHolder().getHierarchicalMapping(),
					getHierarchiesWithNewMember(),
					previousPivotVersion.getAggregateProviderHolder().getHierarchicalMapping(),
					getHierarchiesWithRemovedMember(), this.result);

			// Once overflowed, every location counts as impacted, so expanding them one by one
			// would be wasted work.
			if (!this.result.hasOverflowed()) {
				providerHolderTransaction.expandLocationsAsync(this, Collections.singletonList(providerHolderTransaction), rangeHierarchies, pivotVersion.getHierarchies(), pivotVersion.getEpochId(), previousPivotVersion.getHierarchies(), previousPivotVersion.getEpochId(), this.locations, true, this.result);
			}
		}
	}

	@Override
	public Set<ILocation> computeAddedObjectsImpact(Collection<ILocation> locations) throws ActivePivotTransactionException {
		final IExpandLocationsResult result = new ExpandLocationResult();
		computeImpactsOnAnalysisHierarchies(
				this.pivotVersion.getAggregateProviderHolder().getHierarchicalMapping(),
				getHierarchiesWithNewMember(),
				result);

		if (!result.hasOverflowed()) {
			final CompletionSync sync = new CompletionSync();
			// Only the current side is given. The previous hierarchies are null and the previous
			// epoch is -1, so removals play no part.
			providerHolderTransaction.expandLocationsAsync(sync, Collections.singletonList(providerHolderTransaction), pivotVersion.getHierarchies(), pivotVersion.getHierarchies(), pivotVersion.getEpochId(), null, -1L, locations, false, result);

			// Blocks until the asynchronous expansion forked on sync has completed.
			sync.invoke();
		}

		// On overflow the answer is every requested location.
		return result.hasOverflowed() ? fullImpact(locations) : result.getExpandedLocations();
	}

	@Override
	public Set<ILocation> computeRemovedObjectsImpact(Collection<ILocation> locations) throws ActivePivotTransactionException {

		final IExpandLocationsResult result = new ExpandLocationResult();
		computeImpactsOnAnalysisHierarchies(
				this.previousPivotVersion.getAggregateProviderHolder().getHierarchicalMapping(),
				getHierarchiesWithRemovedMember(),
				result);

		if (!result.hasOverflowed()) {
			final CompletionSync sync = new CompletionSync();
			// Mirror of the added case: the current side is null with epoch -1, and only the
			// previous version is expanded.
			providerHolderTransaction.expandLocationsAsync(sync, Collections.singletonList(providerHolderTransaction), previousPivotVersion.getHierarchies(), null, -1L, previousPivotVersion.getHierarchies(), previousPivotVersion.getEpochId(), locations, false, result);

			sync.invoke();
		}

		return result.hasOverflowed() ? fullImpact(locations) : result.getExpandedLocations();
	}

	/**
	 * Checks whether some analysis aggregates might be impacted by some members
	 * changes in their underlying hierarchies. If so, the result is marked
	 * as {@link IExpandLocationsResult#markOverflow() overflowed}.
	 * 
	 * @param mapping 
	 *            The level mapping of the current version of the cube.
	 * @param hierarchiesWithNewMember 
	 *            The indexes of the hierarchies with new members.
	 * @param previousMapping 
	 *            The level mapping of the previous version of the cube.
	 * @param hierarchiesWithRemovedMember 
	 *            The indexes of the hierarchies with removed members. Can be
	 *            {@code null}.
	 * @param result 
	 *            The expand locations created result.
	 */
	protected static void computeImpactsOnAnalysisHierarchies(IHierarchicalMapping mapping, int[] hierarchiesWithNewMember, IHierarchicalMapping previousMapping, int[] hierarchiesWithRemovedMember, IExpandLocationsResult result) {
		// Each half is skipped once the result has overflowed. An overflow passed in from a caller
		// stops both halves.
		if (!result.hasOverflowed()) {
			computeImpactsOnAnalysisHierarchies(mapping, hierarchiesWithNewMember, result);
		}
		if (!result.hasOverflowed()) {
			computeImpactsOnAnalysisHierarchies(previousMapping, hierarchiesWithRemovedMember, result);
		}
	}

	/**
	 * Checks whether some analysis aggregates might be impacted by some members
	 * changes in their underlying hierarchies. If so, the result is marked
	 * as {@link IExpandLocationsResult#markOverflow() overflowed}.
	 * 
	 * @param mapping 
	 *            The level mapping of one version of the cube. Either the current one
	 *            or the previous one.
	 * @param hierIndexes 
	 *            The indexes of the hierarchies whose modifications have to be
	 *            checked against the analysis hierarchies.
	 * @param result 
	 *            An expand locations result which will be marked as overflowed
	 *            if some analysis aggregates might be impacted by the members of
	 *            the hierarchies with the given indexes. Must not be {@code null}.
	 */
	protected static void computeImpactsOnAnalysisHierarchies(IHierarchicalMapping mapping, int[] hierIndexes, IExpandLocationsResult result) {
		// Null means no hierarchy to check and leaves the result unchanged. Only the deepest level
		// of each hierarchy is examined. A hierarchy with no levels would throw
		// IndexOutOfBoundsException.
		if (hierIndexes != null) {
			for (int index : hierIndexes) {
				List<? extends ILevelInfo> hierLevels = mapping.getLevels(index);
				final ILevelInfo.ClassificationType type = hierLevels.get(hierLevels.size() - 1).getClassificationType();
				if (type.isAnalysis()) {
					// A single analysis hierarchy is enough to mark the result, so the loop stops
					// there.
					result.markOverflow();
					return;
				}
			}
		}
	}

	public static Set<ILocation> fullImpact(Collection<ILocation> locations) {
		// Null or empty input gives an immutable empty set. Otherwise it returns a new mutable
		// set, with duplicate locations collapsed.
		return (locations == null || locations.isEmpty()) ? Collections.<ILocation> emptySet() : new HashSet<>(locations);
	}

	@Override
	public int[] getHierarchiesWithNewMember() {
		return HierarchiesUtil.extractOrdinals(this.newMembers.keySet());
	}

	/**
	 * @return the newMembers
	 */
	@Override
	public Map<IHierarchy, List<? extends IMember>> getNewMembers() {
		return this.newMembers;
	}

	/**
	 * @param newMembers the newMembers to set
	 */
	public void setHierarchiesWithNewMember(Map<IHierarchy, List<? extends IMember>> newMembers) {
		// The map is kept as given. It must not be null, because the getters call keySet on it.
		this.newMembers = newMembers;
	}

	@Override
	public int[] getHierarchiesWithRemovedMember() {
		return HierarchiesUtil.extractOrdinals(this.removedMembers.keySet());
	}

	/**
	 * @return the removedMembers
	 */
	@Override
	public Map<IHierarchy, List<? extends IMember>> getRemovedMembers() {
		return this.removedMembers;
	}

	/**
	 * @param removedMembers the removedMembers to set
	 */
	public void setHierarchiesWithRemovedMember(Map<IHierarchy, List<? extends IMember>> removedMembers) {
		// The map is kept as given. It must not be null, because getHierarchiesWithRemovedMember
		// calls keySet on it.
		this.removedMembers = removedMembers;
	}

	@Override
	public void setProcessingTask(final ForkJoinTask<?> task) {
		// Ties the task to the new version, so setHeads must have run before this.
		this.pivotVersion.addNotificationAction(task);
	}

	@Override
	public void notifyProcessingTaskCompletion(final ForkJoinTask<?> task) {
		this.pivotVersion.notificationActionCompleted(task);
	}

	@Override
	public boolean hasSchemaChanged() {
		return schemaChanged;
	}

	@Override
	public boolean shouldReset() {
		// A schema change forces a reset even when isReset is false.
		return this.isReset || this.schemaChanged;
	}
}
