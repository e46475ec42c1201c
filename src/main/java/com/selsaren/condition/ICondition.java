package com.selsaren.condition;

import com.ixdaro.database.api.schema.FieldPath;

import java.io.Serializable;
import java.util.List;

/**
 * A condition on the records of a store, as written in the queries. The conditions are built with
 * {@link com.selsaren.condition.impl.BaseConditions}, then compiled against the stores.
 */
public interface ICondition extends Serializable {

	/**
	 * @return the paths of the fields the condition reads
	 */
	List<FieldPath> getFieldPaths();

}
