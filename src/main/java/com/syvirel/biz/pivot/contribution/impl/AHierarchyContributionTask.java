/*
 * Abstract base for contribution tasks that carry two hierarchy collectors, one for additions and
 * one for removals, while the superclass takes the write lock around each doPerform call.
 */
package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.syvirel.biz.pivot.contribution.AContributionTaskWithLock;

import java.util.concurrent.locks.StampedLock;

public abstract class AHierarchyContributionTask extends AContributionTaskWithLock {

	protected final IHierarchyCollector addCollector;
	protected final IHierarchyCollector removalCollector;

	protected AHierarchyContributionTask(final StampedLock collectorLock, final IHierarchyCollector addCollector, final IHierarchyCollector removalCollector) {
		super(collectorLock);
		this.addCollector = addCollector;
		this.removalCollector = removalCollector;
	}

}
