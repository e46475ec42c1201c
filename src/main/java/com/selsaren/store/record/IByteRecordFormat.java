package com.selsaren.store.record;

/**
 * Narrows only the varargs newRecord to return a byte record.
 */
public interface IByteRecordFormat extends IRecordFormat {

	/**
	 * Return new un-linked byte record
	 *
	 * @param values array of field values
	 * @return byte record
	 */
	@Override
	public IByteRecord newRecord(Object ... values);

}
