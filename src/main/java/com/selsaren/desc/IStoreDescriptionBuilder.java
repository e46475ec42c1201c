package com.selsaren.desc;

import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.part.ICanPartition;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.util.Properties;

/**
 *
 * Base interface for all the builders that build stores.
 *
 */
public interface IStoreDescriptionBuilder {

	/**
	 * Names the store. This is the first step of the builder.
	 *
	 * @param storeName the name of the store
	 * @return the next interface
	 */
	INamed withStoreName(String storeName);

	/**
	 * Listener called when removing a key that doesn't exist in the store.
	 */
	public interface IRemoveUnknownKeyListener {

		/**
		 * Called when a removed key is unknown to the store.
		 *
		 * @param key the removed key
		 * @param storeMetadata the store metadata
		 * @param dictionaryProvider the provider of the dictionaries of the store
		 * @param keyFields the fields of the key
		 * @param partitionId the id of the partition
		 */
		void onRemoveUnknownKey(int[] key, IStoreMetadata storeMetadata, IDictionaryProvider dictionaryProvider, int[] keyFields, int partitionId);
	}

	/**
	 * Interface of the builder once the store is named, allowing its fields to be added.
	 */
	public interface INamed extends ICanAddField<IUnkeyedTaggable> {

		/**
		 * Adds a vector field to the store.
		 */
		@Override
		IUnkeyedVectorField withVectorField(String fieldName, String subFieldType);
	}

	/**
	 * Helper interface to specify all the possible additional fields you can create with a vectorfield
	 *
	 * @param <R> the return type of the field
	 */
	public interface IVectorField<R> extends ICanAddField<R> {
		/**
		 * It is possible to define the size as default value, if the size is different, the vector will be automatically updated.
		 * Otherwise only null will be inserted as items of the vector.
		 *
		 * @param size
		 *
		 * @return the next interface
		 */
		IVectorField<R> ofSize(int size);

		/**
		 * Sets the delimiter used for itemization.
		 *
		 * @param delimiter
		 *
		 * @return the next interface
		 */
		IVectorField<R> withDelimiter(String delimiter);

		/**
		 * Sets the amount of vectors that are loaded/unloaded at the same time.
		 *
		 * @param blockSize
		 *
		 * @return the next interface
		 */
		IVectorField<R> withVectorBlockSize(int blockSize);

		/**
		 * Set the field vector to be swapped to disk all the time.
		 *
		 * @return The current {@link IVectorField builder}.
		 */
		IVectorField<R> swap();

		/**
		 * Set the field vector to be swapped to disk all the time.
		 *
		 * @param dataDirectory the directory the vectors are swapped to.
		 *
		 * @return The current {@link IVectorField builder}.
		 */
		IVectorField<R> swap(String dataDirectory);

		/**
		 * Set the field vector to be swapped to disk all the time.
		 *
		 * @param dataDirectory the directory the vectors are swapped to.
		 * @param deleteOnExit whether or not the file has to be deleted on exit.
		 *
		 * @return The current {@link IVectorField builder}.
		 */
		IVectorField<R> swap(String dataDirectory, final boolean deleteOnExit);

		/**
		 * Overrides the default value for this field.
		 *
		 * @param defaultValue
		 *
		 * @return the next interface
		 */
		IVectorField<R> withDefaultValue(Object defaultValue);
	}

	/**
	 * Helper interface to specify all the possible additional operations you can do with a vectorfield that is
	 * also a keyfield
	 */
	public interface IKeyedVectorField extends IVectorField<IKeyedTaggable>, IKeyedTaggable {
		/**
		 * It is possible to define the size as default value, if the size is different, the vector will be automatically updated.
		 * Otherwise only null will be inserted as items of the vector.
		 *
		 * @param size
		 *
		 * @return the next interface
		 */
		@Override
		IKeyedVectorField ofSize(int size);

		/**
		 * Sets the delimiter used for itemization.
		 *
		 * @param delimiter
		 *
		 * @return the next interface
		 */
		@Override
		IKeyedVectorField withDelimiter(String delimiter);

