package com.ixdaro.database.commons.internal.query.resolution;

import java.util.List;

import lombok.Data;

/**
 * A table of the join tree of a query, with the joins leading from it to the tables it brings
 * in.
 */
@Data
public class JoinTreeNode {

	/** The table. */
	private final ReferencedTable table;

	/** The joins from this table, each with the subtree of its target. */
	private final List<JoinTreeEdge> joinTargets;

	/**
	 * Appends the name of the table, then each join on its own line, one tab deeper.
	 *
	 * @param builder the builder to append to
	 * @param indentationLevel the indentation of the joins of the parent table
	 */
	public void buildToString(final StringBuilder builder, final int indentationLevel) {
		builder.append(this.table.getActualTableName());
		for (final JoinTreeEdge edge : this.joinTargets) {
			edge.buildToString(builder, indentationLevel + 1);
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		buildToString(builder, 0);
		return builder.toString();
	}
}
