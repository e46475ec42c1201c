/*
 * Builds an id-indexed lookup for a schema's stores from a graph keyed by store name. The
 * constructor reads the graph once: it sorts the node entries by store id to get the name list and
 * puts each node's metadata in an array at its id. Lookups by id then index the array directly,
 * while lookups by name first resolve the id through the graph. All fields are set in the
 * constructor and only read afterwards.
 */
package com.selsaren.store.impl;

import com.ixdaro.store.structure.IDatastoreSchema;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.UnmodifiableDirectedMultiGraph;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DatastoreSchemaMetadata implements IDatastoreSchemaMetadata, Serializable {

	private static final long serialVersionUID = 2L;

	/**
	 * The names of the stores of this schema.
	 */
	protected final Collection<String> storeNames;

	/**
	 * The store metadata, indexed by store id.
	 */
	protected final IStoreMetadata[] storesMetadata;
	/**
	 * The store graph.
	 */
	protected final IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> storeGraph;

	/**
	 * The database schema.
	 */
	protected final IDatastoreSchema databaseSchema;

	/**
	 * Creates the schema metadata.
	 *
	 * @param storeGraph     the schema store graph. Not null
	 * @param databaseSchema the schema description. Not null
	 */
	public DatastoreSchemaMetadata(
			final IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> storeGraph,
			final IDatastoreSchema databaseSchema) {
		final Collection<Map.Entry<String, IStoreMetadata>> storeEntries = storeGraph.getNodes();
		// Store names ordered by store id
		final Collection<String> storeNames = storeEntries
				.stream()
				.sorted(Comparator.comparingInt(entry -> entry.getValue().getId()))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
		this.storeNames = Collections.unmodifiableCollection(storeNames);

		// Sized by the highest id, not by the node count: ids 0 and 2 give a length of 3 with slot
		// 1 left null, and an empty graph gives 0.
		final int storeCount =
				storeEntries.stream().mapToInt(e -> e.getValue().getId()).max().orElse(-1) + 1;
		this.storesMetadata = new IStoreMetadata[storeCount];
		// Each node writes the slot at its own id, so if two nodes share an id, only the one
		// visited last is kept.
		storeGraph.forEachNode((k, v) -> this.storesMetadata[v.getId()] = v);

		this.storeGraph = new UnmodifiableDirectedMultiGraph<>(storeGraph);
		this.databaseSchema = databaseSchema;
	}

	@Override
	public int getStoreCount() {
		// Counts slots, including null gaps, so it can exceed the number of stores.
		return this.storesMetadata.length;
	}

	@Override
	public OptionalInt getMaxStoreId() {
		// Null gaps are skipped, and with no stores the result is empty.
		return Stream.of(this.storesMetadata).filter(Objects::nonNull).mapToInt(IStoreMetadata::getId).max();
	}

	@Override
	public Collection<String> getStoreNames() {
		return this.storeNames;
	}

	@Override
	public IStoreMetadata getStoreMetadata(final int storeId) {
		// An id outside the array throws ArrayIndexOutOfBoundsException, and an id that falls on a
		// gap returns null.
		return this.storesMetadata[storeId];
	}

	@Override
	public IStoreMetadata getStoreMetadata(final String storeName) {
		return this.storesMetadata[(this.getStoreId(storeName))];
	}

	@Override
	public IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> getStoreGraph() {
		return this.storeGraph;
	}

	@Override
	public int getStoreId(final String storeName) {
		Objects.requireNonNull(storeName, "Null store name");

		final IStoreMetadata store = this.storeGraph.get(storeName);
		// An unknown name fails here rather than returning missing metadata.
		if (store == null) {
			throw new IllegalArgumentException("No store exists with name: " + storeName);
		}

		return store.getId();
	}

	@Override
	public IDatastoreSchema asDatabaseSchema() {
		return this.databaseSchema;
	}
}