		/**
		 * Sets the amount of vectors that are loaded/unloaded at the same time.
		 *
		 * @param blockSize strictly positive block size
		 *
		 * @return the next interface
		 */
		@Override
		IKeyedVectorField withVectorBlockSize(int blockSize);

		/**
		 * Set the field vector to be swapped to disk all the time.
		 *
		 * @return The current {@link IVectorField builder}.
		 */
		@Override
		IKeyedVectorField swap();

		/**
		 * Set the field vector to be swapped to disk all the time.
		 *
		 * @param dataDirectory the directory the vectors are swapped to.
		 *
		 * @return The current {@link IVectorField builder}.
		 */
		@Override
		IKeyedVectorField swap(String dataDirectory);

		/**
		 * Set the field vector to be swapped to disk all the time.
		 *
		 * @param dataDirectory the directory the vectors are swapped to.
		 * @param deleteOnExit whether or not the file has to be deleted on exit.
		 *
		 * @return The current {@link IVectorField builder}.
		 */
		@Override
		IKeyedVectorField swap(String dataDirectory, final boolean deleteOnExit);

		/**
		 * Overrides the default value for this field.
		 *
		 * @param defaultValue
		 *
		 * @return the next interface
		 */
		@Override
		IKeyedVectorField withDefaultValue(Object defaultValue);
	}

	/**
	 * Main part of the interface allowing to add fields
	 *
	 * @param <R> the return type of the field methods
	 */
	public interface ICanAddField<R> {

		/**
		 * Defines the name of the field.
		 *
		 * @param fieldName
		 *
		 * @return the next interface
		 */
		R withField(String fieldName);

		/**
		 * Defines the field (name and QFS type)
		 *
		 * @param fieldName
		 * @param fieldType
		 *
		 * @return the next interface
		 */
		R withField(String fieldName, String fieldType);

		/**
		 * Defines a field (name and QFS type) with a default value
		 *
		 * @param fieldName
		 * @param fieldType
		 * @param defaultValue
		 *
		 * @return the next interface
		 */
		R withField(String fieldName, String fieldType, Object defaultValue);

		/**
		 * Defines the name and java type of the field.
		 *
		 * @param fieldName
		 * @param fieldContentClass
		 *
		 * @return the next interface
		 */
		R withField(String fieldName, Class<?> fieldContentClass);

		/**
		 * Adds an existing field to the current one as it is.
		 *
		 * @param fieldDescription
		 *
		 * @return the next interface
		 */
		R withField(final IFieldDescription fieldDescription);

		/**
		 * Defines the field (name and QFS type) as nullable.
		 *
		 * @param fieldName
		 * @param fieldType
		 *
		 * @return the next interface
		 */
		R withNullableField(String fieldName, String fieldType);

		/**
		 * Allow to define a vector field, a field that encodes a {@link Vector}.
		 * Refer to the {@link IVectorField builder and its methods} for more explicit explanations about the additional parameters.
		 *
		 * @return the next interface
		 */
		IVectorField<R> withVectorField(String fieldName, String subFieldType);
	}

	/**
	 * Interface allowing the definition of a key field.
	 * 
	 */
	public interface ICanKeyField extends ICanSetDuplicateKeyHandler {

		/**
		 * Defines the current field to be a key field.
		 * 
		 * @return the next interface
		 */
		IKeyed asKeyField();
	}

	/**
	 * Interface allowing the configuration of the duplicate key handler.
	 * 
	 */
	public interface ICanSetDuplicateKeyHandler {

		/**
		 * Sets the {@link IDuplicateKeyHandler handler} determining which key to keep when two records with the same key as pushed into the store.
		 * @param duplicateKeyHandler The instance of the {@link IDuplicateKeyHandler handler}.
		 * 
		 * @return The current builder.
		 */
		IKeyed withDuplicateKeyHandler(IDuplicateKeyHandler duplicateKeyHandler);
	}

