package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Plugin evaluating the on-heap size of a hierarchy level based on its number of members.
 * 
 */
public class HierarchyMemberMemoryQuantifier extends AHierarchyMemberMemoryQuantifier {

	/** Approximated size of an axis member in the underlying base store hierarchy implementation */
	protected static final int MEMBER_SIZE = 196;

	/** Plugin key */
	public static final String PLUGIN_KEY = "HIERARCHY_MEMBER";

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public String description() {
		return "Plugin evaluating the on-heap size of a hierarchy level based on its number of members.";
	}
	
	@Override
	protected long estimate(int memberCount) {
		return estimateSize(memberCount);
	}

	/**
	 * With 1 member: log(1) = 0, exp(intercept) ≈ 105, so 28 + 105 + 196 = 329. With 0 members,
	 * log gives -Infinity, exp gives 0 and the result is 28.
	 */
	public static long estimateSize(int memberCount) {
		// Coefficients of the log-log regression of the parent map size
		final double slope = 0.962249399025046;
		final double intercept = 4.65613532796705;
		return 28L + Math.round(Math.exp(slope * Math.log(memberCount) + intercept))
				+ (long) memberCount * MEMBER_SIZE;
	}

	/**
	 * Builds sample maps of the sizes fed to the regression above so they can be inspected in a
	 * heap dump; it computes nothing itself.
	 */
	public static void main(String[] args) {
		final List<Map<Integer, Integer>> maps = IntStream
				.of(1, 5, 10, 25, 50, 100, 250, 500, 1000, 5_000)
				.mapToObj(i -> IntStream.range(0, i).boxed()
						.collect(Collectors.toMap(
								j -> j,
								j -> 1 + 2 * (int) j,
								(a, b) -> a,
								ConcurrentSkipListMap::new)))
				.collect(Collectors.toList());
		System.out.println("Done. Add a breakpoint here to run a heap-dump");
		maps.clear();
	}
}
