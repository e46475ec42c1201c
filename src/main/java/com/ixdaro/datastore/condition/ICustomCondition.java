package com.ixdaro.datastore.condition;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordReader;

/**
 * Custom condition interface, to be implemented in order to be used in queries on a {@link
 * com.selsaren.store.IDatastore Datastore}.
 */
public interface ICustomCondition extends ICondition {

	/**
	 * Passes the dictionary of a dictionarized field.
	 *
	 * @param field The field index with the corresponding dictionary
	 * @param dictionary The dictionary
	 */
	void onDictionary(int field, IDictionary<Object> dictionary);

	/**
	 * This method takes as an input a record that can be read.
	 *
	 * @param reader The record to evaluate
	 * @return true if it matches the condition, false otherwise
	 */
	boolean evaluate(IRecordReader reader);
}
