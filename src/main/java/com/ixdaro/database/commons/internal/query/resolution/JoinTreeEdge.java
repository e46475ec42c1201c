/*
 * Holds one join-tree edge (the join, its type and the target node) and prints it as a
 * tab-indented lowercase join name, an arrow, then the target node.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.commons.api.schema.JoinType;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class JoinTreeEdge {
	private final JoinTreeNode targetTable;
	private final ITableJoin join;
	private final JoinType joinType;

	public void buildToString(StringBuilder builder, int indentationLevel) {
		builder.append("\n")
				.append("\t".repeat(indentationLevel))
				.append(join.getName().toLowerCase(Locale.ROOT))
				.append("->");
		// The target receives the same indentationLevel, so this edge adds no extra indentation
		// itself.
		targetTable.buildToString(builder, indentationLevel);
	}


}
