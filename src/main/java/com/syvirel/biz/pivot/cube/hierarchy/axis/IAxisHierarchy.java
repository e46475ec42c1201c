package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.Iterator;
import java.util.List;

/**
 * {@link IHierarchy Hierarchy} specialization for {@link IMember members} of type {@link IAxisMember}.
 * <p>
 * It is not advised to call this interface methods directly. Instead use {@link IMemberLoader}.
 */
public interface IAxisHierarchy extends IHierarchy {
	/**
	 * These overrides only narrow return types to IAxisMember. The level index and path rules stay
	 * those of IHierarchy. Implementations must return axis members, and callers get them without
	 * casting.
	 */
	@Override
	List<? extends IAxisMember> retrieveMembers(int level);

	/**
	 * Here the path holds discriminators, unlike the String[] overload below, which is given
	 * names.
	 */
	@Override
	List<? extends IAxisMember> retrieveMembers(Object[] path);

	/**
	 * Retrieves the elements of the next level of the given path.
	 *
	 * @param path the path the user wants to expand
	 * @return the list of the next level of the path
	 */
	@Override
	List<? extends IAxisMember> retrieveMembers(String[] path);

	/**
	 * level is the level index, as in retrieveMembers(int).
	 */
	@Override
	Iterator<? extends IAxisMember> membersIterator(int level);

	@Override
	Iterator<? extends IAxisMember> membersIterator(Object[] path);

	@Override
	Iterator<? extends IAxisMember> membersIterator(String[] path);

	/**
	 * Covers the same paths as membersIterator(Object[]), walked in reverse lexical order.
	 */
	@Override
	Iterator<? extends IAxisMember> reverseMembersIterator(Object[] path);

	/**
	 * Narrowed so that cloning an axis hierarchy still yields an IAxisHierarchy. The members list
	 * still accepts any IMember.
	 */
	@Override
	IAxisHierarchy cloneWithMembers(List<? extends IMember> members);

	/**
	 * Get the child of the parent in the hierarchy.
	 *
	 * @param parent        the parent element of the one we search
	 * @param discriminator the discriminator of the element we search
	 * @return the element of the given discriminator if it exists
	 */
	IAxisMember getChild(IAxisMember parent, Object discriminator);

	/**
	 * Retrieve the child with the toString representation provided, or null if there is no such member.
	 *
	 * @param parent                the parent of the member to retrieve.
	 * @param toStringRepresentation the name of the member to retrieve.
	 * @return The member corresponding to the parent and the name, or null if it could not be found.
	 */
	IAxisMember retrieveChild(IAxisMember parent, String toStringRepresentation);

	/**
	 * Gets the children of the parent in the hierarchy.
	 *
	 * @param parent the element the user wants to expand
	 * @return the list of the children of the parent if it exists
	 * @see IPoint
	 */
	List<? extends IAxisMember> getChildren(IAxisMember parent);

	/**
	 * Gets the children of the parent in the hierarchy.
	 * <p>
	 * The implementation is a distributed implementation so members are computed from local metadata
	 * and are not sorted efficiently. It is always preferable to use
	 * {@link #getChildren(IAxisMember)}
	 * and sort the collection in case of a single member.
	 *
	 * @param member the element the user wants to expand
	 * @return the iterator over children of the parent if it exists
	 * @see IPoint
	 */
	Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember member);

	/**
	 * Estimates the number of members in a level of the current branch of the measure hierarchy.
	 * <p>
	 * Estimating the maximum number of measures can be usefull when estimating the table's size or proposing an
	 * optimized aggregation strategy.
	 *
	 * @param depth the depth of the level whose cardinality we want to estimate.
	 * @return the number of members in the given level of the current branch.
	 */
	int estimateLevelCardinality(int depth);

	/**
	 * Estimates the number of children of the given parent
	 *
	 * @param parent architecture {@link IMember} whose children we are estimating
	 * @return the number of children of the given parent
	 */
	int estimateChildren(IAxisMember parent);

	/**
	 * Checks whether the level identified by the given id is the last level
	 * of a member.
	 * Note that the <em>last</em> level
	 * of a member is the max level among the ones
	 * for which this member can have children.
	 * <p>
	 * If this is true, then all children of members at this depth
	 * are of type {@link IAxisMember#getDiscriminator()} ==
	 * {@link IAxisMember#DATA_MEMBER_DISCRIMINATOR}
	 *
	 * @param levelDepth the depth of level to check
	 * @return whether it is a member's last level
	 */
	boolean hasMdxLeafMember(int levelDepth);

	/**
	 * Narrowed to IAxisMember, so the default member's discriminator, parent and depth are
	 * reachable without a cast.
	 */
	@Override
	IAxisMember getDefaultMember();
}
