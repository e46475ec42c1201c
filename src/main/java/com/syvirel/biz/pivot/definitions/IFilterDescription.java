package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;
import com.syvirel.fwk.filtering.ICondition;

import java.io.Serializable;

/**
 * <p>
 * The description of the {@link ICondition} to apply on a database selection.
 * </p>
 * 
 */
public interface IFilterDescription extends IClone<IFilterDescription>, Serializable, IDescription {

	/**
	 * @return the {@link ICondition} to apply on a database selection.
	 */
	ICondition getCondition();

	/**
	 * @param conditions
	 *            the {@link ICondition} to apply on a database selection to set.
	 */
	void setCondition(ICondition conditions);
}
