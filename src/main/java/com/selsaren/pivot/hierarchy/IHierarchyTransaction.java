package com.selsaren.pivot.hierarchy;

import com.selsaren.multiversion.ITransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;

/**
 * A transaction is an immutable collection of multi-versioned, incremental, updates to a
 * {@link IHierarchy hierarchy}, usually shared between all the hierarchies of a hierarchical elements, and transactionally and atomically 
 * committed to/rolled back from the (multi-versioned) {@link IHierarchy} as a whole.
 *
 */
public interface IHierarchyTransaction extends ITransaction, IDeltaHierarchyContribution {

	/**
	 * @return The (transaction local) modifications to be added to matching elements.
	 */
	@Override
	IHierarchyCollector getAddedDelta();

	/**
	 * @return The (transaction local) modifications to be removed from matching elements.
	 */
	@Override
	IHierarchyCollector getRemovedDelta();
	
	/**
	 * @return The content of the {@link #getAddedDelta()}, translated as {@link IMember}, can be <code>null</code>.
	 */
	List<? extends IMember> getAddedMembers();

	/**
	 * @return The content of the {@link #getRemovedDelta()}, translated as {@link IMember}, can be <code>null</code>.
	 */
	List<? extends IMember> getRemovedMembers();
}
