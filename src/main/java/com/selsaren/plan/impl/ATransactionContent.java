package com.selsaren.plan.impl;

import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.selection.ISelection;

import java.util.Collection;
import java.util.Map;

/**
 *
 * Abstract implementation of a {@link com.selsaren.plan.ITransactionContent}.
 *
 */
public abstract class ATransactionContent extends AGenericTransactionContent {

	/** Map of {@link IPartitionTransactionContent} per partition ID for which there is content to take into account. */
	protected final Map<Integer, IPartitionTransactionContent> partitionsContent;

	/** Base store on which the content has been taken from */
	protected final IMultiVersionStore baseStore;

	/**
	 * Constructor.
	 *
	 * @param baseStore Base store this content has been taken from.
	 * @param format  Format of this content.
	 * @param selectionId Selection ID this content was added for.
	 * @param selection Selection to use for filtering.
	 * @param previousVersion Previous version of the store (prior any of the following transaction operations) or null if no previous version.
	 */
	protected ATransactionContent(
			final IMultiVersionStore baseStore,
			final IRecordFormat format,
			final int selectionId,
			final ISelection selection,
			final IDatastoreSchemaVersion previousVersion) {
		// The flattening instructions come from the store metadata and the selection, and are set
		// before any partition content is created.
		super(format, selectionId, FlattenInstructionCreator.createInstructions(baseStore.getMetadata(), selection));
		this.baseStore = baseStore;
		// Called from the constructor, so subclass overrides run before their own fields are
		// initialized. They may use only the parameters and the fields set above, such as
		// baseStore, format, selectionId and flatteningInstructions.
		this.partitionsContent = createPartitionContents(baseStore, previousVersion);
	}

	protected abstract Map<Integer, IPartitionTransactionContent> createPartitionContents(IMultiVersionStore baseStore, IDatastoreSchemaVersion previousVersion);

	/**
	 * Returns the available partitions
	 *
	 * @return the set of available partition IDs
	 */
	@Override
	public Collection<Integer> getAvailablePartitionIds() {
		// Returns the map's own key set, which holds only partitions that have content.
		return this.partitionsContent.keySet();
	}

	/**
	 * Returns the content of the given partition
	 *
	 * @param partitionID the partition to fetch
	 * @return the partition content, or null if none
	 */
	@Override
	public IPartitionTransactionContent getPartitionContent(final int partitionID) {
		// Returns null for any partition ID absent from the map.
		return this.partitionsContent.get(partitionID);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[store = " + this.baseStore.toString() + ", available partitions = " + this.partitionsContent.keySet() + "]";
	}
}