	/**
	 * This interface is enabling the behaviour to set when the user tried to delete a record from an
	 * {@link IStore} for a key that doesn't exist.
	 *
	 */
	public interface ICanSpecifyUnknownKeyRemovalBehavior<BuilderT> {

		/**
		 * Define the behaviour to set when the user tried to delete a record from an {@link IStore} for a key
		 * that doesn't exist.
		 *
		 * @return the next interface
		 */
		IOnRemoveUnknownKey<BuilderT> onRemovingUnknownKey();
	}

	/**
	 * Defines the listener to use when record to delete doesn't exist in the {@link IStore}.
	 *
	 */
	public interface IOnRemoveUnknownKey<BuilderT> {

		/**
		 * Logs an exception
		 *
		 * @return the current builder. A final call must be done after this invocation to build the store
		 *         description
		 */
		BuilderT logException();

		/**
		 * Throws an exception
		 *
		 * @return the current builder. A final call must be done after this invocation to build the store
		 *         description
		 */
		BuilderT throwException();

		/**
		 * Keeps silent when this use case occurs
		 *
		 * @return the current builder. A final call must be done after this invocation to build the store
		 *         description
		 */
		BuilderT keepSilent();

		/**
		 * Call a custom listener
		 *
		 * @param listener
		 * @return the current builder. A final call must be done after this invocation to build the store
		 *         description
		 */
		BuilderT callCustomListener(IRemoveUnknownKeyListener listener);
	}

	/**
	 * This interface provides the possibility to select the Numa node in which a record should be handled.
	 *
	 */
	public interface ICanSelectNumaBehavior<BuilderT> {

		/**
		 * Defines what Numa node a record should be saved and handled in for this {@link IStore}.
		 *
		 * @return the next interface
		 */
		INumaBehavior<BuilderT> withNumaNodeSelector();
	}

	/**
	 * Allow to define the Numa selector behaviour. See the different options for more details.
	 *
	 */
	public interface INumaBehavior<BuilderT> {

		/**
		 * Induces the NUMA node to use for the ingestion of tuples from a certain reference.
		 *
		 * @param refName
		 * @return the next interface
		 */
		BuilderT induceFromReference(final String refName);

		/**
		 * The Numa node is induced from the store partitioning.
		 *
		 * @return the next interface
		 */
		BuilderT useStorePartitioning();

		/**
		 * Sets the NUMA selector using an expression.
		 *
		 * @param numaSelectorSpelExpression
		 * @return the next interface
		 */
		BuilderT withSelector(final String numaSelectorSpelExpression);

		/**
		 * Sets the NUMA selector using arrays of field and functions.
		 *
		 * @param fields names of the field used for evaluating the selection
		 * @param partitioningFunctions partitioning functions to apply to each fields. Defines how
		 *      the selection is done.
		 * @return the next interface
		 */
		BuilderT withSelector(final String[] fields, IPartitioningFunctionDescription[] partitioningFunctions);

		/**
		 * Performs partitioning using the given fields values.
		 *
		 * @param fields names of the field used for evaluating the selection
		 * @return the next interface
		 */
		BuilderT withFieldPartitioning(String... fields);
	}

	/**
	 * This provides the capability for a store to have one or several indices.
	 *
	 */
	public interface ICanHaveIndex<BuilderT> {

		/**
		 * Sets the index to be on a single field of this store, of a multi-field index.
		 *
		 * @param fieldNames the combination of all the field names that will be part of the index
		 *
		 * @return the next interface
		 */
		BuilderT withIndexOn(String... fieldNames);
	}

	/**
	 * This provides the capability for a store description to have compressed indexes or not.
	 *
	 */
	public interface ICanCompressIndex<BuilderT> {

		/**
		 * If set the store will be initiated with the compression index policy on.
		 *
		 * @return the next interface
		 */
		BuilderT compressIndexes();

	}

	/**
	 * Allows a store to have additional parameters.
	 *
	 */
	public interface ICanHaveAdditionalProperties<BuilderT> {

		/**
		 * Sets some parameters relative to this store.
		 *
		 * @param key
		 * @param value
		 *
		 * @return the next interface
		 */
		BuilderT withProperty(String key, String value);

