/*
 * Builds a multi-version axis hierarchy on top of ATransactionalMultiVersion: a shared base holds
 * all members, and each committed version views that base through its own epoch. An
 * AxisHierarchyTransaction gathers pending changes in two collectors, and commit merges the added
 * collector into the base first, then the removed one. afterTransactionCommit then caches the
 * empty flag, default member and per-level leaf flags on the new head. rewriteMultiVersion swaps
 * the base and the latest version for rewritten copies taken from a rewrite context.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.biz.pivot.cube.hierarchy.axis.impl.IAxisHierarchyBase;
import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.impl.MultiVersionCube;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Multi-version axis hierarchy.
 *
 * The read methods delegate to the most recent version of the hierarchy.
 */
public abstract class AMultiVersionAxisHierarchy<B extends IAxisHierarchyBase, T extends IAxisHierarchyTransaction, V extends AAxisHierarchyVersion<V, B ,T>&IAxisHierarchyVersion> extends ATransactionalMultiVersion<B, T, V> implements IMultiVersionHierarchy,IPivotMultiVersionTreeRewriting {

	// ------------------------------------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------------------------------------
	/**
	 * Constructor starting at the initial epoch
	 */
	protected AMultiVersionAxisHierarchy(B base) {
		// Chains to the two-argument constructor so the first version is tied to
		// Epoch.INITIAL_EPOCH.
		this(base, Epoch.INITIAL_EPOCH);
	}

	/**
	 * Constructor starting at the given epoch
	 */
	protected AMultiVersionAxisHierarchy(B base, IEpoch initialEpoch) {
		super(base,initialEpoch);
	}

	/**
	 * Constructor with an initial version and transaction
	 */
	protected AMultiVersionAxisHierarchy(B base, V initialEpoch, T initialTransaction) {
		// Despite its name, the second argument is a version of type V;
		// AMultiVersionAnalysisHierarchy passes null for it and for the transaction, then creates
		// both in its init().
		super(base, initialEpoch, initialTransaction);
	}

	public boolean hasMdxLeafMember(int lvlOrdinal){
		// Reads a flag cached on the head by afterTransactionCommit, so lvlOrdinal must be a valid
		// index into that version's hasMdxLeafMember array.
		return getMostRecentVersion().hasMdxLeafMember(lvlOrdinal);
	}

	/**
	 * The casts are unchecked; this method assigns only base and latest, and any other version
	 * held by the superclass is not touched.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context){
		// Rewrite the base
		base = (B)context.getRewrittenBase((AAxisHierarchyBase) base);
		// Rewrite the most recent version
		latest = (V) context.getRewrittenVersion((AAxisHierarchyVersion) latest);
	}

	/** Custom post-commit task */
	@Override
	protected void afterTransactionCommit(V newHead) {
		// Both values are computed from the shared base filtered by the head's epochPredicate and
		// stored on the version, so the delegating read methods below return them.
		newHead.setEmpty(newHead.getBase().isEmpty(newHead.epochPredicate));
		newHead.setDefaultMember(newHead.getBase().getDefaultMember(newHead.epochPredicate));
		// Per-level counts become booleans, for example counts {1, 0, 3} give flags {true, false,
		// true}; the loop expects hasMdxLeafMember to be at least as long as the counts array.
		int[] l = newHead.getBase().getMdxLeafMemberCount();
		for(int i=0;i<l.length;i++){
			newHead.hasMdxLeafMember[i] = l[i]>0;
		}
		// Runs after the cached fields are set, so the superclass handles a head whose state is
		// already filled in.
		super.afterTransactionCommit(newHead);
	}

	
	// Version management API

	public static class AxisHierarchyTransaction implements IAxisHierarchyTransaction {

		/** Hierarchy */
		protected final IAxisHierarchyBase base;

		/** Added delta */
		protected IAxisHierarchyCollector addedDelta;

		/** Removed delta */
		protected IAxisHierarchyCollector removedDelta;

		/** Members added */
		protected List<IMember> addedMembers;

		/** Members removed */
		protected List<IMember> removedMembers;

		/**
		 * Constructor.
		 *
		 * @param base
		 *            The base this transaction is attached to.
		 */
		public AxisHierarchyTransaction(final IAxisHierarchyBase base) {
			super();
			this.base = base;
			// createCollector is overridable and runs here during construction, so an override
			// sees subclass fields that are not yet initialized.
			this.addedDelta = createCollector(base);
			this.removedDelta = createCollector(base);
		}

		/**
		 * Creates a collector for the given base. Subclasses can decide to create a different {@link IAxisHierarchyCollector} than
		 * {@link AxisHierarchy}.
		 *
		 * @param base
		 *            The base this transaction is attached to.
		 * @return The new collector.
		 */
		protected IAxisHierarchyCollector createCollector(final IAxisHierarchyBase base) {
			return base.asAxisHierarchy();
		}

