package com.selsaren.store.query.plan.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.store.query.plan.IStoreQueryPlanToBe;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Default implementation of the {@link IStoreQueryPlanToBe} interface.
 * 
 */
@DeprecatedApi (forRemoval="6.1.0", rationale = "Unused class considered as internal, deprecated as part of the datastore module cleaning")
@Deprecated(forRemoval=true, since="6.0.4")
public class QueryPlanToBe implements IStoreQueryPlanToBe {
	
	/**
	 * The nodes before the current child, in order of creation of each sibling,
	 * or an empty array, if all the siblings should get a link with
	 * the last child at once.
	 */
	protected final int[] childBefore;
	/**
	 * The nodes after the current child in order of creation of
	 * each sibling,
	 * or an empty array, if all the siblings link with an
	 * additional tuple and should be created all at once.
	 */
	protected final int[] childAfter;

	/**
	 * The simplest query plan to be, that supposes the first node already exists.
	 * 
	 * @param childBefore
	 * 			The length of the array defines the number of nodes to be added at
	 * 			the previous level, the values in the array defines the child ordinal.
	 * 	e.g. {0, 0} means that two new nodes need to be added in the path, and
	 *  they will be added as the first child of the first tuple 
	 * @param childAfter
	 * 			The link to add from the previous level. 
	 * 			The length of the array defines the number of nodes to be added.
	 */
	public QueryPlanToBe(int[] childBefore, int[] childAfter) {
		super();
		this.childBefore = childBefore;
		this.childAfter = childAfter;
	}
		
	/**
	 * vertical query plan, for path like [0, 1], 
	 * but the root node (0) already exists
	 */
	public static QueryPlanToBe firstChildBefore() {
		return new QueryPlanToBe(new int[] {0}, new int[] {});
	}

	/**
	 * vertical query plan, for path like [1, 0], 
	 * but the root node (0) already exists
	 */
	public static QueryPlanToBe firstChildAfter() {
		return new QueryPlanToBe(new int[] {}, new int[] {0});
	}

	/**
	 * query plan with no child before or after
	 */
	public static QueryPlanToBe noChild() {
		return new QueryPlanToBe(new int[] {}, new int[] {});
	}

	@Override
	public Collection<IStoreQueryPlanToBe> insertAfter(int newChild) {
		Collection<IStoreQueryPlanToBe> result = new ArrayList<>(childAfter.length + 1);
		// Gives one plan per insertion position, so n existing after-children yield n+1 plans. For
		// example, {0} with newChild 1 gives {1, 0} and {0, 1}.
		for (int i = 0; i < childAfter.length + 1; i++) {
			result.add(new QueryPlanToBe(childBefore, insert(childAfter, i, newChild)));
		}
		return result;
	}
	
	/**
	 * Inserts in a copy of the array
	 * @param pos An index so that 0 <= pos <= into.length
	 */
	protected int[] insert(int[] into, int pos, int val) {
		// The input array is never modified, so plans can share their arrays. For example,
		// inserting 9 into {4, 5} at position 1 gives {4, 9, 5}.
		int[] result = new int[into.length + 1];
		System.arraycopy(into, 0, result, 0, pos);
		System.arraycopy(into, pos, result, pos + 1, into.length - pos);
		result[pos] = val;
		return result;
	}
	
	/**
	 * Insert a child before the others
	 */
	@Override
	public IStoreQueryPlanToBe insertBefore(int newChild) {
		// Unlike insertAfter, a new before-child is only ever placed first.
		return new QueryPlanToBe(insert(childBefore, 0, newChild), childAfter);
	}

	@Override
	public int[] getBefore() {
		return childBefore;
	}

	@Override
	public int[] getAfter() {
		return childAfter;
	}
}
