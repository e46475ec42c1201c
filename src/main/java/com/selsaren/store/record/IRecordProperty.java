package com.selsaren.store.record;

import com.syvirel.fwk.IProperty;

/**
 * A record property.
 *
 */
public interface IRecordProperty extends IProperty {

	/**
	 * @return the record field index this property refers to.
	 */
	int getFieldIndex();

}
