package com.ixdaro.database.composite.private_.structural;

import com.ixdaro.database.composite.internal.structural.IStructuralUpdater;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;

import java.util.function.Consumer;

/**
 * Implementation of {@link com.ixdaro.database.composite.internal.structural.IStructuralUpdater} that delegates to an underlying {@link IStructuralSchemaTransaction}.
 * Should work with any implementation of {@link IStructuralSchemaTransaction}
 *
 * @param <U> Updater type.
 */
public class DelegatingStructuralUpdater<U extends IDatabaseSchemaUpdater>
		implements IStructuralUpdater<U> {

	private final IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> underlyingTransaction;
	private final Class<U> updaterClazz;

	@Override
	public IStructuralUpdater<U> updateSchema(final Consumer<U> topologyChange) {
		// The cast happens only when the change is applied. A mismatched updater class fails here
		// with a ClassCastException, not at construction.
		underlyingTransaction.updateSchema(updater -> topologyChange.accept(updaterClazz.cast(updater)));
		// Returns this so further schema changes can be chained on the same transaction.
		return this;
	}

	/**
	 * Creates a {@link DelegatingStructuralUpdater}.
	 * @param underlyingTransaction The transaction the schema updates are delegated to.
	 * @param updaterClazz A {@link Class} representing the underlying known updater type in order to present the concrete class.
	 */
	public DelegatingStructuralUpdater(final IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> underlyingTransaction,
			final Class<U> updaterClazz) {
		this.underlyingTransaction = underlyingTransaction;
		this.updaterClazz = updaterClazz;
	}

}
