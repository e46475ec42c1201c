package com.selsaren.store.record;

/**
 * supportsNulls tells callers whether null values may be passed to process.
 */
public interface ISingleFieldRecordProcedure extends IRecordProcedure {

	/**
	 * Indicates whether the procedure can process the null object.
	 *
	 * @return <code>true</code> if null objects can be accepted, else <code>false</code>
	 */
	boolean supportsNulls();

	/**
	 * @return the object towards if, when {@link java.util.Objects#equals(Object, Object)}, all values will
	 * have to be replaced by a primitive boolean (<code>true</code> if match, <code>false</code> otherwise)
	 */
	Boolean getConstantMatch();

}
