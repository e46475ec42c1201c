package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable implementation of {@link IBranchInfo}.
 */
public class BranchInfo implements IBranchInfo {

	/** The name of the branch. */
	protected final String name;

	/** The epoch of the parent branch this branch forked from. */
	protected final long forkPoint;

	/** The parent branch. */
	protected final String parentBranch;

	/** The first epoch of the branch. */
	protected final long start;

	/** The last epoch of the branch, shadow epochs included. */
	protected final long end;

	/** The last non-shadow epoch of the branch. */
	protected final long head;

	/**
	 * Constructor.
	 *
	 * @param name the name of the branch
	 * @param forkPoint the epoch of the parent branch this branch forked from
	 * @param parentBranch the parent branch
	 * @param start the first epoch of the branch
	 * @param end the last epoch of the branch
	 * @param head the last non-shadow epoch of the branch
	 */
	public BranchInfo(
			final String name,
			final long forkPoint,
			final String parentBranch,
			final long start,
			final long end,
			final long head) {
		this.name = name;
		this.forkPoint = forkPoint;
		this.parentBranch = parentBranch;
		this.start = start;
		this.end = end;
		this.head = head;
	}

	/**
	 * Constructor of a root branch made of a single epoch.
	 *
	 * @param name the name of the branch
	 * @param start the first epoch of the branch
	 */
	public BranchInfo(final String name, final long start) {
		this(name, IEpoch.NULL_EPOCH_ID, null, start, start, start);
	}

	/**
	 * @param branches branch infos
	 * @return the names of the given branches, in their order
	 */
	public static Set<String> extractBranchNames(final List<? extends IBranchInfo> branches) {
		final Set<String> names = new LinkedHashSet<>(branches.size());
		for (final IBranchInfo branch : branches) {
			names.add(branch.getName());
		}
		return names;
	}

	/**
	 * @param branches branch infos
	 * @return the given branches by name
	 */
	public static Map<String, IBranchInfo> asMap(final List<? extends IBranchInfo> branches) {
		final Map<String, IBranchInfo> map = new HashMap<>(branches.size());
		for (final IBranchInfo branch : branches) {
			map.put(branch.getName(), branch);
		}
		return map;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getParentBranch() {
		return this.parentBranch;
	}

	@Override
	public long getForkPoint() {
		return this.forkPoint;
	}

	@Override
	public long getStart() {
		return this.start;
	}

	@Override
	public long getEnd() {
		return this.end;
	}

	@Override
	public long getHead() {
		return this.head;
	}

	@Override
	public String toString() {
		return this.name + "[" + this.start + ", " + this.end + "] head=" + this.head
				+ (this.parentBranch == null ? "" : " forked from " + this.parentBranch + ":" + this.forkPoint);
	}

}
