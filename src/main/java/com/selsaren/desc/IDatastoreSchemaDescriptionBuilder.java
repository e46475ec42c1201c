package com.selsaren.desc;

import com.ixdaro.database.api.schema.StoreField;
import com.selsaren.util.impl.QfsArrays;

import java.util.Set;

/**
 * withStore is the first step. Its result also allows references, dictionary groups and build, so
 * at least one store is added before a schema can be built.
 */
public interface IDatastoreSchemaDescriptionBuilder {

	IBuildableDatastoreSchemaDescription withStore(IStoreDescription store);
	
	/**
	 * Builds the store description at once and adds the result, so the store builder must already
	 * be in a buildable state.
	 */
	default IBuildableDatastoreSchemaDescription withStore(IStoreDescriptionBuilder.ICanBuild builder) {
		return withStore(builder.build());
	}

	/**
	 * Intermediate interface for {@link IDatastoreSchemaDescription} building.
	 */
	public interface IBuildableDatastoreSchemaDescription extends IDatastoreSchemaDescriptionBuilder {

		/**
		 * Adds a reference to the schema.
		 * 
		 * @param reference The {@link IReferenceDescription reference description} to add.
		 * @return The current {@link IBuildableDatastoreSchemaDescription builder}.
		 */
		IBuildableDatastoreSchemaDescription withReference(IReferenceDescription reference);

		/**
		 * Adds a dictionary group.
		 * 
		 * @param fields the fields to agregate to a global dictionary.
		 * @return The current {@link IBuildableDatastoreSchemaDescription builder}.
		 */
		IBuildableDatastoreSchemaDescription withDictionaryGroup(final Set<StoreField> fields);

		/**
		 * Adds a dictionary group.
		 * 
		 * @param field1 the first field of the group
		 * @param field2 the second field of the group
		 */
		default IBuildableDatastoreSchemaDescription withSameDictionary(StoreField field1, StoreField field2) {
			// Two fields are placed in one group so that they share a single dictionary. Passing
			// the same field twice yields a group with one field.
			return withDictionaryGroup(QfsArrays.mutableSet(field1, field2));
		}

		/**
		 * Adds a dictionary group.
		 * 
		 * @param field1Store the store for the first field of the group
		 * @param field1 the first field of the group
		 * @param field2Store the store for the second field of the group
		 * @param field2 the second field of the group
		 */
		default IBuildableDatastoreSchemaDescription withSameDictionary(String field1Store, String field1, String field2Store, String field2) {
			// Each store name is paired with the field name that follows it, so the argument order
			// is store, field, store, field.
			return withSameDictionary(new StoreField(field1Store, field1), new StoreField(field2Store, field2));
		}

		/**
		 * Builder method.
		 * 
		 * @return the built schema description.
		 */
		IDatastoreSchemaDescription build();
	}
}
