package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;
import java.util.Map;

/**
 * Skeleton of an {@link IParentAxisMember axis member} in an axis hierarchy. It is used as the base class for building a
 * {@link ITransactionalAxisMember transactional axis member} or an {@link IAxisMember immutable axis member}. It has a
 * value, children which are {@link IParentAxisMember parent axis member} instances.
 *
 */
public interface IParentAxisMember extends IAxisMember {

	/**
	 * Being an interface field, this is implicitly public, static and final, so every implementing
	 * member sees it without qualification.
	 */
	String EMPTY = "EMPTY";

	/**
	 * Retrieves the parent of this member.
	 *
	 * @return The parent
	 */
	@Override
	IParentAxisMember getParent();

	/**
	 * Returns the children of this member.
	 *
	 * @return The children map
	 */
	Map<Object, ? extends IParentAxisMember> getChildren();

	/**
	 * Retrieves the child or creates it if it doesn't exist yet
	 *
	 * @param path the path of the child to fetch
	 *
	 * @return the corresponding child
	 */
	IParentAxisMember retrieveChild(String path);

	/**
	 * Clears the content of the member.
	 * <p>
	 * Warning: Does not notify DictionaryManager
	 */
	void clear();

	/**
	 * Checks if the member is empty.
	 * <p>
	 * An empty member has no children. It is in an invalid state, as members from which are removed the last contributor
	 * are explicitly deleted from their parent.
	 *
	 * @return whether the member is empty
	 */
	boolean isEmpty();

	/**
	 * Checks if the member is a leaf.
	 * <p>
	 * A leaf has no children.
	 *
	 * @return whether the member is a leaf
	 */
	boolean isLeaf();

	/**
	 * Contributes the given member, and all its descendants to this member
	 *
	 * @param targetHierarchy The hierarchy into which union will be performed.
	 * @param mainPath the path of the member to merge.
	 * @param contributorId the id of the contributor.
	 *
	 * @throws ContributionException If any problem occurs during the processing of the merge.
	 */
	void contributeMember(IHierarchy targetHierarchy, Object[] mainPath, long contributorId) throws ContributionException;

	/**
	 * Contributes the given member, and all its descendants to this member
	 *
	 * @param targetHierarchy The hierarchy into which union will be performed.
	 * @param member the member to merge.
	 * @param path the position of the member to merge in the whole hierarchy.
	 * @param withLeafMember whether the leaf children should be contributed as well ?
	 */
	void contribute(IHierarchy targetHierarchy, IParentAxisMember member, Object[] path, boolean withLeafMember);

	/**
	 * Contributes the given member.
	 *
	 * @param targetHierarchy The hierarchy into which union will be performed.
	 * @param member The member to merge.
	 * @param underlyingSubJacent whether or not measures must be merged.
	 */
	void contribute(IHierarchy targetHierarchy, IAxisMember member, boolean underlyingSubJacent);

	/**
	 * Merges `other` into this member. If `keepLeaves` is false, only values on childs member are merged.
	 *
	 * @param targetHierarchy The hierarchy into which merge will be performed.
	 * @param sourceHierarchy The source hierarchy.
	 * @param other The other member.
	 * @param keepLeaves Whether to consider leaf members.
	 * @param addedMembers The list of members added by the merge.
	 * @param modifiedMembers The list of modified members.
	 *
	 * @throws MergeException If any problem occurs during the processing of the merge.
	 */
	void merge(IHierarchy targetHierarchy, IHierarchy sourceHierarchy, IParentAxisMember other, boolean keepLeaves, List<IMember> addedMembers, List<IMember> modifiedMembers)
			throws MergeException;

	/**
	 * Merges `other` member value onto this member. this and other are assumed to be aligned childrens.
	 *
	 * @param targetHierarchy The hierarchy into which merge will be performed.
	 * @param sourceHierarchy The source hierarchy.
	 * @param other The other member.
	 * @param keepDrillthrough Whether to keep leaf members drillthrough.
	 */
	void mergeMemberValues(IHierarchy targetHierarchy, IHierarchy sourceHierarchy, IParentAxisMember other, boolean keepDrillthrough);

	/**
	 * Merges `other` member value onto this member, when this member is leaf
	 *
	 * @param targetHierarchy The hierarchy into which merge will be performed.
	 * @param sourceHierarchy The source hierarchy.
	 * @param other The other member.
	 * @param keepDrillthrough Whether to keep drillthrough.
	 */
	void mergeLeafMemberValues(IHierarchy targetHierarchy, IHierarchy sourceHierarchy, IParentAxisMember other, boolean keepDrillthrough);

	/**
	 * Clones this member and all its children.
	 *
	 * @return A clone of this member, cloned recursively.
	 */
	@Override
	IParentAxisMember clone();

}
