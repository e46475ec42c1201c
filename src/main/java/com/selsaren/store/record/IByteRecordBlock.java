package com.selsaren.store.record;

/**
 * Arrays backing every row of the block, with no per-row offsets.
 */
public interface IByteRecordBlock extends IRecordBlock<IByteRecord> {

	/**
	 * Return primitive data
	 *
	 * @return primitive data
	 */
	public byte[] getPrimitiveData();

	/**
	 * Return null flags
	 *
	 * @return null flags
	 */
	public byte[] getNullFlags();

	/**
	 * Return Object data
	 *
	 * @return object data
	 */
	public Object[] getObjectData();
}
