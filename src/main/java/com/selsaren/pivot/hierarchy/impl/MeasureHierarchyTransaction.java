/*
 * Records measure-hierarchy changes in collectors seeded from the base hierarchy. prepareCommit
 * merges the added delta into that base and passes it fresh lists, which the getters of the parent
 * class then expose as added and removed members; commit does nothing further.
 */
package com.selsaren.pivot.hierarchy.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyCollector;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyTransaction;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;

import java.util.ArrayList;

/**
 * Implementation of {@link IMeasureHierarchyTransaction} for measure hierarchies.
 *
 */
public class MeasureHierarchyTransaction extends AHierarchyTransaction<MeasureHierarchy, IMeasureHierarchyCollector> implements IMeasureHierarchyTransaction {

	/**
	 * Constructor.
	 * 
	 * @param base the initial hierarchy
	 */
	public MeasureHierarchyTransaction(MeasureHierarchy base) {
		super(base);
	}
	
	@Override
	public void prepareCommit(IEpoch epoch) {
		try {
			// New lists on every prepareCommit, so members from an earlier attempt, or lists
			// cleared by rollback, are never reused.
			this.addedMembers = new ArrayList<>();
			this.removedMembers = new ArrayList<>();
			this.base.merge(this.addedDelta, addedMembers, this.removedMembers, false);
		} catch (MergeException ex) {
			// Wraps the checked MergeException so it leaves prepareCommit unchecked.
			throw new IxdaRoRuntimeException(ex);
		}
	}

	@Override
	public void commit(IEpoch epoch) {
		// Nothing to do here.
	}

	@Override
	public IMeasureHierarchyCollector createCollector(MeasureHierarchy base) {
		// Each collector is a separate MeasureHierarchy with the base's hierarchy info and a new
		// list of its current members.
		return new MeasureHierarchy( base.getHierarchyInfo(), new ArrayList<>(base.retrieveMembers()));
	}
	
}
