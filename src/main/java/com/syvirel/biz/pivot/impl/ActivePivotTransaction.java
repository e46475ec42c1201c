package com.syvirel.biz.pivot.impl;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.agg.ITimestamp;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderTransaction;
import com.selsaren.pivot.hierarchy.IHierarchyTransaction;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.cube.ICubeTransaction;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.feed.impl.ActivePivotFeedHolder;
import com.syvirel.biz.pivot.transaction.impl.ActivePivotTransactionInfo;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * A scoping transaction to change the contents of an ActivePivot.
 *
 */
public class ActivePivotTransaction implements IActivePivotTransaction {

	/** Base on which the transaction started */
	protected final ActivePivotBase previousBase;
	/** Base for which the transaction has been applied */
	protected ActivePivotBase base;
	/** MultiVersion active Pivot of the transaction */
	protected MultiVersionActivePivot mvPivot;
	/** Cube transaction */
	protected volatile ICubeTransaction cubeTransaction;
	/** Original version from which the transaction started */
	protected final ActivePivotVersion previousPivotVersion;
	/** Feed holder creating the pipelines */
	protected ActivePivotFeedHolder feedHolder;

	/** Transaction properties */
	protected final Properties properties;

	/** Transaction info */
	protected ActivePivotTransactionInfo transactionInfo = null;

	/** Epoch, transactionally unique identifier for the target version */
	protected IEpoch epoch;
	/** Database version on which the transaction has been applied */
	protected IInternalDatabaseVersion databaseVersion;

	/** Are schema changes (in contrast to data additions) have been applied ? */
	protected boolean schemaChanged = false;
	/** Must resets been applied when publishing the pivot version ? */
	protected boolean sendResetEvent = false;

	/**
	 * Constructor
	 *
	 * @param mvPivot
	 *            the {@link MultiVersionActivePivot}
	 * @param previous
	 *            the {@link ActivePivotVersion} at the creation of the transaction
	 * @param properties
	 *            the transaction properties
	 */
	public ActivePivotTransaction(MultiVersionActivePivot mvPivot, ActivePivotVersion previous, Properties properties) {
		this.mvPivot = mvPivot;
		this.base = mvPivot.getBase();
		// previousBase keeps the starting base so that isEmpty and rollback can tell whether a
		// reset switched to another base.
		this.previousBase = this.base;
		this.properties = properties;
		this.previousPivotVersion = previous;
		// Opens the cube transaction and creates the feed holder for the starting base.
		setBase(this.base);
	}

	@Override
	public Map<StreamingViewId, Collection<IContributionPipeline>> getPipelines() {
		// Pipelines and the timestamp come from the feed holder of the current base, which is
		// replaced on each reset.
		return this.feedHolder.getPipelineMapping();
	}

	@Override
	public ITimestamp getTimestamp() {
		return this.feedHolder.getTimestamp();
	}

	public IEpoch getEpoch() {
		return this.epoch;
	}


	@Override
	public void setPreviousDatabaseVersion(IInternalDatabaseVersion version) {
		this.previousPivotVersion.setAndMarkDatabaseVersions(version);
	}

	@Override
	public boolean isEmpty() {
		// A reset counts as a change even when the cube transaction holds nothing, since the base
		// has been swapped.
		return this.cubeTransaction.isEmpty() && this.base == this.previousBase;
	}

	@Override
	public IContext getContext() {
		return this.base.getContext();
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// Existing transaction info means the commit is already prepared, so later calls return
		// without committing the cube again.
		if (transactionInfo != null) {
			return;
		}

		// Transition from data transaction to preparation for publishing phase.
		// 1) close the transaction open on aggregate providers.

		// 1.1) End hierarchy transactions

		// Map beeing used to retrieve added and removed members
		// after we have commited the transaction.
		final Map<IMultiVersionHierarchy, IHierarchyTransaction> hierarchyTransactions = new HashMap<>();
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dim : this.base.getCube().getDimensions()) {
			for (IMultiVersionHierarchy hier : dim.getHierarchies()) {
				// Every hierarchy of every dimension is included, even those the transaction left
				// unchanged; empty ones are filtered out below.
				hierarchyTransactions.put(hier, hier.getOrCreateTransaction());
			}
		}
		// Obtained before the cube commit and handed to the transaction info.
		final IAggregateProviderHolderTransaction aggTrans = this.base
				.getCube()
				.getAggregateProvider()
				.getOrCreateTransaction();
		
