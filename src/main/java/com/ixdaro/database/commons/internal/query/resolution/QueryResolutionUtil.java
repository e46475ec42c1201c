package com.ixdaro.database.commons.internal.query.resolution;

/** Utilities on the resolution of the queries. */
public final class QueryResolutionUtil {

	private QueryResolutionUtil() {}

	/**
	 * Finds in a join tree the table reaching the given table of the schema, looking at a table
	 * before the tables it joins.
	 *
	 * @param joinTree the join tree of a query
	 * @param tableName the name of the table in the schema
	 * @return the first table of the tree whose actual table is the given one
	 * @throws IllegalArgumentException if no table of the tree is the given one
	 */
	public static ReferencedTable findMultiRowVectorTable(final JoinTreeNode joinTree, final String tableName) {
		final ReferencedTable found = find(joinTree, tableName);
		if (found == null) {
			throw new IllegalArgumentException("The table " + tableName + " is not in the join tree " + joinTree);
		}
		return found;
	}

	private static ReferencedTable find(final JoinTreeNode node, final String tableName) {
		if (node.getTable().getActualTableName().equals(tableName)) {
			return node.getTable();
		}
		for (final JoinTreeEdge edge : node.getJoinTargets()) {
			final ReferencedTable found = find(edge.getTargetTable(), tableName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
