package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IAggregateCollector;

/**
 * Factored out collector implementation.
 * <p>
 * It should be extended by collectors for specific aggregate providers.
 *
 */
public abstract class AAggregateCollector<
		BaseT extends AAggregateProviderBase,
		CollectorT extends AAggregateCollector<BaseT, CollectorT, TransactionT>,
		TransactionT extends AAggregateProviderTransaction<BaseT, CollectorT>>
		implements
		IAggregateCollector {

	/**
	 * The current transaction
	 */
	protected final TransactionT transaction;

	/**
	 * Constructor.
	 *
	 * @param transaction the current transaction
	 */
	protected AAggregateCollector(final TransactionT transaction) {
		// A collector stays bound to this one transaction for its whole life; getBase() always
		// resolves through it.
		this.transaction = transaction;
	}

	/**
	 * @return the current transaction
	 */
	@Override
	public TransactionT getTransaction() {
		return this.transaction;
	}

	/**
	 * @return the base of the transaction
	 * @see #getTransaction()
	 */
	public BaseT getBase() {
		return this.transaction.getBase();
	}
}
