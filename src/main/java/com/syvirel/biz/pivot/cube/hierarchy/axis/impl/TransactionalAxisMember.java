package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The mutable member of an axis hierarchy while a transaction builds it: it counts its
 * contributions and holds its children by discriminator. A member whose count drops to zero is
 * removed from its parent.
 */
public class TransactionalAxisMember extends AxisMember implements ITransactionalAxisMember {

	private static final long serialVersionUID = 1L;

	/** The deepest level of the hierarchy: a member at this depth is a leaf. */
	protected final int deepestLevel;

	/** The number of contributions to this member. */
	protected long contributorsCount;

	/** The children by discriminator. */
	protected Map<Object, ITransactionalAxisMember> children = new HashMap<>();

	/**
	 * @param discriminator the discriminator
	 * @param name the name
	 * @param levelInfo the level of the member
	 * @param parent the parent, {@code null} on the first level
	 * @param deepestLevel the deepest level of the hierarchy
	 */
	public TransactionalAxisMember(
			Object discriminator,
			String name,
			ILevelInfo levelInfo,
			ITransactionalAxisMember parent,
			int deepestLevel) {
		super(discriminator, name, levelInfo, parent);
		this.deepestLevel = deepestLevel;
	}

	@Override
	public ITransactionalAxisMember getParent() {
		return (ITransactionalAxisMember) super.getParent();
	}

	@Override
	public long getContributorsCount() {
		return contributorsCount;
	}

	@Override
	public int getDeepestLevel() {
		return deepestLevel;
	}

	@Override
	public Map<Object, ? extends ITransactionalAxisMember> getChildren() {
		return children;
	}

