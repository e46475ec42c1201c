package com.selsaren.concurrent.cancellable.impl;

import java.util.Collection;

/**
 * Visitor of a graph of completers, see
 * {@link CancellableCountedCompleterWithChildren#visitCompletersRecursively(CompleterVisitor)}.
 */
public interface CompleterVisitor {

	/**
	 * Visits a completer met for the first time.
	 *
	 * @param completer the completer
	 * @param id the id of the completer in the visit
	 * @param depth the depth of the completer from the first one
	 * @return the completers to visit next, may be {@code null}
	 */
	Collection<CancellableCountedCompleterWithChildren<?>> visitNewChild(
			CancellableCountedCompleterWithChildren<?> completer,
			int id,
			int depth);

	/**
	 * Visits a completer already met.
	 *
	 * @param completer the completer
	 * @param id the id given to the completer when first met
	 * @param depth the depth of the completer from the first one
	 * @return the completers to visit next, may be {@code null}
	 */
	Collection<CancellableCountedCompleterWithChildren<?>> visitSeenChild(
			CancellableCountedCompleterWithChildren<?> completer,
			int id,
			int depth);

}
