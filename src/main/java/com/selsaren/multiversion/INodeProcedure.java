package com.selsaren.multiversion;

/**
 * Interface for procedures applied to a {@code node} of an {@link IVersionHistory}.
 *
 */
@FunctionalInterface
public interface INodeProcedure<N extends IVersionNode<? extends IVersion, N>> {
	/**
	 * Executes the procedure on the given Node.
	 *
	 * @param node the node to process.
	 * @return {@code true} if the processing should continue, {@code false} otherwise.
	 */
	boolean execute(N node);
}
