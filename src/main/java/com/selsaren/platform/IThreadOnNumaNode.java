package com.selsaren.platform;

/**
 * A thread bound to a NUMA node.
 */
public interface IThreadOnNumaNode {

	/**
	 * @return The id of the NUMA node the thread is bound to
	 */
	int getNodeId();

}
