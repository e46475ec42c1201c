package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * The description of an {@link IComparatorOrder} to set in an {@link IComparatorDescription}.
 * </p>
 *
 */
public interface IComparatorOrderDescription extends IClone<IComparatorOrderDescription>, Serializable, IDescription {

	/**
	 * @return the order name
	 */
	String getName();
	/**
	 * @param name
	 * 			the order name
	 */
	void setName(String name);
	/**
	 * @return
	 * 			the value of the order
	 */
	List<?> getValue();

	/**
	 * @param value
	 * 			the value of the order
	 */
	void setValue(List<?> value);
}
