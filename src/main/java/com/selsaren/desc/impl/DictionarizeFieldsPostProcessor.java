package com.selsaren.desc.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.literal.ILiteralType;
import com.selsaren.store.ConfigurationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Post processor switching to dictionary mode the matching fields.
 */
public class DictionarizeFieldsPostProcessor extends ADictionarizeFieldPostProcessor {

	/** Fields to dictionarize */
	protected final Collection<ReachableField> fields;

	/**
	 * Fields to update per store. Used to check if we found them all
	 */
	protected Map<String, Set<String>> changedFields;

	/**
	 * Constructor.
	 *
	 * @param fields The fields to dictionarize.
	 */
	public DictionarizeFieldsPostProcessor(final Collection<ReachableField> fields) {
		this.fields = fields;
	}

	@Override
	protected boolean shouldDictionarize(IStoreDescription store, IFieldDescription field, ILiteralType type) {
		// Check if we need to check this field
		final Set<String> fields = changedFields.get(store.getName());
		// remove both answers and marks the field as found, so whatever is left in the map after
		// the pass was never matched.
		return fields != null && fields.remove(field.getName());
	}

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		// The pending map is per-call state kept on the instance, so one instance must not run two
		// process calls at once.
		this.changedFields = listFieldsToUpdate(original);
		// The finally block clears the map even when processing or the check throws.
		try {
			final IDatastoreSchemaDescription result = super.process(original);
			// Checked only after the full pass, so all missing fields are reported together in one
			// exception.
			ensureAllFieldsWereProcessed();
			return result;
		} finally {
			//Free
			this.changedFields = null;
		}
	}

	/**
	 * List the field by store to dictionarize
	 *
	 * @param schema The schema.
	 * @return Each field to dictionarize per store.
	 */
	protected Map<String, Set<String>> listFieldsToUpdate(final IDatastoreSchemaDescription schema) {
		// Used to resolve reachable field into actual store names
		final DirectedMultiGraph<String, String, String> strGraph = createGraph(schema);
		// Fields resolving to the same store share one name set and duplicates collapse; a bad
		// join path throws before any store is processed.
		final Map<String, Set<String>> changedStores = this.fields.stream()
				.map(field -> resolve(field, strGraph))
				.collect(Collectors.groupingBy(StoreField::getStore,
						Collectors.mapping(StoreField::getName, Collectors.toCollection(HashSet::new))));

		return changedStores;
	}

	/**
	 * Throws a {@link ConfigurationException} if any field was not processed.
	 */
	protected void ensureAllFieldsWereProcessed() {
		final ConfigurationException error = new ConfigurationException(
				"Some fields could not be dictionarized",
				"Check that those exist in the referenced stores");
		for (Map.Entry<String, Set<String>> entry : this.changedFields.entrySet()) {
			if (!entry.getValue().isEmpty()) {
				for (String field : entry.getValue()) {
					error.addSuppressed(new ConfigurationException(
							"Could not dictionarize the field "
									+ field
									+ " because the store "
									+ entry.getKey()
									+ " has no field with this name.",
							"It usually happens when building a cube level based on a field that does not exist."));
				}
			}
		}
		// The parent error is thrown only when at least one missing field was attached to it as
		// suppressed.
		if (error.getSuppressed().length > 0) {
			throw error;
		}
	}
}
