package com.selsaren.store.record;

/**
 * Since the key may share contents with the source, changing the source can change the key.
 */
public interface IKeyRecordFormat extends IRecordFormat {

	/**
	 * Extract key from record.
	 * Note: the returned key may share field contents with the source record.
	 * @param record.
	 * @return key.
	 */
	public IRecord extractKey(IRecord record);

}
