package com.selsaren.plan.impl.operations;

import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.selection.IContinuousCompositeSelection;

/**
 * Base class for the operations publishing a selection at the transaction commit.
 *
 *
 */
public abstract class APublishOperation extends ATransactionOperation {
	/**
	 * Number of records in a block.
	 */
	public static final int BLOCK_SIZE = 1024;

	/**
	 * The {@link IContinuousCompositeSelection} to flatten.
	 */
	protected final IContinuousCompositeSelection view;
	/**
	 * Id of the {@link #view}.
	 */
	protected final int selectionId;

	/**
	 * Schema of the flattened records.
	 */
	protected final IRecordFormat format;

	/**
	 *
	 * @param name
	 * @param baseStore {@link #store}
	 * @param view {@link #view}
	 * @param selectionId {@link #selectionId}
	 * @param format {@link #format}
	 */
	protected APublishOperation(
			String name,
			IMultiVersionStore baseStore,
			IContinuousCompositeSelection view,
			int selectionId,
			IRecordFormat format) {
		// The name becomes the operation name returned by getName. The selectionId is the id of
		// the given view, and format is the schema of the flattened records.
		super(name, baseStore);
		this.view = view;
		this.selectionId = selectionId;
		this.format = format;
	}

}
