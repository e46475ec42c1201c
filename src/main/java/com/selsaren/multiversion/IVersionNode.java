package com.selsaren.multiversion;

/**
 * A node of a linked {@link IVersionHistory}, that holds a version and points to the previous, older
 * node.
 *
 * @param <V> the type of the version
 * @param <N> the type of the node
 */
public interface IVersionNode<V extends IVersion, N extends IVersionNode<V, N>> {

	/**
	 * @return the version held by the node, or {@code null} if it has been released
	 */
	V getVersion();

	/**
	 * @return the previous (older) node, or {@code null} if this is the oldest one
	 */
	N getPrevious();

	/**
	 * @return the history node describing the epoch of this node
	 */
	IHistoryNode getHistoryNode();

}
