package com.selsaren.store.record;

/**
 * A record spread over three arrays: primitive bytes, null flags and objects. Each offset says
 * where this record starts in its array, so reads must add it.
 */
public interface IByteRecord extends IRecord {

	/**
	 * Return primitive data array
	 *
	 * @return primitive data array
	 */
	public byte[] getPrimitiveData();

	/**
	 * Return offset inside primitive data array
	 *
	 * @return offset inside primitive data array
	 */
	public int getPrimitiveDataOffset();

	/**
	 * Return null flags
	 * @return null flags
	 */
	public byte[] getNullFlags();

	/**
	 * Return offset inside null flags
	 * @return offset inside null flags
	 */
	public int getNullFlagsOffset();

	/**
	 * Return Object data array
	 *
	 * @return Object data array
	 */
	public Object[] getObjectData();

	/**
	 * Return offset inside Object data array
	 *
	 * @return offset inside Object data array
	 */
	public int getObjectDataOffset();

}
