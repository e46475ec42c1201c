package com.selsaren.store.query.plan.condition;

import java.util.Set;

/**
 * The operand of a compiled condition: the value(s) a field is compared to, given either in the
 * condition itself or by the parameters of the query.
 */
public interface IOperand {

	/**
	 * @return whether this operand gives at most one value
	 */
	boolean hasAtMostOneValue();

	/**
	 * @param parameters the parameters of the query
	 * @return whether a record can match this operand with these parameters
	 */
	boolean canMatch(Object[] parameters);

	/**
	 * @param parameters the parameters of the query
	 * @return the values of this operand with these parameters
	 */
	Set<Object> getValue(Object[] parameters);

}
