package com.selsaren.pivot.hierarchy.impl;

import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.selsaren.pivot.hierarchy.IHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;

/**
 * Base class for implementations of {@link IHierarchyTransaction}.
 *
 */
public abstract class AHierarchyTransaction<BaseT, CollectorT extends IHierarchyCollector> implements IHierarchyTransaction {
	
	/** The initial hierarchy */
	protected BaseT base;
	/** The members to be added */
	protected CollectorT addedDelta;
	/** The members to be removed */
	protected CollectorT removedDelta;
	/** The members added in this transaction */
	protected List<IMember> addedMembers;
	/** The members removed in this transaction */
	protected List<IMember> removedMembers;
	
	/**
	 * Constructor.
	 * 
	 * @param base the initial hierarchy
	 */
	protected AHierarchyTransaction(BaseT base) {
		// createContributionCollector and createRemovalCollector run inside this constructor,
		// before any subclass field initializers. Implementations of createCollector must
		// therefore not depend on subclass instance fields.
		this.base = base;
		this.addedDelta = createContributionCollector(base);
		this.removedDelta = createRemovalCollector(base);
	}
	
	
	@Override
	public boolean isEmpty() {
		// Only the two deltas are checked. The added and removed member lists play no part in
		// emptiness.
		return this.addedDelta.isEmpty() && this.removedDelta.isEmpty();
	}
	
	@Override
	public void rollback() {
		// Rollback discards pending changes by replacing both collectors with fresh ones built
		// from the unchanged base.
		this.addedDelta = createContributionCollector(this.base);
		this.removedDelta = createRemovalCollector(this.base);
		// After a rollback, getAddedMembers and getRemovedMembers return null until a commit is
		// prepared again.
		this.addedMembers = null;
		this.removedMembers = null;
	}

	@Override
	public CollectorT getAddedDelta() {
		return this.addedDelta;
	}

	@Override
	public CollectorT getRemovedDelta() {
		return this.removedDelta;
	}
	
	@Override
	public List<? extends IMember> getAddedMembers() {
		// This is null before a commit is prepared and after rollback.
		return addedMembers;
	}
	
	@Override
	public List<? extends IMember> getRemovedMembers() {
		return removedMembers;
	}

	/**
	 * Builds an empty collector for recording additions to the hierarchy.
	 * Defaults to {@link #createCollector(Object)}.
	 * 
	 * @param base the hierarchy currently in use
	 * @return a fresh empty collector for contributions
	 */
	protected CollectorT createContributionCollector(BaseT base) {
		return createCollector(base);
	}
	
	/**
	 * Builds an empty collector for removals from the hierarchy
	 * Defaults to {@link #createCollector(Object)}.
	 * 
	 * @param base the hierarchy currently in use
	 * @return a fresh empty collector for removals
	 */
	protected CollectorT createRemovalCollector(BaseT base) {
		return createCollector(base);
	}
	
	/**
	 * Builds an empty collector.
	 * 
	 * @param base the hierarchy currently in use
	 * @return a fresh empty collector
	 */
	public abstract CollectorT createCollector(BaseT base);
	
}
