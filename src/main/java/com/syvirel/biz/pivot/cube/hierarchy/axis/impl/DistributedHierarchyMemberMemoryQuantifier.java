package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

/**
 * Plugin evaluating the on-heap size of a distributed hierarchy level based on its number of members.
 *
 */
public class DistributedHierarchyMemberMemoryQuantifier extends AHierarchyMemberMemoryQuantifier {

	/** Approximated size of a range information in a distributed hierarchy */
	protected static final int RANGE_SIZE = 48;

	/** Plugin key */
	public static final String PLUGIN_KEY = "DISTRIBUTED_HIERARCHY_MEMBER";
	
	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public String description() {
		return "Plugin evaluating the on-heap size of a distributed hierarchy level based on its number of members.";
	}

	@Override
	protected long estimate(int memberCount) {
		// Adds 48 per member for range information on top of the plain hierarchy estimate; with 1
		// member that is 329 + 48 = 377.
		return HierarchyMemberMemoryQuantifier.estimateSize(memberCount) + (long) memberCount * RANGE_SIZE;
	}
}
