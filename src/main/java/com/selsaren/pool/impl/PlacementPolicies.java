package com.selsaren.pool.impl;

/**
 * The policies placing the threads of the pools on the NUMA nodes.
 */
public enum PlacementPolicies {

	/** The threads run on any node. */
	FREE,

	/** The threads of each pool run on the node of the pool. */
	PLACED;

	/** The name of the system property selecting the policy. */
	public static final String POLICY_PROPERTY = "qfs.pool.policy";

	/** The selected policy, {@link #FREE} unless the system property says otherwise. */
	public static final PlacementPolicies SELECTED_POLICY =
			PlacementPolicies.valueOf(System.getProperty(POLICY_PROPERTY, FREE.name()).trim().toUpperCase());

}
