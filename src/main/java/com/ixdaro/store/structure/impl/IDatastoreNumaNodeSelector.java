package com.ixdaro.store.structure.impl;

import com.selsaren.store.part.INumaNodeSelector;

import gnu.trove.map.TIntIntMap;

/**
 * {@link INumaNodeSelector} supplemented with additional methods.
 */
public interface IDatastoreNumaNodeSelector extends INumaNodeSelector {

	/**
	 * @param other the other selector
	 * @param column2pivot mapping from columns to pivot fields
	 * @return <code>true</code> iff a structure in this datastore is compatible with a new data
	 *         structure to add to the datastore.
	 *         <p>
	 *         Two structure selectors are said to be compatible when two structures with these
	 *         respective structure selectors will always be registered in the same chunk,
	 *         populated from the same data batch. This is used to optimize event processing by
	 *         filtering out data batches for chunks where there is nothing to do with them.
	 *         <p>
	 *         They are compatible if a stream of data, targeted at any set of transactional stores
	 *         and registered in separate chunks, where the associated points are not compatible,
	 *         cannot conflict in one single transaction.
	 */
	boolean isImpliedBy(IDatastoreNumaNodeSelector other, TIntIntMap column2pivot);

	/**
	 * @return the cardinality of the underlying pivot field.
	 */
	int getCardinality();

}
