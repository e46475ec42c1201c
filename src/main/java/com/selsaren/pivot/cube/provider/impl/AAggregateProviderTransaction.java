package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;

import java.util.concurrent.CountedCompleter;

/**
 * Base implementation for aggregate provider transactions.<br>
 * Provide contribution and removal {@link IAggregateCollector} for partitioned tasks.
 *
 */
public abstract class AAggregateProviderTransaction<
		B extends IAggregateProviderBase,
		C extends IAggregateCollector>
		implements
		IAggregateProviderTransaction {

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
	protected AAggregateProviderTransaction(final B base) {
		this.base = base;
		// Both collectors are created from this constructor, so subclass overrides run before the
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
	public C getContributionCollector() {
		return this.contributionCollector;
	}

	@Override
	public C getRemovalCollector() {
		return this.removalCollector;
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		// Synchronous form: it runs the async variant and then blocks on the sync until it
		// completes.
		final CompletionSync sync = new CompletionSync();

		asyncPrepareCommit(sync, epoch);

		sync.invoke();
	}

	@Override
	public void asyncPrepareCommit(final CountedCompleter<?> sync, final IEpoch epoch) {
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
	public void asyncRollback(final CountedCompleter<?> sync) {
		rollback();
	}

	/**
	 * @return the base
	 */
	public B getBase() {
		return this.base;
	}
}