		/**
		 * Sets the additional properties for this store.
		 *
		 * @param properties additional properties for this store
		 * @return the next interface
		 */
		BuilderT withProperties(final Properties properties);
	}

	/**
	 * Allows a store to have a store-level additional property that enables updates only if the record is different in a keyed
	 * store.
	 */
	public interface ICanSpecifyUpdateOnlyIfDifferent<BuilderT> {
		/**
		 * Adding a new keyed record to the store will only generate a transaction if it is different from the previous record.
		 *
		 * @return the next interface.
		 */
		BuilderT updateOnlyIfDifferent();
	}

	/**
	 * This interface allows to select the partition chunk size of a store.
	 *
	 */
	public interface ICanSpecifyPartitionChunkSize<BuilderT> {
		/**
		 * Tunes the chunk size of the created store.
		 *
		 * @return the next interface
		 * @param chunkSize
		 */
		BuilderT withChunkSize(int chunkSize);
	}

	/**
	 * Builder state of a store that has key fields.
	 */
	public interface IKeyed extends
			ICanAddField<IKeyedTaggable>,
			ICanBuild,
			ICanSetDuplicateKeyHandler,
			ICanHaveIndex<IKeyed>,
			ICanPartition<IStaticKeyFields>,
			ICanSpecifyUpdateOnlyIfDifferent<IKeyed>,
			ICanSpecifyPartitionChunkSize<IKeyed>,
			ICanSpecifyUnknownKeyRemovalBehavior<IKeyed>,
			ICanSelectNumaBehavior<IKeyed>,
			ICanHaveAdditionalProperties<IKeyed>,
			ICanCompressIndex<IKeyed> {

		/**
		 * {@inheritDoc}
		 *
		 * @param fieldName
		 * @param subFieldType
		 *
		 * @return the next interface
		 */
		@Override
		IKeyedVectorField withVectorField(String fieldName, String subFieldType);

		/**
		 * Allow to partition this store using a simple {@link IModuloPartitioning modulo} on the key fields.
		 *
		 * @param partitioningNb
		 *
		 * @return the next interface
		 */
		IStaticKeyFields withKeyModuloPartitioning(int partitioningNb);
	}

	/**
	 * Keyed builder state in which the last added field can be made a key field.
	 */
	public interface IKeyedUntaggable extends IKeyed, ICanKeyField {}

	/**
	 * Keyed builder state in which the last added field can be tagged.
	 */
	public interface IKeyedTaggable extends IKeyedUntaggable, ICanTagField<IKeyedUntaggable> {

		/**
		 * {@inheritDoc}
		 *
		 * @param fieldName
		 * @param subFieldType
		 *
		 * @return the next interface
		 */
		@Override
		IKeyedVectorField withVectorField(String fieldName, String subFieldType);
	}

	/**
	 * Builder state once the key fields of the store are defined.
	 */
	public interface IStaticKeyFields extends
			ICanBuild,
			ICanHaveIndex<IStaticKeyFields>,
			ICanPartition<IStaticKeyFields>,
			ICanSpecifyUpdateOnlyIfDifferent<IStaticKeyFields>,
			ICanSpecifyPartitionChunkSize<IStaticKeyFields>,
			ICanSpecifyUnknownKeyRemovalBehavior<IStaticKeyFields>,
			ICanSelectNumaBehavior<IStaticKeyFields>,
			ICanHaveAdditionalProperties<IStaticKeyFields>,
			ICanCompressIndex<IStaticKeyFields> {

		/**
		 * Allow to partition this store using a simple {@link IModuloPartitioning modulo} on the key fields.
		 *
		 * @param partitioningNb
		 *
		 * @return the next interface
		 */
		IStaticKeyFields withKeyModuloPartitioning(int partitioningNb);

		/**
		 * Sets the {@link IDuplicateKeyHandler handler} determining which key to keep when two records with the same keys are pushed into the store.
		 * @param duplicateKeyHandler The instance of the {@link IDuplicateKeyHandler handler}.
		 * 
		 * @return The current builder.
		 */
		IStaticKeyFields withDuplicateKeyHandler(IDuplicateKeyHandler duplicateKeyHandler);
	}

