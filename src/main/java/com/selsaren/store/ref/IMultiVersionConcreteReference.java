package com.selsaren.store.ref;

import com.ixdaro.store.ref.IInternalConcreteReferenceVersion;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.store.IDroppableComponent;
import com.selsaren.store.IStoreMetadata;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

/**
 * {@link ITransactionalMultiVersion Multi-Version} {@link IConcreteReference}.
 */
public interface IMultiVersionConcreteReference
		extends
		ITransactionalMultiVersion, IDiscardableChunkComponent, IDroppableComponent {

	/**
	 * One counter is shared by every reference in the JVM. Each AConcreteReferenceBase built with
	 * the short constructor draws its instanceId from it, so ids are distinct across all
	 * references.
	 */
	LongSupplier ID_GENERATOR = IMultiVersionConcreteReference.createIdGenerator();

	/**
	 * The AtomicLong makes concurrent draws return distinct values without locking.
	 */
	private static LongSupplier createIdGenerator() {
		final AtomicLong counter = new AtomicLong();
		// incrementAndGet runs before the value is returned, so the first id is 1 and 0 is never
		// issued.
		return () -> counter.incrementAndGet();
	}

	/**
	 * Same as {@link IConcreteReference#getMetadata()}.
	 */
	IReferenceMetadata getMetadata();

	/**
	 * Same as {@link IConcreteReference#getOwnerPartitionId()}.
	 */
	int getOwnerPartitionId();

	/**
	 * Same as {@link IConcreteReference#getTargetPartitionId()}.
	 */
	int getTargetPartitionId();

	/**
	 * The overrides narrow the return types of ITransactionalMultiVersion, so callers get
	 * reference-specific versions and transactions without casting.
	 */
	@Override
	IConcreteReferenceVersion getMostRecentVersion();

	@Override
	IConcreteReferenceVersion commit(IEpoch transactionId);

	@Override
	IConcreteReferenceTransaction getTransaction();

	@Override
	IConcreteReferenceTransaction getOrCreateTransaction();

	/**
	 * @return The base of the implementation of the references.
	 */
	IConcreteReferenceBase getBase();

	/**
	 * Destroys all data in the reference.
	 *
	 * @return The action to do on the memory allocations contained in the reference after this multi-version struct is
	 *         closed
	 */
	Runnable destroy();

	/**
	 * Partially drop this reference.
	 */
	void drop();

	/**
	 * This method is called <b>after</b> the <code>newLatest</code> version has been committed to the chunk.
	 * <p>
	 * It still allows to perform some destruction or update of the concrete reference base.
	 *
	 * @param newLatest The version that has been committed.
	 */
	void commitNewLatest(IInternalConcreteReferenceVersion newLatest);

	/**
	 * This new reference should behave like the receiver, but a different metadata.
	 *
	 * @param returnListener A callback notified of the creation of the new concrete reference.
	 * @param metadata The new metadata.
	 * @param targetMetadata The updated metadata of the target store.<br>
	 *          Used to search where is located the unique index so it can be copied in the post-processor.
	 * @return An empty copy of the concrete reference without data (Mapping).
	 */
	IMultiVersionConcreteReference spawnWithNewMetadata(
			BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> returnListener,
			IReferenceMetadata metadata,
			IStoreMetadata targetMetadata);
}