		@Override
		public boolean isEmpty() {
			// A transaction counts as empty only when both collectors are empty.
			return addedDelta.isEmpty() && removedDelta.isEmpty();
		}

		@Override
		public void prepareCommit(final IEpoch epoch) {
			// Nothing to do
		}

		@Override
		public void commit(final IEpoch epoch) {
			// The timer key comes from the hierarchy info, so each hierarchy's merge time is
			// measured under its own key.
			final String timer = MultiVersionCube.getTimer(base.getHierarchyInfo());
			try {
				// Prepare the list of members added to and removed (for updated semantics)
				addedMembers = new ArrayList<>();
				// The lists are recreated on each commit, and both merge calls below append to
				// these same two lists.
				removedMembers = new ArrayList<>();

				StopWatch.get().start(timer);

				// Process added
				if (addedDelta != null) {
					// The boolean is false for the added delta and true for the removed delta;
					// added entries are merged before removed ones.
					base.merge(epoch, addedDelta, false, addedMembers, removedMembers);
				}
				// Process removed
				if (removedDelta != null) {
					base.merge(epoch, removedDelta, true, addedMembers, removedMembers);
				}

				// Broadcast the changed to the listeners
				base.afterMerge(epoch, addedMembers, removedMembers);
			} finally {
				// Stopping in finally keeps the stopwatch balanced even when a merge throws.
				StopWatch.get().stop(timer);
			}
		}

		@Override
		public void rollback() {
			// Pending changes are discarded by replacing both collectors with fresh ones rather
			// than clearing them; the member lists return to null until the next commit.
			addedDelta = createCollector(base);
			removedDelta = createCollector(base);
			// Reset added/removed members
			addedMembers = null;
			removedMembers = null;
		}

		@Override
		public IAxisHierarchyCollector getAddedDelta() {
			// Returns the live collector; AMultiVersionAnalysisHierarchy merges its static members
			// straight into it before commit.
			return addedDelta;
		}

		@Override
		public IAxisHierarchyCollector getRemovedDelta() {
			return removedDelta;
		}

		@Override
		public List<? extends IMember> getAddedMembers() {
			// Null before the first commit and after a rollback.
			return addedMembers;
		}

		@Override
		public List<? extends IMember> getRemovedMembers() {
			return removedMembers;
		}
	}

	// Hierarchy API

	@Override
	public List<? extends ILevel> getLevels() {
		return getMostRecentVersion().getLevels();
	}

	@Override
	public boolean isEmpty() {
		return getMostRecentVersion().isEmpty();
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(final int depth) {
		return getMostRecentVersion().retrieveMembers(depth);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(final String[] stringPath) {
		return getMostRecentVersion().retrieveMembers(stringPath);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(final Object[] objectPath) {
		return getMostRecentVersion().retrieveMembers(objectPath);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(final int depth) {
		return getMostRecentVersion().membersIterator(depth);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(final String[] stringPath) {
		return getMostRecentVersion().membersIterator(stringPath);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(final Object[] objectPath) {
		return getMostRecentVersion().membersIterator(objectPath);
	}

	@Override
	public Iterator<? extends IAxisMember> reverseMembersIterator(final Object[] objectPath) {
		return getMostRecentVersion().reverseMembersIterator(objectPath);
	}

	@Override
	public IAxisMember getDefaultMember() {
		return getMostRecentVersion().getDefaultMember();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		// Goes through the latest version; AMultiVersionAnalysisHierarchy overrides this to read
		// from the base instead.
		return getMostRecentVersion().getHierarchyInfo();
	}

	@Override
	public int getOrdinal() {
		return getMostRecentVersion().getOrdinal();
	}

	@Override
	public String getName() {
		return getMostRecentVersion().getName();
	}

	@Override
	public Properties getProperties() {
		return getMostRecentVersion().getProperties();
	}

	public IAxisMember getChild(final IAxisMember parent, final Object discriminator) {
		return getMostRecentVersion().getChild(parent, discriminator);
	}

	public IAxisMember retrieveChild(final IAxisMember parent, final String name) {
		return getMostRecentVersion().retrieveChild(parent, name);
	}

	public List<? extends IAxisMember> getChildren(final IAxisMember parent) {
		return getMostRecentVersion().getChildren(parent);
	}

	public Iterator<? extends IAxisMember> getChildrenIterator(final IAxisMember parent) {
		return getMostRecentVersion().getChildrenIterator(parent);
	}

	public int estimateLevelCardinality(final int levelOrdinal) {
		return getMostRecentVersion().estimateLevelCardinality(levelOrdinal);
	}

	public int estimateChildren(final IAxisMember parent) {
		return getMostRecentVersion().estimateChildren(parent);
	}

	@Override
	public String toString() {
		// Uses getHierarchyInfo, so the text reflects whichever version is most recent.
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName());
		b.append("(info=").append(getHierarchyInfo());
		b.append(')');
		return b.toString();
	}

}
