package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.util.IRangeUnion;

import java.util.Collection;
import java.util.Iterator;

/**
 * Multi-version wrapper around an {@link IAxisHierarchyBase base axis member}.
 * 
 * @see IMultiVersionHierarchy
 * 
 */
public interface IMultiVersionAxisMember {

	/**
	 * @return The decorated {@link IAxisMember axis member}
	 */
	IAxisMember getUnderlying();

	/**
	 * @return the parent of the member, if any.
	 */
	IMultiVersionAxisMember getParent();

	/**
	 * Indicates whether this member exists at the given epoch. Note that members can be discarded, either explicitly
	 * with {@link #discard(IRangeUnion.Range)} or because they are empty over the given range, so the epoch specified
	 * could be outside the range of existence of the member.
	 * 
	 * @param epochId the epoch
	 * @return true if the member exists at the given epoch.
	 */
	boolean exists(long epochId);

	/**
	 * Checks if this member exists for the given range
	 * @param fromEpochId the lower end of the range (excluded or included depending on the hierarchy)
	 * @param toEpochId the upper end of the range
	 * @return whether there is a member existing for this range
	 */
	boolean exists(long fromEpochId, long toEpochId);

	/**
	 * Return the child node with the matching key
	 * 
	 * @param key the key of the child
	 * @return the matching child
	 */
	IMultiVersionAxisMember getChild(Object key);

	/**
	 * Return the members that have existed during the members living span.
	 * A member can explicitly be removed if it is empty under request for a given range.
	 * If this member doesn't exist anymore for a given range, it will be removed from the returned list
	 * 
	 * @return the list of children members
	 * @deprecated Present for backward compatibility, but the use of the iterator is now encouraged to prevent unnecessary list allocation.
	 */
	@Deprecated(since = "6.0.5", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1", rationale = "Use iterator instead to ensure no unnecessary list allocation")
	Collection<? extends IMultiVersionAxisMember> getChildren();

	/**
	 * Retrieves an iterator on the live children. As children iteration must be fast, discarding a member while iterating on children might result in
	 * unpredictable results.
	 *
	 * @return An iterator on the live children.
	 */
	Iterator<? extends IMultiVersionAxisMember> getChildrenIterator();

	/**
	 * Retrieves an iterator on the live children in the reverse direction. As children iteration must be fast, discarding a member while iterating on children
	 * might result in unpredictable results.
	 *
	 * @return A reverse iterator on the live children.
	 */
	Iterator<? extends IMultiVersionAxisMember> getReverseChildrenIterator();

	/**
	 * Returns the number of children of this member, at its latest state.
	 * 
	 * @return the number of children
	 */
	int getChildrenCount();

	/**
	 * Retrieves the child matching the given path.
	 *
	 * @param epochId The epoch.
	 * @param path the key or a separated value of the child to fetch
	 *
	 * @return The child for the given path
	 */
	IMultiVersionAxisMember retrieveChild(long epochId, String path);

	/**
	 * Indicates whether this axis dimension is a leaf axis dimension (ie, it has no children) at the given epoch.
	 *
	 * @param epochId The epoch.
	 *
	 * @return Whether the axis dimension is a leaf.
	 */
	boolean isLeaf(long epochId);

	/**
	 * Discards this member over the given range, if it is the last alive member at the end of the range and should not be seen in the subsequent version.
	 * Recursively discards all they children.
	 *
	 * @param rangeToDiscard The range that should be discarded.
	 *
	 * @return the result of the discard.
	 */
	boolean discard(IRangeUnion.Range rangeToDiscard);

}
