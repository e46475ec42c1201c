package com.selsaren.desc.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.graph.impl.GraphUtils;
import com.selsaren.store.ConfigurationException;

/**
 * Abstract implementation of {@link IDatastoreSchemaDescriptionPostProcessor}.
 */
public abstract class ADatastoreSchemaDescriptionPostProcessor implements IDatastoreSchemaDescriptionPostProcessor {

	/**
	 * Resolve the given {@link ReachableField} into a {@link StoreField} from the context of base though the given
	 * graph.
	 *
	 * @param field The {@link ReachableField} to resolve.
	 * @param graph The graph to use.
	 * @return The resolved {@link StoreField}
	 * @throws ConfigurationException if the reference path of {@code field} cannot be navigated.
	 */
	public static StoreField resolve(final ReachableField field, final IDirectedMultiGraph<String, String, String> graph) {
		final String baseStore = field.getBaseStore();
		final String fieldName = field.getFieldName();
		// An empty join path means the field lives on the base store, so no graph lookup is made
		// and an unknown base store is not detected here.
		if (field.getJoinPath().isEmpty()) {
			return new StoreField(baseStore, fieldName);
		} else {
			// Resolve the actual store name
			final String storeName;
			// A broken path from GraphUtils surfaces as IllegalArgumentException; it is rethrown
			// as a ConfigurationException that names the whole path and keeps the cause.
			try {
				storeName = GraphUtils.getKey(
						baseStore,
						field.getJoinPath().asList(),
						graph,
						"reference",
						"store");
			} catch (final IllegalArgumentException e) {
				throw new ConfigurationException("Could not find store referenced by path '" + field + "'.",
						"Check that the name of the initial store and all reference names are correct. See cause for the exact issue.",
						e);
			}
			return new StoreField(storeName, fieldName);
		}

	}

	/**
	 * Creates a graph representing the given {@link IDatastoreSchemaDescription}.
	 *
	 * @param description The description to replicate.
	 *
	 * @return A graph containing all the stores and references.
	 */
	public static DirectedMultiGraph<String, String, String> createGraph(final IDatastoreSchemaDescription description) {
		final DirectedMultiGraph<String, String, String> graph = new DirectedMultiGraph<>();

		for (final IStoreDescription store : description.getStoreDescriptions()) {
			//We do store name as node to ease resolution
			graph.addNode(store.getName(), store.getName());
		}

		// Edges run from owner to target and carry the reference name, so resolve can walk a join
		// path reference by reference from the base store.
		for (final IReferenceDescription ref : description.getReferenceDescriptions()) {
			graph.addEdge(
					ref.getOwnerStore(),
					ref.getTargetStore(),
					ref.getName());
		}
		return graph;
	}

}
