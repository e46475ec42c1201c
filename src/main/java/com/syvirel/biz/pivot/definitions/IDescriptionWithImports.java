package com.syvirel.biz.pivot.definitions;

import java.util.Collection;
import java.util.List;

/**
 * Description that also allows to import values from previously defined
 * description.
 * <p>
 * It is not part of IDescription as only some descriptions are concerned.
 *
 */
public interface IDescriptionWithImports<T> extends IDescription {

	/**
	 * @return the list of values.
	 */
	List<T> getValues();

	/**
	 * @param values
	 *            values to add to the list
	 */
	void addValues(Collection<? extends T> values);
}
