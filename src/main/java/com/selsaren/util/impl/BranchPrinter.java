package com.selsaren.util.impl;

import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.IVersionProcedure;

import gnu.trove.set.TLongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prints the branches of a version history as a tree. For each branch, it prints only the epoch
 * it was created on, its first epoch and its latest epoch; a released epoch is surrounded by
 * parentheses.
 */
public class BranchPrinter {

	private BranchPrinter() {}

	/**
	 * Prints the branches of a history.
	 *
	 * @param history the history
	 * @return the tree of branches
	 */
	public static String print(final IVersionHistory<?> history) {
		// First and latest epoch of each branch.
		final Map<String, long[]> bounds = new TreeMap<>();
		final IVersionProcedure<IVersion> collect = version -> {
			final long[] branchBounds = bounds.computeIfAbsent(version.getEpoch().getBranch(), k -> new long[] { Long.MAX_VALUE, Long.MIN_VALUE });
			branchBounds[0] = Math.min(branchBounds[0], version.getEpochId());
			branchBounds[1] = Math.max(branchBounds[1], version.getEpochId());
			return true;
		};
		history.forEachVersion(collect);
		history.getHeads().keySet().forEach(branch -> bounds.computeIfAbsent(branch, k -> new long[] { Long.MAX_VALUE, Long.MIN_VALUE }));
		final TLongSet notReleased = history instanceof IEpochHistory ? ((IEpochHistory) history).getNotReleasedEpochs() : null;
		final StringBuilder sb = new StringBuilder();
		for (final String branch : bounds.keySet()) {
			final String parent = history.getParentBranch(branch);
			if (parent == null || !bounds.containsKey(parent) || parent.equals(branch)) {
				print(sb, history, bounds, notReleased, branch, 0);
			}
		}
		return sb.toString();
	}

	private static void print(
			final StringBuilder sb,
			final IVersionHistory<?> history,
			final Map<String, long[]> bounds,
			final TLongSet notReleased,
			final String branch,
			final int depth) {
		final long[] branchBounds = bounds.get(branch);
		sb.append("  ".repeat(depth)).append(depth > 0 ? "+- " : "").append(branch);
		final String parent = history.getParentBranch(branch);
		if (depth > 0 && parent != null && branchBounds[0] != Long.MAX_VALUE) {
			final long[] created = { Long.MIN_VALUE };
			final IVersionProcedure<IVersion> latest = version -> {
				if (parent.equals(version.getEpoch().getBranch()) && version.getEpochId() < branchBounds[0]) {
					created[0] = Math.max(created[0], version.getEpochId());
				}
				return true;
			};
			history.forEachVersion(latest);
			// The branch was created on the latest epoch of its parent before its first epoch.
			if (created[0] != Long.MIN_VALUE) {
				sb.append(" created on ").append(epoch(created[0], notReleased));
			}
		}
		if (branchBounds[0] != Long.MAX_VALUE) {
			sb.append(": ").append(epoch(branchBounds[0], notReleased));
			if (branchBounds[1] != branchBounds[0]) {
				sb.append(" ... ").append(epoch(branchBounds[1], notReleased));
			}
		}
		sb.append(System.lineSeparator());
		final List<String> children = new ArrayList<>();
		for (final String other : bounds.keySet()) {
			if (!other.equals(branch) && branch.equals(history.getParentBranch(other))) {
				children.add(other);
			}
		}
		for (final String child : children) {
			print(sb, history, bounds, notReleased, child, depth + 1);
		}
	}

	private static String epoch(final long epoch, final TLongSet notReleased) {
		return notReleased == null || notReleased.contains(epoch) ? Long.toString(epoch) : "(" + epoch + ")";
	}

}
