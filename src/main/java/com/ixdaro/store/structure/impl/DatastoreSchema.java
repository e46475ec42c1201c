/*
 * Extends the generic database schema of tables and joins with per-table partitioning and NUMA
 * selector descriptions, looked up by table name. It also holds an entity resolver built over the
 * schema itself, and it always reports that it has no external table.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.commons.internal.schema.ADatabaseSchema;
import com.ixdaro.store.structure.IDatastoreSchema;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

/**
 * Implementation of {@link com.ixdaro.store.structure.IDatastoreSchema}.
 * <p>
 * Stores mappings (nodes) and references (edges) between datastore entities
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@EqualsAndHashCode(callSuper = true)
public class DatastoreSchema<TableT extends IDataTable> extends ADatabaseSchema<TableT> implements IDatastoreSchema {

	/**
	 * Held as the caller passed them, without a copy; through the Lombok annotation these fields
	 * and the superclass state take part in equals and hashCode.
	 */
	final Map<String, IPartitioningDescription> partitioningDescriptionByTable;
	final Map<String, INumaSelectorDescription> numaSelectorDescriptionByTable;

	final IDatabaseSchemaEntityResolver entityResolver;


	public DatastoreSchema(
			final Collection<? extends TableT> tables,
			final Collection<? extends ITableJoin> joins,
			final DatabaseId databaseId,
			final Map<String, IPartitioningDescription> partitioningDescriptionByTable,
			final Map<String, INumaSelectorDescription> numaSelectorDescriptionByTable
	) {
		super(tables, joins, databaseId);
		this.partitioningDescriptionByTable = partitioningDescriptionByTable;
		this.numaSelectorDescriptionByTable = numaSelectorDescriptionByTable;
		// Built last, after both maps are assigned, so those fields are already set when the
		// resolver is handed this schema during construction.
		this.entityResolver = new DatabaseEntityResolver<>(this);
	}

	@Override
	public Optional<IPartitioningDescription> getPartitioningDescription(final String tableName) {
		// A table missing from the map, or mapped to null, yields an empty Optional rather than
		// null.
		return Optional.ofNullable(this.partitioningDescriptionByTable.get(tableName));
	}

	@Override
	public Optional<INumaSelectorDescription> getNumaSelectorDescription(final String tableName) {
		return Optional.ofNullable(this.numaSelectorDescriptionByTable.get(tableName));
	}

	@Override
	public boolean hasExternalTable() {
		return false;
	}
}
