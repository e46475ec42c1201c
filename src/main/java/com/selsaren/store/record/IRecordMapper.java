package com.selsaren.store.record;

/**
 * A reusable view. setUnderlying repoints it and returns the same mapper, so calls can be chained.
 */
public interface IRecordMapper extends IRecordReader {

	/**
	 * Set the underlying record this mapper is pointing at.
	 *
	 * @param underlying underlying record
	 * @return this mapper
	 */
	public IRecordMapper setUnderlying(IRecordReader underlying);
}