		// 1.2) commit the cube
		final IMultiVersionCube cube = this.base.getCube();
		cube.commit(epoch);

		// 1.3) Store Added or removed members for each hierarchy in the transaction info

		// Map of new members for each hierarchy
		final Map<IHierarchy, List<? extends IMember>> newMembers = new HashMap<>();
		// Map of removed members for each hierarchy
		final Map<IHierarchy, List<? extends IMember>> deletedMembers = new HashMap<>();

		for (Map.Entry<IMultiVersionHierarchy, IHierarchyTransaction> entry : hierarchyTransactions.entrySet()) {
			final IMultiVersionHierarchy hierarchy = entry.getKey();
			final IHierarchyTransaction trans = entry.getValue();

			final List<? extends IMember> addedMembers = trans.getAddedMembers();
			final List<? extends IMember> removedMembers = trans.getRemovedMembers();

			// Hierarchies with a null or empty member list get no entry, so the info maps list
			// only hierarchies that changed.
			if (addedMembers != null && !addedMembers.isEmpty()) {
				newMembers.put(hierarchy, addedMembers);
			}
			if (removedMembers != null && !removedMembers.isEmpty()) {
				deletedMembers.put(hierarchy, removedMembers);
			}
		}

		// The feed timestamp takes the epoch time, so the published version carries the commit's
		// time.
		this.feedHolder.getTimestamp().setDate(new Date(epoch.getTimestamp()));

		this.epoch = epoch;

		//Create the transaction info
		this.transactionInfo = new ActivePivotTransactionInfo(
				this.mvPivot, // multiversion active pivot that originated the transaction
				this, // transaction that originated the transaction info
				this.previousPivotVersion, // previous version on which the transaction was based
				this.properties, // transaction properties
				this.feedHolder.getNumAdds(), // Number of fact added
				this.feedHolder.getNumRemovals(), // Number of facts removed
				aggTrans, // aggregate providers transaction
				this.schemaChanged, // has the schema changes since previous version
				this.sendResetEvent); // has a content reset been requested

		this.transactionInfo.setHierarchiesWithNewMember(newMembers);
		this.transactionInfo.setHierarchiesWithRemovedMember(deletedMembers);
	}

	/**
	 * Does nothing since the commit is ensured by prepareCommit
	 */
	@Override
	public void commit(IEpoch epoch) {
		// all commit instructions are in prepareCommit() method.
	}

	@Override
	public void rollback() {
		// Rollback the previous base
		this.previousBase.getCube().rollback();
		// Rollback the publishing base if it differs from the previous one
		if (this.previousBase != this.base) {
			// base falls back to previousBase, so later calls act on the starting base again.
			this.base.getCube().rollback();
			this.base = this.previousBase;
		}
	}

	@Override
	public IActivePivotTransactionInfo getTransactionInfo() {
		return this.transactionInfo;
	}

	@Override
	public void reset(boolean sendResetEvent) {
		// Each reset starts from an empty copy of the current base and opens a fresh cube
		// transaction and feed holder on it. The event flag is only ever turned on, so reset(true)
		// followed by reset(false) still sends the event.
		setBase(this.base.spawnEmpty());

		// a single reset can apply and force the send of the reset event
		this.sendResetEvent |= sendResetEvent;
	}

	/**
	 * Switches to the given base, opening its cube transaction and creating its feed holder
	 * @param newBase the new base
	 */
	private void setBase(ActivePivotBase newBase) {
		this.base = newBase;
		this.cubeTransaction = newBase.getCube().getOrCreateTransaction();
		// The factory's product is cast, so a feed holder of another type fails here with
		// ClassCastException.
		this.feedHolder = (ActivePivotFeedHolder) newBase.feedHolderFactory.create();
	}
}