	/**
	 * Allows the tagging of a field to be : dictionarized or indexed
	 *
	 */
	public interface ICanTagField<R> {

		/**
		 * Tags this field to be dictionarized.
		 *
		 * @return the next interface
		 */
		R dictionarized();

		/**
		 * Tags this field to be indexed.
		 *
		 * @return the next interface
		 */
		R indexed();
	}

	/**
	 * This interface signals that the enclosing {@link IStore} can be build.
	 *
	 */
	public interface ICanBuild {

		/**
		 * Build the store from the provided arguments.
		 *
		 * @return the store description
		 */
		IStoreDescription build();
	}

	/** Interface allowing to describe a Partitioning. */
	public interface IPartitioningNodeDescriptionBuilder {
		/**
		 * To be implemented by the final builder to build a partitioning. It characterizes the terminal methods that are expected in this
		 * builder.
		 *
		 * @param <ParentT> the type of the builder encapsulating this builder.
		 */
		public interface IDescriptionBuilder<ParentT>
				extends
				ICanHaveField<ParentT>,
				ICanHaveSpecialPartitioningRule<ParentT>,
				ICanAddSpecialPartitioningRule<ParentT>,
				ICanHaveDefaultPartitioning<ParentT>,
				ICanAddSubPartitioning<ParentT> {
		}

		/** Interface allowing to describe the mandatory field of a partition. */
		public interface ICanHaveField<ParentT> {
			/**
			 * A field is defined by its name by chosen to be partitioned on.
			 *
			 * @param fieldName the name of the field that will be the base to partition on.
			 * @return the next interface.
			 */
			ICanHaveSpecialPartitioningRule<ParentT> withPartitioningOn(final String fieldName);

			/**
			 * Specify that this partition will be only one (numbered 0).
			 *
			 * @return the next interface
			 */
			ParentT withSinglePartition();

			/**
			 * Specify that partition will be done on the value of the field modulo the partition count.
			 *
			 * @param fieldName name of the field to use
			 * @param partitionCount amount of partitions to put in place.
			 */
			ICanAddSubPartitioning<ParentT> useModuloPartitioning(final String fieldName, int partitionCount);

			/**
			 * Specify that partition will be done on the value of the fields modulo the partition count.
			 *
			 * @param partitionCount amount of partitions to put in place
			 * @param fieldName name of the field to use. It can reference several fields to construct a meta-field.
			 */
			ICanAddSubPartitioning<ParentT> useModuloPartitioning(int partitionCount, final String... fieldName);

			/**
			 * Equivalent to calling {@link ICanHaveField#useModuloPartitioning(String, int)} on all the key fields of the store. These key
			 * fields need to have been defined before using this method.
			 */
			ParentT useModuloPartitioningOnAvailableKeyFields(int partitionCount);


			/**
			 * Specify that partition will be done on the value of a field. Each different value will trigger the creation a different
			 * partition.
			 *
			 * @param fieldName name of the field to use
			 */
			ICanAddSubPartitioning<ParentT> useValuePartitioningOn(final String fieldName);
		}

		/**
		 * Interface allowing to specify that partition will be handled using a discriminator, a special field, and more precisely using
		 * its value.
		 *
		 * @see #forValues
		 * @see #forValue
		 * @see #useSinglePartitionForValues
		 * @see #useSinglePartitionForValue
		 */
		public interface ICanHaveSpecialPartitioningRule<ParentT> {
			/**
			 * Specify that all records whose field's value is one of the given <code>values</code> will be partitioned together, and that
			 * you want to define how to partition the rest of the records (the ones with a different value).
			 *
			 * @see #useSinglePartitionForValue
			 * @see #useSinglePartitionForValues
			 */
			ICanHaveField<ICanAddSpecialPartitioningRule<ParentT>> forValues(Object... values);

