package com.selsaren.store.record;

/**
 * Callers check isInPlaceWriteCurrentRowSupported before calling cloneInPlace or setRow.
 */
public interface IInPlaceWritableRecordSet extends IWritableRecordSet {

	/**
	 * Inform whether this writable record supports in place changes and the usage of  the
	 * {@link IWritableRecordSet#cloneInPlace cloneInPlace} and the {@link IWritableRecordSet#setRow setRow} methods.
	 *
	 * @return true if the record supports in place changes
	 */
	boolean isInPlaceWriteCurrentRowSupported();
}
