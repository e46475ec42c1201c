package com.selsaren.plan.impl;

import com.selsaren.plan.ITransactionContent;
import com.selsaren.store.record.IRecordFormat;

/**
 * Abstract implementation of a transaction content
 *
 */
public abstract class AGenericTransactionContent implements ITransactionContent {

	/** The record format of the content */
	protected final IRecordFormat format;
	/** Flattening instructions computed for taken the transaction's content. */
	protected final int[] flatteningInstructions;
	/** The action ID of the content */
	protected final int selectionId;

	/**
	 *
	 * @param format {@link IRecordFormat} of this content.
	 * @param selectionId the ID of the selection that the content was targeted to
	 * @param flatteningInstructions the flattening instructions to use when reading base elements from the content stores
	 */
	protected AGenericTransactionContent(final IRecordFormat format,
										 final int selectionId,
										 final int[] flatteningInstructions) {
		// The instructions array is stored as passed, not copied, so the caller must not change it
		// while this content is in use.
		this.format = format;
		this.selectionId = selectionId;
		this.flatteningInstructions = flatteningInstructions;
	}

	/**
	 * Returns the selection ID passed to the constructor. Subclasses use it to tag everything they
	 * publish.
	 */
	@Override
	public int getSelectionId() {
		return this.selectionId;
	}
}
