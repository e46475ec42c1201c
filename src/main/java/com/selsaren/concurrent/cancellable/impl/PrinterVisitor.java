package com.selsaren.concurrent.cancellable.impl;

import java.util.Collection;

/**
 * {@link CompleterVisitor} that prints the completers that have not completed their work, one per
 * line, indented by depth.
 */
public class PrinterVisitor implements CompleterVisitor {

	/** The printed description. */
	protected final StringBuilder sb = new StringBuilder();

	/** The number of visited completers. */
	protected int visited;

	@Override
	public Collection<CancellableCountedCompleterWithChildren<?>> visitNewChild(
			final CancellableCountedCompleterWithChildren<?> completer,
			final int id,
			final int depth) {
		++this.visited;
		CancellableCountedCompleterWithChildren.indent(this.sb, depth)
				.append('#').append(id).append(' ').append(completer)
				.append(CancellableCountedCompleterWithChildren.NEWLINE);
		completer.describe(this.sb, depth);
		return completer.getActiveChildren();
	}

	@Override
	public Collection<CancellableCountedCompleterWithChildren<?>> visitSeenChild(
			final CancellableCountedCompleterWithChildren<?> completer,
			final int id,
			final int depth) {
		CancellableCountedCompleterWithChildren.indent(this.sb, depth)
				.append("see #").append(id)
				.append(CancellableCountedCompleterWithChildren.NEWLINE);
		return null;
	}

	/**
	 * Ends the visit, appending the number of visited completers.
	 */
	public void completeVisit() {
		this.sb.append(this.visited).append(" pending completer(s)");
	}

	/**
	 * @return the printed description
	 */
	public String getOuput() {
		return this.sb.toString();
	}

}
