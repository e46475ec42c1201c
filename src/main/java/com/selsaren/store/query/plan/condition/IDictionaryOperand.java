package com.selsaren.store.query.plan.condition;

import gnu.trove.set.TIntSet;

/**
 * An operand of a dictionarized field, that gives the positions of its values in the dictionary.
 */
public interface IDictionaryOperand extends IOperand {

	/**
	 * @param parameters the parameters of the query
	 * @return the positions in the dictionary of the values of this operand with these parameters
	 */
	TIntSet getPositions(Object[] parameters);

}