			/**
			 * Shortcut for <code>forValues(value)</code>
			 *
			 * @see #forValues
			 */
			default ICanHaveField<ICanAddSpecialPartitioningRule<ParentT>> forValue(Object value) {
				// The static type Object makes a single value become a one-element array, even
				// when that value is itself an array.
				return forValues(value);
			}

			/**
			 * Specify that all records whose field's value is one of the given <code>values</code> will be partitioned together, and on a
			 * same single partition.
			 *
			 * @see #forValues
			 * @see #useSinglePartitionForValue
			 */
			default ICanAddSpecialPartitioningRule<ParentT> useSinglePartitionForValues(Object... values) {
				// forValues returns a field step parented by ICanAddSpecialPartitioningRule, so
				// withSinglePartition hands that back. More value rules or forOthers can follow.
				return forValues(values).withSinglePartition();
			}

			/**
			 * Shortcut for <code>useSinglePartitionForValues(value)</code>
			 *
			 * @see #useSinglePartitionForValues
			 */
			default ICanAddSpecialPartitioningRule<ParentT> useSinglePartitionForValue(Object value) {
				// Because the parameter is typed Object, it is always wrapped as one element
				// rather than spread as varargs.
				return useSinglePartitionForValues(value);
			}
		}

		/**
		 * Interface allowing to chain several field-value partition and to define the partitioning method to use if the value doesn't match
		 * any defined special partition.
		 *
		 * @see #forOthers
		 */
		public interface ICanAddSpecialPartitioningRule<ParentT>
				extends
				ICanHaveSpecialPartitioningRule<ParentT> {

			/**
			 * Specify that all records that didn't match any specific value, must honor this method to compute their partitioning.
			 */
			ICanHaveDefaultPartitioning<ParentT> forOthers();

		}

		/**
		 * Interface allowing to specify the partitioning of the records that didn't match any specific value.
		 */
		public interface ICanHaveDefaultPartitioning<ParentT> {

			/**
			 * Specify that partition will be done modulo the value of the field.
			 *
			 * @param modulo allowing to distribute among <code>modulo</code> partitions.
			 * @return the next interface
			 */
			ICanAddSubPartitioning<ParentT> useModuloPartitioning(int modulo);

			/**
			 * Specify that partition will be done on a single field value.
			 *
			 * @return the next interface
			 */
			ICanAddSubPartitioning<ParentT> useValuePartitioning();

			/**
			 * Specify that partition will be done for all records regardless of their field values. They will all have a same partition.
			 *
			 * @return the next interface
			 */
			ICanAddSubPartitioning<ParentT> useConstantPartitioning();

			/**
			 * Specify that partition will always take in a zero.
			 *
			 * @return the next interface
			 */
			ParentT useSinglePartition();
		}

		/**
		 * Interface to allow building a partitioning function on the previous fields.
		 */
		public interface ICanAddSubPartitioning<ParentT> {

			/**
			 * Used once when the expected partitioning is finished.
			 * <p>
			 * It returns the parent builder (depending on the interface).
			 */
			ParentT end();

			/**
			 * Equivalent to calling {@link ICanHaveField#useModuloPartitioning(String, int)} on all the key fields of the store. These key
			 * fields need to have been defined before using this method.
			 */
			ParentT withModuloPartitioningOnAvailableKeyFields(int modulo);

			/**
			 * Allows to specify to partition the dataset modulo <code>partitionCount</code> using the values of all the <code>fields</code>.
			 *
			 * @param fields fields used by the partitioning to create partitions.
			 */
			ICanAddSubPartitioning<ParentT> withModuloPartitioning(int partitionCount, final String... fields);

			/**
			 * Allows to specify to partition the dataset modulo <code>partitionCount</code> using one field value.
			 *
			 * @param fieldName field used by the partitioning to create partitions
			 */
			ICanAddSubPartitioning<ParentT> withModuloPartitioning(final String fieldName, int partitionCount);

			/**
			 * Allows to specify to partition the dataset using the value of a field.
			 *
			 * @param fieldName field used by the partitioning to create partitions
			 */
			ICanAddSubPartitioning<ParentT> withValuePartitioningOn(final String fieldName);
		}

	}

