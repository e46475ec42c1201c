package com.ixdaro.database.api.schema;

import com.selsaren.fwk.services.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * This class allows to retrieve {@link IDataTable}s, {@link IDataTableField}s and {@link ITableJoin}s from an
 * {@link IDatabaseSchema}.
 *
 * <p>In particular, it makes it easier to follow a {@link JoinPath} to reach a given table, and to get all the fields
 * that are reachable from one table.
 */
public final class DatabaseEntityResolver<
		TableT extends IDataTable, FieldT extends IDataTableField>
	implements
		IDatabaseSchemaEntityResolver
{

	/**
	 * The managed schema.
	 */
	private final IDatabaseSchema schema;

	/**
	 * @param name A table qualified name.
	 * @return The associated {@link TableT}
	 * @throws NotFoundException If the table is not found
	 */
	@Override
	public TableT getTable(String name) {
		// Same lookup as the interface default, but typed as TableT so callers need no cast.
		final TableT table = findTable(name);
		if (table == null) {
			throw new NotFoundException(
					String.format("%s was not found in %s", name, schema.getTables().keySet()));
		} else {
			return table;
		}
	}

	@Override
	public TableT getTable(final String baseStore, final JoinPath path) {
		// An empty path returns the base table itself. Each step finds the join by name from the
		// current table and moves to its target, so the first missing table or join ends the walk
		// with NotFoundException.
		TableT table = getTable(baseStore);
		for (final String joinName : path.asList()) {
			final ITableJoin tableJoin = getJoin(table.getName(), joinName);
			table = getTable(tableJoin.getTargetTableName());
		}
		return table;
	}

	/**
	 * @param name A table qualified name.
	 * @return The associated {@link TableT} or {@code null} if not found.
	 */
	@Nullable
	@Override
	public TableT findTable(String name) {
		// Unchecked cast: a table of another type is not caught here but fails with
		// ClassCastException where the caller uses it as TableT.
		return (TableT) schema.getTables().get(name);
	}


	@Override
	public ITableJoin getJoin(final String sourceTable, final String joinName) {
		// Join names are unique per source table, so at most one join matches and findFirst takes
		// it.
		return getJoinsStartingFrom(sourceTable).stream()
				.filter(j -> j.getName().equals(joinName))
				.findFirst()
				.orElseThrow(() -> new NotFoundException("No join with name " + joinName + " starting from table " 	+ sourceTable));
	}

	private List<ITableJoin> getJoinsStartingFrom(final String tableName) {
		return schema.getJoins()
				.stream()
				.filter(join -> join.getSourceTableName().equals(tableName))
				.collect(Collectors.toList());
	}



	@Override
	public FieldT getField(final ReachableField field) {
		final TableT targetTable = getTable(field.getBaseStore(), field.getJoinPath());
		return getFieldFromTable(targetTable, field.getFieldName());
	}

	@Override
	public FieldT getField(final StoreField field) {
		final TableT targetTable = getTable(field.getStore());
		return getFieldFromTable(targetTable, field.getName());
	}

	private FieldT getFieldFromTable(final IDataTable table, final String fieldName)
			throws NotFoundException {
		return (FieldT) table.getField(fieldName);
	}

	@Override
	public Collection<FieldPath> getAllReachableFields(final String baseStore,
			final JoinPath prefix) {
		final List<FieldPath> reachableFields = new ArrayList<>();
		// Paths are popped from the head and appended at the tail, so the walk is breadth-first.
		// Fields of the prefix table come first, then those of shorter paths before longer ones.
		final Deque<JoinPath> pathsToVisit = new LinkedList<>();
		pathsToVisit.add(prefix);
		while (!pathsToVisit.isEmpty()) {
			final JoinPath currentPath = pathsToVisit.pop();
			final IDataTable table = getTable(baseStore, currentPath);
			reachableFields.addAll(getTableFieldsWithPath(table, currentPath));
			for (final ITableJoin join : getJoinsStartingFrom(table.getName())) {
				pathsToVisit.add(currentPath.append(join.getName()));
			}
		}
		return reachableFields;
	}

	private List<FieldPath> getTableFieldsWithPath(final IDataTable table, final JoinPath path) {
		return table.getFields()
				.stream()
				.map(field -> new FieldPath(path, field.getName()))
				.collect(Collectors.toList());
	}

	/**
	 * @param schema The database schema to use.
	 */
	public DatabaseEntityResolver(final IDatabaseSchema schema) {
		this.schema = schema;
	}

	@Override
	public IDatabaseSchema getSchema() {
		return schema;
	}
}
