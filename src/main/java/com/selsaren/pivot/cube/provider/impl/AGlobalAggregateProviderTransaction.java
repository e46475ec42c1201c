package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;

import java.util.concurrent.CountedCompleter;

/**
 * Base implementation for aggregate provider transactions that aggregates both INSTANCE and GLOBAL measures.<br>
 * Provide contribution and removal {@link IGlobalAggregateCollector} for partitioned tasks.
 *
 */
public abstract class AGlobalAggregateProviderTransaction<
		B extends IGlobalAggregateProviderBase,
		C extends IGlobalAggregateCollector>
		implements
		IGlobalAggregateProviderTransaction {

	/** the base */
	protected final B base;
	/**
	 * The contributions collector.
	 *
	 */
	protected C contributionCollector;
	/**
	 * The removals collector.
	 *
	 */
	protected C removalCollector;

	/**
	 * Constructor
	 *
	 * @param base the immutable base.
	 */
	protected AGlobalAggregateProviderTransaction(final B base) {
		this.base = base;
		// Collectors are created from the constructor, so subclass overrides run before the
		// subclass's own fields are initialized.
		this.contributionCollector = createContributionCollector();
		this.removalCollector = createRemovalCollector();
	}

	/**
	 * Return a new collector to track added points.
	 *
	 * @return new collector to track added points.
	 */
	protected abstract C createContributionCollector();

	/**
	 * Return a new collector to track removed points.
	 *
	 * @return new collector to track removed points.
	 */
	protected abstract C createRemovalCollector();

	@Override
	public boolean isEmpty() {
		// Empty only when neither collector holds any point.
		return this.contributionCollector.isEmpty() && this.removalCollector.isEmpty();
	}

	@Override
	public IGlobalAggregateCollector getAddsCollector() {
		// Returns null after prepareCommit if the collector was empty.
		return this.contributionCollector;
	}

	@Override
	public IGlobalAggregateCollector getRemovalsCollector() {
		return this.removalCollector;
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// Synchronous form: it runs the async variant and then blocks on the sync until it
		// completes.
		final CompletionSync sync = new CompletionSync();

		asyncPrepareCommit(sync, epoch);

		sync.invoke();
	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// Once this has run, the getter of an empty collector returns null.
		dereferenceEmptyCollectors();
	}

	/** Dereference the collectors if they are empty. */
	protected void dereferenceEmptyCollectors() {
		if (this.contributionCollector.isEmpty()) {
			this.contributionCollector = null;
		}
		if (this.removalCollector.isEmpty()) {
			this.removalCollector = null;
		}
	}

	@Override
	public void asyncRollback(CountedCompleter<?> sync) {
		rollback();
	}

	@Override
	public B getBase() {
		return this.base;
	}

}
