/*
 * Presents a directed multigraph of store versions keyed by store name, where node values read out
 * through values, entrySet, get, put and remove first pass through the schema version's
 * getUserStore. Every edge operation, key query, size check and bulk change goes straight to the
 * underlying graph, with reference metadata untouched. Writes through put, putAll and addNode
 * store the given value without conversion, so the underlying graph holds exactly what callers
 * pass in. The wrapper keeps no graph state of its own beyond the two references set in the
 * constructor.
 */
package com.selsaren.store.impl;

import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class UserStoreGraph implements IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata>  {

	protected final DatastoreSchemaVersion schemaVersion;

	protected final IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> underlying;

	/**
	 * Both references are stored as given and neither is checked for null here.
	 */
	public UserStoreGraph(final IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> underlying, final DatastoreSchemaVersion schemaVersion) {
		this.underlying = underlying;
		this.schemaVersion = schemaVersion;
	}

	@Override
	public Collection<IStoreVersion> values() {
		// A fresh HashSet is built on each call, so order is not kept, converted values that
		// compare equal collapse into one, and changes to the returned collection do not reach the
		// underlying graph.
		final Collection<IStoreVersion> values = new HashSet<>();
		for (final IStoreVersion sv : underlying.values()) {
			values.add(schemaVersion.getUserStore(sv));
		}
		return values;
	}

	@Override
	public Set<Map.Entry<String, IStoreVersion>> entrySet() {
		// Each entry is copied into a new HashMap with its value converted, and that map's entry
		// set is returned, so setValue or removal on the result changes only the copy.
		final Map<String, IStoreVersion> result = new HashMap<>();
		for (final Entry<String, IStoreVersion> e : underlying.entrySet()) {
			result.put(e.getKey(), schemaVersion.getUserStore(e.getValue()));
		}
		return result.entrySet();
	}

	@Override
	public IStoreVersion get(Object key) {
		final IStoreVersion sv = underlying.get(key);
		// The looked-up value is converted even when the key is absent, so the result for a
		// missing key depends on how getUserStore treats null.
		return schemaVersion.getUserStore(sv);
	}

	@Override
	public IStoreVersion put(String key, IStoreVersion value) {
		final IStoreVersion sv = underlying.put(key, value);
		// The new value is stored unconverted; only the previous value returned by the underlying
		// put goes through getUserStore, and remove likewise converts the removed value.
		return schemaVersion.getUserStore(sv);
	}

	@Override
	public IStoreVersion remove(Object key) {
		final IStoreVersion sv = underlying.remove(key);
		return schemaVersion.getUserStore(sv);
	}

	@Override
	public void addEdge(String from, String to, IReferenceMetadata edge) {
		underlying.addEdge(from, to, edge);
	}

	@Override
	public Collection<IReferenceMetadata> getSingleEdges() {
		return underlying.getSingleEdges();
	}

	@Override
	public void addNode(String key, IStoreVersion value) {
		underlying.addNode(key, value);
	}

	@Override
	public Collection<IReferenceMetadata> setEdge(String from, String to, Collection<IReferenceMetadata> edge) {
		return underlying.setEdge(from, to, edge);
	}

	@Override
	public void removeEdge(String from, String to) {
		underlying.removeEdge(from, to);
	}

	@Override
	public Collection<IReferenceMetadata> getEdge(String from, String to) {
		return underlying.getEdge(from, to);
	}

	@Override
	public Collection<Collection<IReferenceMetadata>> getEdges() {
		return underlying.getEdges();
	}

	@Override
	public String getTo(String from, Collection<IReferenceMetadata> edge) {
		return underlying.getTo(from, edge);
	}

	@Override
	public Map<String, Collection<IReferenceMetadata>> getEdgesFrom(String from) {
		return underlying.getEdgesFrom(from);
	}

	@Override
	public Map<String, Collection<IReferenceMetadata>> getEdgesTo(String to) {
		return underlying.getEdgesTo(to);
	}

	@Override
	public Set<String> getReachers(Set<String> included) {
		return underlying.getReachers(included);
	}

	@Override
	public Set<String> getReached(Set<String> included) {
		return underlying.getReached(included);
	}

	@Override
	public boolean hasEdge(String from, String to) {
		return underlying.hasEdge(from, to);
	}

	@Override
	public void moveKey(String from, String to) {
		underlying.moveKey(from, to);
	}

	@Override
	public IDirectedGraph<String, IStoreVersion, Collection<IReferenceMetadata>> filterEdges(Predicate<Collection<IReferenceMetadata>> filter) {
		// The returned graph comes straight from the underlying graph, so its node values are not
		// passed through getUserStore.
		return underlying.filterEdges(filter);
	}

	@Override
	public boolean isAcyclic() {
		return underlying.isAcyclic();
	}

	@Override
	public int size() {
		return underlying.size();
	}

	@Override
	public boolean isEmpty() {
		return underlying.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return underlying.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// Compares against the values held underneath, not the converted ones that get returns.
		return underlying.containsValue(value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends IStoreVersion> m) {
		underlying.putAll(m);
	}

	@Override
	public void clear() {
		underlying.clear();
	}

	@Override
	public Set<String> keySet() {
		return underlying.keySet();
	}

	@Override
	public boolean equals(Object o) {
		// Both equals and hashCode defer to the underlying graph, so this wrapper takes its
		// equality and hash from it.
		return underlying.equals(o);
	}

	@Override
	public int hashCode() {
		return underlying.hashCode();
	}
}
