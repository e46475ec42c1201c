package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A table of the data cube referenced in a query.
 * <p>
 * A main table can reference actual tables on other parts of the schema through its joins.
 * Uniquely identifies actual base stores from the schema by their name along with the possible
 * list of joins to traverse to access them.
 */
@Data
@RequiredArgsConstructor
public final class ReferencedTable {

	/**
	 * Wrapper for single tables
	 *
	 * @param table the datatable
	 * @return the reference to the datatable
	 */
	public static ReferencedTable wrapSingleTable(final IDataTable table) {
		// A single table has no joins and an empty path, so its depth is 0 and its actual table
		// name is its own.
		return new ReferencedTable(List.of(), table.getName(), JoinPath.empty());
	}

	/**
	 * Follows the path in order from baseStore. For each join name it takes the first join with
	 * that name whose source is the current table, then moves to that join's target. An empty path
	 * yields no joins. An unknown name, or a join that does not start at the current table, throws
	 * IllegalArgumentException.
	 */
	public static ReferencedTable fromSchema(
			final IDatabaseSchema schema,
			final String baseStore,
			final JoinPath joinPath) {
		final List<ITableJoin> relationShips = new ArrayList<>();
		String currentStore = baseStore;
		for (final String joinName : joinPath.asList()) {
			final String currentStoreName = currentStore;
			final ITableJoin relation =
					schema
							.getJoins()
							.stream()
							.filter(r -> r.getName().equals(joinName))
							.filter(r -> r.getSourceTableName().equals(currentStoreName))
							.findFirst()
							.orElseThrow(() -> new IllegalArgumentException(
									"No join with name "
											+ (joinName)
											+ " starting from table "
											+ (currentStoreName)));
			relationShips.add(relation);
			currentStore = relation.getTargetTableName();
		}
		// Equality ignores joins, so two references with the same base store and path are equal.
		return new ReferencedTable(relationShips, baseStore, joinPath);
	}

	/**
	 * Stores the join traversed to reach the table.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private final List<? extends ITableJoin> joins;
	/**
	 * Stores the base store name
	 */
	private final String baseStore;
	/**
	 * The join path to reach this table from the main one
	 */
	private final JoinPath joinPath;

	/**
	 * @return the name of the actual table in the schema referenced by the join traversed to reach this one
	 */
	public String getActualTableName() {
		// With joins A->B and B->C from base A, this returns C.
		return joins.isEmpty() ? baseStore : joins.get(joins.size() - 1).getTargetTableName();
	}

	/**
	 * @return the number of joins stored to reach this table from the main table
	 */
	public int getDepth() {
		return joins.size();
	}

	/**
	 * Returns a copy of this table where the last join has been removed.<br>
	 * In case of the main table, this method simply returns {@code null}.
	 *
	 * @return a reduced depth copy of this table or {@code null} if this table is the main table
	 */
	public ReferencedTable getPreviousTable() {
		if (joins.isEmpty()) {
			return null;
		}
		final int previousSize = joins.size() - 1;
		final List<? extends ITableJoin> joinsWithoutLast = joins.subList(
				0,
				previousSize
		);
		// The sublist is a view over this table's joins. The parent path keeps joinPath one step
		// shorter, in step with the joins.
		return new ReferencedTable(joinsWithoutLast, baseStore, joinPath.getParent());
	}

	/**
	 * The last join traversed, or null for the main table.
	 */
	public ITableJoin getPreviousJoin() {
		if (joins.isEmpty()) {
			return null;
		}
		return joins.get(joins.size() - 1);
	}

	/**
	 * @param name the name of the field
	 * @return a reachable field reference in this table for the given name
	 */
	public ReachableField getField(final String name) {
		// The field is addressed by base store and path, not by the actual table name.
		return new ReachableField(baseStore, joinPath, name);
	}
}