	@Override
	public ITransactionalAxisMember retrieveChild(String path) {
		for (final ITransactionalAxisMember child : children.values()) {
			if (child.getName().equals(path)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void clear() {
		for (final ITransactionalAxisMember child : children.values()) {
			child.clear();
		}
		children.clear();
		contributorsCount = 0;
	}

	/**
	 * A leaf is empty without contributions, another member without non-empty child.
	 */
	@Override
	public boolean isEmpty() {
		if (isLeaf()) {
			return contributorsCount <= 0;
		}
		for (final ITransactionalAxisMember child : children.values()) {
			if (!child.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isLeaf() {
		return getDepth() >= deepestLevel;
	}

	/**
	 * Gets the child of a discriminator, created if missing.
	 *
	 * @param targetHierarchy the hierarchy creating the child
	 * @param discriminator the discriminator
	 * @return the child
	 */
	protected ITransactionalAxisMember getOrCreateChild(IHierarchy targetHierarchy, Object discriminator) {
		ITransactionalAxisMember child = children.get(discriminator);
		if (child == null) {
			child = ((AxisHierarchy) targetHierarchy).createMember(discriminator, discriminator.toString(), this);
			children.put(child.getDiscriminator(), child);
		}
		return child;
	}

	/** Removes a child left empty. */
	private void pruneChild(ITransactionalAxisMember child) {
		if (child.isEmpty()) {
			children.remove(child.getDiscriminator());
		}
	}

	/**
	 * Adds a number of contributions (negative to remove them) to this member and to the members
	 * of the path below it. Members left without contribution are removed.
	 */
	@Override
	public void contributeMember(IHierarchy targetHierarchy, Object[] mainPath, long contributorId) throws ContributionException {
		contributorsCount += contributorId;
		if (!isLeaf() && getDepth() + 1 < mainPath.length) {
			final ITransactionalAxisMember child = getOrCreateChild(targetHierarchy, mainPath[getDepth() + 1]);
			child.contributeMember(targetHierarchy, mainPath, contributorId);
			pruneChild(child);
		}
	}

	/**
	 * Contributes a member of another hierarchy, found at the given path, with its descendants.
	 * Above the member, only the path is created; the counts are added when requested.
	 */
	@Override
	public void contribute(IHierarchy targetHierarchy, IParentAxisMember member, Object[] path, boolean withLeafMember) {
		if (withLeafMember && member instanceof ITransactionalAxisMember) {
			contributorsCount += ((ITransactionalAxisMember) member).getContributorsCount();
		}
		if (isLeaf()) {
			return;
		}
		final int depth = getDepth();
		if (depth + 1 < path.length) {
			// Still above the contributed member
			getOrCreateChild(targetHierarchy, path[depth + 1]).contribute(targetHierarchy, member, path, withLeafMember);
		} else {
			for (final IParentAxisMember memberChild : member.getChildren().values()) {
				final Object[] childPath = Arrays.copyOf(path, path.length + 1);
				childPath[path.length] = memberChild.getDiscriminator();
				getOrCreateChild(targetHierarchy, memberChild.getDiscriminator())
						.contribute(targetHierarchy, memberChild, childPath, withLeafMember);
			}
		}
	}

	/**
	 * Contributes the path of a member: the members of the path are created, and counted once
	 * more when requested.
	 */
	@Override
	public void contribute(IHierarchy targetHierarchy, IAxisMember member, boolean underlyingSubJacent) {
		if (underlyingSubJacent) {
			contributorsCount++;
		}
		if (!isLeaf() && getDepth() < member.getDepth()) {
			final Object[] path = member.getObjectPath();
			getOrCreateChild(targetHierarchy, path[getDepth() + 1]).contribute(targetHierarchy, member, underlyingSubJacent);
		}
	}

	/**
	 * Merges the members of another hierarchy into this one: they are removed when
	 * {@code keepLeaves} is set, added otherwise.
	 */
	@Override
	public void merge(
			IHierarchy targetHierarchy,
			IHierarchy sourceHierarchy,
			IParentAxisMember other,
			boolean keepLeaves,
			List<IMember> addedMembers,
			List<IMember> modifiedMembers) throws MergeException {
		if (keepLeaves) {
			MergeUtils.removeMerge(targetHierarchy, sourceHierarchy, this, other, modifiedMembers);
		} else {
			MergeUtils.addMerge((AxisHierarchy) targetHierarchy, sourceHierarchy, this, other, addedMembers);
		}
	}

	/**
	 * Adds the contributions of another member to this one, or removes them when
	 * {@code keepDrillthrough} (the removal flag) is set.
	 */
	@Override
	public void mergeMemberValues(IHierarchy targetHierarchy, IHierarchy sourceHierarchy, IParentAxisMember other,
			boolean keepDrillthrough) {
		final long otherCount = other instanceof ITransactionalAxisMember
				? ((ITransactionalAxisMember) other).getContributorsCount()
				: 1L;
		contributorsCount += keepDrillthrough ? -otherCount : otherCount;
	}

	@Override
	public void mergeLeafMemberValues(IHierarchy targetHierarchy, IHierarchy sourceHierarchy, IParentAxisMember other,
			boolean keepDrillthrough) {
		mergeMemberValues(targetHierarchy, sourceHierarchy, other, keepDrillthrough);
	}

	/**
	 * @return a copy of this member and of its descendants
	 */
	@Override
	public TransactionalAxisMember clone() {
		return cloneWithParent(getParent());
	}

	private TransactionalAxisMember cloneWithParent(ITransactionalAxisMember parent) {
		final TransactionalAxisMember clone = new TransactionalAxisMember(discriminator, getName(), levelInfo, parent, deepestLevel);
		clone.contributorsCount = contributorsCount;
		for (final Iterator<ITransactionalAxisMember> it = children.values().iterator(); it.hasNext();) {
			final ITransactionalAxisMember child = it.next();
			final ITransactionalAxisMember childClone = child instanceof TransactionalAxisMember
					? ((TransactionalAxisMember) child).cloneWithParent(clone)
					: child.clone();
			clone.children.put(childClone.getDiscriminator(), childClone);
		}
		return clone;
	}

}
