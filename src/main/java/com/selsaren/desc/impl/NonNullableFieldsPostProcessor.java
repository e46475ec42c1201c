/*
 * Rewrites a datastore schema description so that a configured set of fields become non-nullable
 * and reject empty strings. process resolves each requested field to a store and field name,
 * groups the names by store, and rebuilds only the stores that have requested fields, reusing the
 * original references and dictionary groups. Within a store, a field is swapped for a copy only
 * when it is nullable or accepts empty strings, and each overridden property is logged.
 */
package com.selsaren.desc.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.graph.impl.DirectedMultiGraph;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * {@link ADatastoreSchemaDescriptionPostProcessor} to enforce non-nullable and non-empty string fields.
 */
public class NonNullableFieldsPostProcessor extends ADatastoreSchemaDescriptionPostProcessor {
	/** class logger */
	private static final Logger LOGGER = Logger.getLogger(NonNullableFieldsPostProcessor.class.getName());
	/** fields to process */
	protected final Collection<ReachableField> fields;

	/**
	 * Constructor
	 * @param fields fields to process
	 */
	public NonNullableFieldsPostProcessor(Collection<ReachableField> fields) {
		// The collection is read on every call to process, so its contents at that moment decide
		// which fields are enforced.
		this.fields = fields;
	}

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		// resolve uses this graph, built from the original schema, to turn each reachable field
		// into a StoreField.
		DirectedMultiGraph<String, String, String> strGraph = createGraph(original);
		// Groups resolved names by store; two paths ending at the same field collapse into one set
		// entry, e.g. both giving trade.price yields {trade=[price]}.
		Map<String, Set<String>> nonNullableFields = fields
				.stream()
				.map(field -> resolve(field, strGraph))
				.collect(Collectors.groupingBy(StoreField::getStore, Collectors.mapping(StoreField::getName, Collectors.toSet())));
		Collection<IStoreDescription> storeDescriptions = original
				.getStoreDescriptions()
				.stream()
				.map(store -> {
					Set<String> nonNullableFieldsForThisStore = nonNullableFields.get(store.getName());
					// Stores with no requested field are passed through as the same object, not
					// rebuilt.
					if (nonNullableFieldsForThisStore == null) {
						return store;
					}
					return processStore(store, nonNullableFieldsForThisStore);
				})
				.collect(Collectors.toList());
		// Only store descriptions can differ from the original.
		return new DatastoreSchemaDescription(storeDescriptions, original.getReferenceDescriptions(), original.getDictionaryGroups());
	}

	private IStoreDescription processStore(IStoreDescription originalStore, Set<String> nonNullableFieldsForThisStore) {
		// Field order is kept; requested names that match no field of this store are ignored,
		// since only existing fields are iterated.
		List<IFieldDescription> newDescriptions = originalStore.getFields().stream().map(field -> {
			if (nonNullableFieldsForThisStore.contains(field.getName())) {
				return processField(originalStore, field);
			}
			return field;
		}).collect(Collectors.toList());
		return StoreDescription.simpleBuilder(originalStore).fields(newDescriptions).build();
	}

	private IFieldDescription processField(IStoreDescription originalStore, IFieldDescription originalFieldDescription) {
		// A field that is already non-nullable and refuses empty strings is returned unchanged and
		// produces no log line.
		if (originalFieldDescription.isNullable() || originalFieldDescription.canBeEmptyString()) {
			return adaptField(originalStore, originalFieldDescription);
		}
		return originalFieldDescription;
	}

	private IFieldDescription adaptField(IStoreDescription originalStore, IFieldDescription originalFieldDescription) {
		// from copies every property, including content class and allocation settings, so build
		// keeps them instead of falling back to data type defaults.
		IFieldDescription adaptedField = FieldDescription.from(originalFieldDescription)
				.nullable(false)
				.supportEmptyString(false)
				.build();
		logChangeToField(originalStore, originalFieldDescription);
		return adaptedField;
	}

	private void logChangeToField(IStoreDescription originalStore, IFieldDescription originalFieldDescription) {
		// Nullable overrides log at INFO and empty-string overrides at FINE, so a field that was
		// both gets two messages; the guards skip building strings when a level is off.
		if (originalFieldDescription.isNullable() && LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("The field " + originalFieldDescription.getName() + " from store " + originalStore.getName() + " is nullable. The configuration has been overridden to enforce a non-nullable field.");
		}
		if (originalFieldDescription.canBeEmptyString() && LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("The field " + originalFieldDescription.getName() + " from store " + originalStore.getName() + " can be empty .The configuration has been overridden to enforce a non empty string.");
		}
	}

}
