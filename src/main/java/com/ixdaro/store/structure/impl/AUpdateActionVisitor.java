package com.ixdaro.store.structure.impl;

import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.DatastoreStructuralTransaction;
import com.selsaren.store.impl.MetadataRewriteContext;
import com.selsaren.store.impl.StorePartitionBase;

import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Base class for update action visitors.
 */
public abstract class AUpdateActionVisitor implements IUpdateActionVisitor {

	/**
	 * The transaction which will be committed.
	 */
	protected final DatastoreStructuralTransaction datastoreTransaction;

	/** The context used to rewrite the metadata. */
	protected final MetadataRewriteContext context;

	/**
	 * Constructs a visitor updating the bases of the given store of the given transaction.
	 *
	 * @param datastoreTransaction The transaction to update.
	 * @param context              The context that holds the metadata to rewrite.
	 */
	protected AUpdateActionVisitor(
			final DatastoreStructuralTransaction datastoreTransaction,
			final MetadataRewriteContext context
	) {
		this.datastoreTransaction = datastoreTransaction;
		this.context = context;
	}

	/**
	 * Updates each base of a store by using the given updater.
	 *
	 * <p>Only one instance of each different base is updated.
	 * If a base is the same across versions and partitions, it will be updated only once.
	 *
	 * <p>The given field updater is applied to all bases, regardless of the partition they belong to.
	 * If the action requires partition-specific changes, use {@link #updateEachBase} instead.
	 *
	 * @param storeName     The name of the store to edit.
	 * @param baseExtractor A function that extracts a base from an
	 *                      {@link com.ixdaro.store.IInternalStorePartitionVersion partition version}.
	 * @param baseUpdater   A function that updates a base object.
	 * @param <T>           The type of the base object to mutate.
	 */
	protected <T> void updateEachBase(
			final String storeName,
			final Function<IInternalStorePartitionVersion, T> baseExtractor,
			final UnaryOperator<T> baseUpdater
	) {
		// Adapts the partition-independent updater to the partition-aware form by ignoring the
		// partition id, so both overloads follow the same per-base rules.
		this.updateEachBase(storeName, baseExtractor, (pid, base) -> baseUpdater.apply(base));
	}

	/**
	 * Updates each base of a store by using the given updater.
	 *
	 * <p>Only one instance of each different base is updated.
	 * If a base is the same across versions and partitions, it will be updated only once.
	 *
	 * <p>The given field updater is applied to all bases, regardless of the partition they belong to.
	 *
	 * @param storeName       The name of the store to edit.
	 * @param baseExtractor   A function that extracts a base from an
	 *                        {@link com.ixdaro.store.IInternalStorePartitionVersion partition version}.
	 * @param baseUpdater     A function that updates a base object.
	 * @param <T>             The type of the base object to mutate.
	 */
	protected <T> void updateEachBase(
			final String storeName,
			final Function<IInternalStorePartitionVersion, T> baseExtractor,
			final MetadataRewriteContext.IBaseUpdater<T> baseUpdater
	) {
		// The guarantee that each distinct base is updated only once comes from the context; this
		// class only forwards to it.
		this.context.updateEachBase(storeName, baseExtractor, baseUpdater);
	}

	/**
	 * Updates each partition of a store in place.
	 * <p>
	 * <b>All versions</b> sharing the same partition will refer to the same updated base.
	 *
	 * <p>The mutator is applied to each partition base and the result is kept the same.
	 *
	 * @param storeName The name of the store to edit.
	 * @param updater   The mutator to apply to each partition base.
	 */
	protected void updateEachPartitionInPlace(
			final String storeName,
			final MetadataRewriteContext.IBaseConsumer<StorePartitionBase> updater
	) {
		// Extracts the partition base itself, so the consumer receives a StorePartitionBase for
		// each partition.
		this.updateEachBaseInPlace(storeName, IInternalStorePartitionVersion::getBase, updater);
	}

	/**
	 * Updates in-place each base of a store by using the given updater.
	 *
	 * <p>The updater is applied to all bases, regardless of the partition they belong to.
	 *
	 * @param storeName     The name of the store to edit.
	 * @param baseExtractor A function that extracts a base from an
	 *                      {@link com.ixdaro.store.IInternalStorePartitionVersion partition version}.
	 * @param updater       A function that handles each base to update and applies modifications to it.
	 * @param <T>           The type of the base object to mutate.
	 */
	protected <T> void updateEachBaseInPlace(
			final String storeName,
			final Function<IInternalStorePartitionVersion, T> baseExtractor,
			final MetadataRewriteContext.IBaseConsumer<T> updater
	) {
		// Each base is visited, then replaced through updateBase. The consumer mutates the
		// instance handed over by updateBase, and that same instance becomes the new base.
		this.context.forEachBase(
				storeName,
				baseExtractor,
				(pid, base) -> this.context.updateBase(base, updatedBase -> {
					// The consumer must never receive the extracted base itself. Otherwise the
					// in-place mutation would land on the object still referenced before the
					// update. This is only checked when assertions are enabled.
					assert base != updatedBase;
					updater.accept(pid, updatedBase);
					return updatedBase;
				})
		);
	}

	/**
	 * @param storeName The name of a store.
	 * @return The metadata of the given store.
	 */
	protected IStoreMetadata getPreviousStoreMetadata(final String storeName) {
		// Reads the metadata as it was before this transaction, not the metadata being rewritten.
		return this.datastoreTransaction.getPreviousDatastoreMetadata().getStoreMetadata(storeName);
	}

	/**
	 * @return The current epoch mapper.
	 */
	protected IEpochMapper getEpochMapper() {
		return this.datastoreTransaction.getEpochMapper();
	}
}
