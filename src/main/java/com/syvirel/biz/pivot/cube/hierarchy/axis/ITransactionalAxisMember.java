package com.syvirel.biz.pivot.cube.hierarchy.axis;

import java.util.Map;

/**
 * An axis member that has transactional content support: members can be added to a transaction, and members can be in an
 * intermediary state for which they are considered non-alive. It also allows discarding the members partly or
 * completely.
 *
 */
public interface ITransactionalAxisMember extends IParentAxisMember {

	/**
	 * Get the number of elements that contributed to that member
	 * <p>
	 * may be useful to know if we've reached the root
	 * or
	 * if the axis has been updated since the last time
	 *
	 * @return the number of contributors
	 */
	long getContributorsCount();

	/**
	 * Returns the transactional children of this member, at its latest state.
	 *
	 * @return The children.
	 */
	@Override
	Map<Object, ? extends ITransactionalAxisMember> getChildren();

	/**
	 * Retrieves the child or creates it if it doesn't exist yet
	 *
	 * @param path
	 *            the key or a separated value of the child to fetch
	 * @return the corresponding child
	 */
	@Override
	ITransactionalAxisMember retrieveChild(String path);

	/**
	 * Clones this member and all its children.
	 *
	 * @return A clone of this member, cloned recursively.
	 */
	@Override
	ITransactionalAxisMember clone();

	/**
	 * Unlike the overrides above, this adds to the contract, so every transactional axis member,
	 * including the ones returned by clone(), must implement it.
	 */
	int getDeepestLevel();

}
