package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * The description of an {@link IComparator} to set on a {@link ILevelInfo}.
 * </p>
 * 
 */
public interface IComparatorDescription extends IClone<IComparatorDescription>, Serializable, IDescription {

	/**
	 * Get the plugin key of the {@link IComparator}.
	 * @return the plugin key
	 */
	String getPluginKey();

	/**
	 * Set the plugin key of the {@link IComparator}.
	 * 
	 * @param pluginKey the plugin key to set
	 * @return <code>this</code>
	 */
	IComparatorDescription setPluginKey(String pluginKey);

	/**
	 * Get the orders for a comparator.
	 * @return the orders for a comparator.
	 */
	List<IComparatorOrderDescription> getOrders();

	/**
	 * Set the orders for a comparator.
	 * 
	 * @param orders
	 *            the orders to set.
	 * @return <code>this</code>
	 */
	IComparatorDescription setOrders(List<IComparatorOrderDescription> orders);
}