	/**
	 * Entry point for a static-keyed store that does not has a key itself.
	 *
	 */
	public interface IUnkeyedUntaggable extends
			ICanAddField<IUnkeyedTaggable>,
			ICanKeyField,
			ICanAddStaticKey {

		/**
		 * {@inheritDoc}
		 * @param fieldName
		 * @param subFieldType
		 *
		 * @return the next interface
		 */
		@Override
		IUnkeyedVectorField withVectorField(String fieldName, String subFieldType);
	}

	/**
	 * Entry point for a static-keyed store in which the last added field can be tagged.
	 *
	 * @see IUnkeyedUntaggable
	 */
	public interface IUnkeyedTaggable extends
			IUnkeyedUntaggable,
			ICanTagField<IUnkeyedUntaggable> {

		/**
		 * {@inheritDoc}
		 * @param fieldName
		 * @param subFieldType
		 *
		 * @return the next interface
		 */
		@Override
		IUnkeyedVectorField withVectorField(String fieldName, String subFieldType);
	}

	/**
	 * This interface is for defining a vector field of an unkeyed store
	 *
	 * @see IKeyedVectorField
	 */
	public interface IUnkeyedVectorField extends
			IVectorField<IUnkeyedTaggable>,
			IUnkeyedTaggable,
			ICanAddStaticKey {

		/**
		 * It is possible to define the size as default value, if the size is different, the vector will be automatically updated.
		 * Otherwise only null will be inserted as items of the vector.
		 *
		 * @param size sets the default size of the vector field
		 *
		 * @return the next interface
		 */
		@Override
		IUnkeyedVectorField ofSize(int size);

		/**
		 * Sets the delimiter used for itemization.
		 *
		 * @param delimiter
		 *
		 * @return the next interface
		 */
		@Override
		IUnkeyedVectorField withDelimiter(String delimiter);

		/**
		 * Sets the amount of vectors that are loaded/unloaded at the same time.
		 *
		 * @param blockSize strictly positive block size of the vector field
		 *
		 * @return the next interface
		 */
		@Override
		IUnkeyedVectorField withVectorBlockSize(int blockSize);

		/**
		 * Set the field vector to be swapped to disk all the time.
		 *
		 * @return The current {@link IUnkeyedVectorField builder}.
		 */
		@Override
		IUnkeyedVectorField swap();

		/**
		 * Set the field vector to be swapped to disk all the time.
		 *
		 * @param dataDirectory the directory the vectors are swapped to.
		 *
		 * @return The current {@link IVectorField builder}.
		 */
		@Override
		IUnkeyedVectorField swap(String dataDirectory);

		/**
		 * Set the field vector to be swapped to disk all the time.
		 *
		 * @param dataDirectory the directory the vectors are swapped to.
		 * @param deleteOnExit whether or not the file has to be deleted on exit.
		 *
		 * @return The current {@link IUnkeyedVectorField builder}.
		 */
		@Override
		IUnkeyedVectorField swap(String dataDirectory, final boolean deleteOnExit);

		/**
		 * Overrides the default value for this field.
		 *
		 * @param defaultValue the default value of the field
		 *
		 * @return the next interface
		 */
		@Override
		IUnkeyedVectorField withDefaultValue(Object defaultValue);
	}

	/**
	 * This interface specifies that this static-keyed store should have a short {@link IStore#getKey key}, through the call
	 * {@link #withKeyFields}
	 *
	 */
	public interface ICanAddStaticKey {

		/**
		 * Defines the field that will be used as key for this store. Fields can then be defined as key using the
		 * {@link ICanKeyField#asKeyField()} method of the default interface of the builders.
		 *
		 * @param keyFields the fields to use as for the store key
		 * @return the next interface.
		 */
		IStaticKeyFields withKeyFields(final String... keyFields);

		/**
		 * Defines the store to have an unkeyed behaviour.
		 *
		 * @return the next interface
		 */
		IStaticKeyFields withoutKey();
	}
}
