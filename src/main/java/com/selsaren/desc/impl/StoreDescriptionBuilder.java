package com.selsaren.desc.impl;

import com.ixdaro.database.commons.api.numa.desc.impl.CustomNumaSelectorDescription;
import com.ixdaro.database.commons.api.numa.desc.impl.NumaSelectorFromJoinDescription;
import com.ixdaro.database.commons.api.numa.desc.impl.NumaSelectorFromTableDescription;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.desc.IDuplicateKeyHandler;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.part.ICanPartition;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule;
import com.selsaren.store.part.impl.ModuloFunctionDescription;
import com.selsaren.store.part.impl.MultipleFieldsModuloPartitioningDescription;
import com.selsaren.store.part.impl.PartitioningDescriptionBuilder;
import com.selsaren.store.part.impl.PartitioningParser;
import com.selsaren.store.record.UnknownKeyException;
import com.selsaren.util.impl.QfsFiles;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of {@link IStoreDescriptionBuilder}
 *
 */
@SuppressWarnings("unchecked") // generic casts of the builder steps
public class StoreDescriptionBuilder implements IStoreDescriptionBuilder {

	/** Type of fields if no type specified. */
	protected static final String DEFAULT_FIELD_TYPE = "string";

	/** The store name */
	protected String storeName;

	/**
	 * The mapping for the store fields.
	 * Linked mapping to preserve the fields order, and give the same Field objects
	 * as the given {@link IStoreMetadata}.
	 */
	protected final LinkedHashMap<String, IFieldDescription> fields;

	/** The list of key fields */
	protected final List<String> keyFields;

	/** The partitioning. */
	protected PartitioningDescriptionBuilder partitioning;

	/** The modulo on the key fields partitioning */
	protected int keyModuloPartitioning = -1;

	/** The list of optimizations. */
	protected final Collection<IOptimizationDescription> optimizations;

	/** The update only if different mode */
	protected boolean updateOnlyIfDifferent = false;

	/** The chunk size */
	protected int chunkSize = Chunks.DEFAULT_CHUNK_SIZE;

	/** The duplicate key handler */
	protected IDuplicateKeyHandler duplicateKeyHandler = DuplicateKeyHandlers.DEFAULT_DUPLICATE_KEY_SELECTOR;

	/** The strategy to adopt when a key is to be removed but is not contained in the store */
	protected IRemoveUnknownKeyListener removeUnknownKey = ARemoveUnknownKeyListener.DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER;

	/** The store properties */
	protected Properties properties = new Properties();

	/** Optional description of the NUMA node selection policy */
	protected INumaSelectorDescription numaNodeSelector = null;

	/**
	 * See {@link IStoreDescription#isCompressIndexes()}
	 */
	protected boolean compressIndexes = false;

	/**
	 * Constructor.
	 */
	protected StoreDescriptionBuilder() {
		// Insertion order here defines field order and which field counts as last added.
		this.fields = new LinkedHashMap<>();
		// A list, not a set, so key order is the declaration order and repeated names are kept.
		this.keyFields = new LinkedList<>();
		this.optimizations = new LinkedList<>();
	}

	@Override
	public INamed withStoreName(final String storeName) {
		// The name is also used in duplicate-field error messages, so set it before any field.
		this.storeName = storeName;
		return new Named();
	}

	/**
	 * Sets the partitioning.
	 *
	 * @param partitioning
	 */
	protected void setPartitioning(PartitioningDescriptionBuilder partitioning) {
		// -1 means no key modulo partitioning was requested. The two partitioning styles are
		// mutually exclusive, and passing null always succeeds.
		if (this.keyModuloPartitioning != -1 && null != partitioning) {
			throw new ConfigurationException(
					"Could not combine another partitioning with a modulo partitioning over the key fields.",
					"Use either the multiple field modulo partitioning or the other partitioning");

		}
		this.partitioning = partitioning;
	}

	/**
	 * Implementation of {@link INamed}.
	 */
	protected class Named implements INamed {

		@Override
		public IUnkeyedTaggable withField(final String fieldName) {
			StoreDescriptionBuilder.this.withField(fieldName, StoreDescriptionBuilder.DEFAULT_FIELD_TYPE);
			return new UnkeyedTaggable();
		}

		@Override
		public IUnkeyedTaggable withField(final String fieldName, final String type) {
			StoreDescriptionBuilder.this.withField(fieldName, type);
			return new UnkeyedTaggable();
		}

		@Override
		public IUnkeyedTaggable withField(final String fieldName, final Class<?> contentClass) {
			StoreDescriptionBuilder.this.withField(fieldName, contentClass);
			return new UnkeyedTaggable();
		}

		@Override
		public IUnkeyedTaggable withField(final String fieldName, final String type, final Object defaultValue) {
			StoreDescriptionBuilder.this.withField(fieldName, type, defaultValue);
			return new UnkeyedTaggable();
		}

		@Override
		public IUnkeyedTaggable withField(IFieldDescription description) {
			StoreDescriptionBuilder.this.withField(description);
			return new UnkeyedTaggable();
		}

		@Override
		public IUnkeyedTaggable withNullableField(final String fieldName, final String type) {
			StoreDescriptionBuilder.this.withField(fieldName, type, null, true);
			return new UnkeyedTaggable();
		}

		@Override
		public IUnkeyedVectorField withVectorField(String fieldName, String type) {
			return StoreDescriptionBuilder.this.wrapInVectorField(new UnkeyedTaggable(), fieldName, type);
		}

	}

	/**
	 * Adds a vector field and wraps the given builder step into a vector field builder.
	 *
	 * @param canAdd
	 * @param fieldName
	 * @param type
	 * @return the vector field builder
	 */
	protected IUnkeyedVectorField wrapInVectorField(IUnkeyedTaggable canAdd, String fieldName, String type) {
		// The description is stored as-is. The vector setters below change this same object until
		// endVector replaces the map entry with a copy.
		VectorFieldDescription vectorDesc = new VectorFieldDescription(fieldName, type);
		withField(vectorDesc);
		return new UnkeyedFieldToVector(canAdd, vectorDesc);
	}

	/**
	 * Adds a vector field and wraps the given builder step into a vector field builder.
	 *
	 * @param canAdd
	 * @param fieldName
	 * @param type
	 * @return the vector field builder
	 */
	protected IKeyedVectorField wrapInVectorField(IKeyedTaggable canAdd, String fieldName, String type) {
		VectorFieldDescription vectorDesc = new VectorFieldDescription(fieldName, type);
		withField(vectorDesc);
		return new KeyedTaggableFieldToVector(canAdd, vectorDesc);
	}

	/**
	 * {@link IUnkeyedTaggable} after a field was added.
	 *
	 */
	protected class UnkeyedTaggable implements IUnkeyedTaggable {

		@Override
		public IUnkeyedUntaggable dictionarized() {
			StoreDescriptionBuilder.this.dictionarized();
			return this;
		}

		@Override
		public IUnkeyedUntaggable indexed() {
			StoreDescriptionBuilder.this.indexed();
			return this;
		}

		@Override
		public IStaticKeyFields withoutKey() {
			// Delegates with an empty array, so no key field is added.
			return this.withKeyFields();
		}

		@Override
		public IStaticKeyFields withKeyFields(final String... keyFields) {
			StoreDescriptionBuilder.this.withKeyFields(keyFields);
			// The key step starts from the outer builder's current partitioning.
			return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning);
		}

		@Override
		public IKeyed asKeyField() {
			StoreDescriptionBuilder.this.asKeyField();
			return new KeyedTaggable();
		}

		@Override
		public IKeyed withDuplicateKeyHandler(final IDuplicateKeyHandler duplicateKeyHandler) {
			StoreDescriptionBuilder.this.withDuplicateKeyHandler(duplicateKeyHandler);
			return new KeyedTaggable();
		}

		@Override
		public IUnkeyedTaggable withField(final String fieldName) {
			StoreDescriptionBuilder.this.withField(fieldName, StoreDescriptionBuilder.DEFAULT_FIELD_TYPE);
			return this;
		}

		@Override
		public IUnkeyedTaggable withField(final String fieldName, final String type) {
			StoreDescriptionBuilder.this.withField(fieldName, type);
			return this;
		}

		@Override
		public IUnkeyedTaggable withField(final String fieldName, final Class<?> contentClass) {
			StoreDescriptionBuilder.this.withField(fieldName, contentClass);
			return this;
		}

		@Override
		public IUnkeyedTaggable withField(final String fieldName, final String type, Object defaultValue) {
			StoreDescriptionBuilder.this.withField(fieldName, type, defaultValue);
			return this;
		}

		@Override
		public IUnkeyedTaggable withField(IFieldDescription description) {
			StoreDescriptionBuilder.this.withField(description);
			return this;
		}

		@Override
		public IUnkeyedTaggable withNullableField(final String fieldName, final String type) {
			StoreDescriptionBuilder.this.withField(fieldName, type, null, true);
			return this;
		}

		@Override
		public IUnkeyedVectorField withVectorField(String fieldName, String type) {
			return StoreDescriptionBuilder.this.wrapInVectorField(this, fieldName, type);
		}
	}

	/**
	 * {@link IUnkeyedVectorField} implementation
	 *
	 */
	protected class UnkeyedFieldToVector
			extends CanAddFieldToVector<IUnkeyedTaggable, UnkeyedFieldToVector>
			implements IUnkeyedVectorField {

		public UnkeyedFieldToVector(IUnkeyedTaggable canAdd, VectorFieldDescription vectorDesc) {
			super(canAdd, vectorDesc);
		}

		@Override
		public IKeyed asKeyField() {
			this.endVector();
			return this.canAdd.asKeyField();
		}

		@Override
		public IKeyed withDuplicateKeyHandler(IDuplicateKeyHandler duplicateKeyHandler) {
			this.endVector();
			return this.canAdd.withDuplicateKeyHandler(duplicateKeyHandler);
		}

		@Override
		public IStaticKeyFields withKeyFields(String... keyFields) {
			this.endVector();
			return this.canAdd.withKeyFields(keyFields);
		}

		@Override
		public IStaticKeyFields withoutKey() {
			this.endVector();
			return this.canAdd.withoutKey();
		}

		@Override
		public IUnkeyedUntaggable dictionarized() {
			this.endVector();
			return this.canAdd.dictionarized();
		}

		@Override
		public IUnkeyedUntaggable indexed() {
			this.endVector();
			return this.canAdd.indexed();
		}

		@Override
		public IUnkeyedVectorField withVectorField(String fieldName, String type) {
			this.endVector();
			return StoreDescriptionBuilder.this.wrapInVectorField(this.canAdd, fieldName, type);
		}
	}

	/**
	 * Implementation of {@link IKeyedVectorField}
	 *
	 */
	protected class KeyedTaggableFieldToVector
			extends CanAddFieldToVector<IKeyedTaggable, KeyedTaggableFieldToVector>
			implements IKeyedVectorField {

		/**
		 * Constructor.
		 *
		 * @param canAdd
		 * @param vectorDesc
		 */
		public KeyedTaggableFieldToVector(IKeyedTaggable canAdd, VectorFieldDescription vectorDesc) {
			super(canAdd, vectorDesc);
		}

		@Override
		public IStoreDescription build() {
			this.endVector();
			return this.canAdd.build();
		}

		@Override
		public IKeyed withIndexOn(String... fieldsNames) {
			this.endVector();
			return this.canAdd.withIndexOn(fieldsNames);
		}

		@Override
		public IKeyed updateOnlyIfDifferent() {
			this.endVector();
			return this.canAdd.updateOnlyIfDifferent();
		}

		@Override
		public IKeyed withChunkSize(int chunkSize) {
			this.endVector();
			return this.canAdd.withChunkSize(chunkSize);
		}

		@Override
		public IKeyed withProperty(String key, String value) {
			this.endVector();
			return this.canAdd.withProperty(key, value);
		}

		@Override
		public IKeyed withProperties(Properties properties) {
			this.endVector();
			return this.canAdd.withProperties(properties);
		}

		@Override
		public IKeyed asKeyField() {
			this.endVector();
			return this.canAdd.asKeyField();
		}

		@Override
		public IKeyed withDuplicateKeyHandler(IDuplicateKeyHandler duplicateKeyHandler) {
			this.endVector();
			return this.canAdd.withDuplicateKeyHandler(duplicateKeyHandler);
		}

		@Override
		public IKeyedUntaggable dictionarized() {
			this.endVector();
			return this.canAdd.dictionarized();
		}

		@Override
		public IKeyedUntaggable indexed() {
			this.endVector();
			return this.canAdd.indexed();
		}

		@Override
		public IOnRemoveUnknownKey<IKeyed> onRemovingUnknownKey() {
			this.endVector();
			return this.canAdd.onRemovingUnknownKey();
		}

		@Override
		public INumaBehavior<IKeyed> withNumaNodeSelector() {
			this.endVector();
			return this.canAdd.withNumaNodeSelector();
		}

		@Override
		public IKeyedVectorField withVectorField(String fieldName, String type) {
			this.endVector();
			return StoreDescriptionBuilder.this.wrapInVectorField(this.canAdd, fieldName, type);
		}

		@Override
		public IStaticKeyFields withPartitioning(String partitioning) {
			this.endVector();
			return this.canAdd.withPartitioning(partitioning);
		}

		@Override
		public IStaticKeyFields withValuePartitioningOn(String onField) {
			this.endVector();
			return this.canAdd.withValuePartitioningOn(onField);
		}

		@Override
		public IStaticKeyFields withModuloPartitioning(String onField, int modulo) {
			this.endVector();
			return this.canAdd.withModuloPartitioning(onField, modulo);
		}

		@Override
		public IStaticKeyFields withModuloPartitioning(int modulo, String... onFields) {
			this.endVector();
			// A single field goes to the single-field modulo overload instead of the multi-field
			// description.
			if (onFields.length == 1) {
				// A single field uses the single-field modulo partitioning
				return this.canAdd.withModuloPartitioning(onFields[0], modulo);
			}
			return this.canAdd.withModuloPartitioning(modulo, onFields);
		}

		@Override
		public IStaticKeyFields withKeyModuloPartitioning(int modulo) {
			this.endVector();
			return this.canAdd.withKeyModuloPartitioning(modulo);
		}

		@Override
		public ICanHaveSpecialPartitioningRule<IStaticKeyFields> withPartitioningOn(String field) {
			this.endVector();
			return this.canAdd.withPartitioningOn(field);
		}

		@Override
		public IKeyed compressIndexes() {
			this.endVector();
			return this.canAdd.compressIndexes();
		}
	}

	/**
	 * Implementation of {@link IVectorField}
	 *
	 * @param <R>
	 *            the add-able field parent
	 * @param <T>
	 *            this type which is used to force subtypes for return calls
	 */
	protected abstract class CanAddFieldToVector<R extends ICanAddField<R>, T extends IVectorField<R>>
			implements IVectorField<R> {

		/** The vector description */
		final VectorFieldDescription vectorDesc;
		/** The parent */
		final R canAdd;

		/**
		 * Constructor.
		 *
		 * @param canAdd
		 * @param vectorDesc
		 */
		protected CanAddFieldToVector(R canAdd, VectorFieldDescription vectorDesc) {
			super();
			this.vectorDesc = vectorDesc;
			this.canAdd = canAdd;
		}

		@Override
		public R withField(String fieldName) {
			this.endVector();
			return this.canAdd.withField(fieldName);
		}

		@Override
		public R withField(String fieldName, String type) {
			this.endVector();
			return this.canAdd.withField(fieldName, type);
		}

		@Override
		public R withField(String fieldName, Class<?> contentClass) {
			this.endVector();
			return this.canAdd.withField(fieldName, contentClass);
		}

		@Override
		public R withField(String fieldName, String type, Object defaultValue) {
			this.endVector();
			return this.canAdd.withField(fieldName, type, defaultValue);
		}

		@Override
		public R withField(IFieldDescription description) {
			this.endVector();
			return this.canAdd.withField(description);
		}

		@Override
		public R withNullableField(String fieldName, String type) {
			this.endVector();
			return this.canAdd.withNullableField(fieldName, type);
		}

		@Override
		public T withVectorBlockSize(int blockSize) {
			// Only changes the pending vector description. The value takes effect in the
			// allocation settings when endVector runs.
			this.vectorDesc.setVectorBlockSize(blockSize);
			return this.returnThis();
		}

		@Override
		public T ofSize(int size) {
			this.vectorDesc.setSize(size);
			return this.returnThis();
		}

		@Override
		public T withDelimiter(String delimiter) {
			this.vectorDesc.setParsingSeparator(delimiter);
			return this.returnThis();
		}

		@Override
		public T swap() {
			this.vectorDesc.setSwapped(true);
			return this.returnThis();
		}

		@Override
		public T swap(String directoryPath) {
			this.vectorDesc.setSwappingDirectory(directoryPath);
			return this.swap();
		}

		@Override
		public T swap(String directoryPath, boolean clearFolder) {
			// The directory is cleaned right away, while the store is being described, not when
			// the description is built.
			if (clearFolder) {
				QfsFiles.cleanDirectory(directoryPath);
			}
			return this.swap(directoryPath);
		}

		@Override
		public T withDefaultValue(Object defaultValue) {
			this.vectorDesc.setDefaultValue(defaultValue);
			return this.returnThis();
		}

		/** Sets the alloc settings on the vector field */
		protected void endVector() {
			// Applies the settings to whatever field was added last. Every exit from the vector
			// step calls this first, so that field is still the vector. If a new field were added
			// before this runs, the settings would land on the new field instead. The swapping
			// directory, block size and component type are read now, so vector options must be set
			// before leaving the step.
			withAllocationSettings(new VectorsAllocationSettings(
					this.vectorDesc.getSwappingDirectory(),
					this.vectorDesc.getVectorBlockSize(),
					this.vectorDesc.getComponentType()));
		}

		/** @return this object, cast to T */
		protected T returnThis() {
			// Safe because each subclass declares itself as T.
			return (T) this;
		}

	}

	/**
	 * Sets the allocation settings of the last field.
	 * <p>
	 * <b>Side effect:</b> Replaces the description of the last field.
	 *
	 * @param settings
	 */
	protected void withAllocationSettings(IAllocationSettings settings) {
		String currentField = getLastAddedField();

		IFieldDescription prevFd = fields.get(currentField);

		// Re-putting an existing key keeps its position in the LinkedHashMap, so this field stays
		// the last added one. The replacement goes around failOnOverride on purpose, because it
		// swaps a description for its own updated copy.
		this.fields.put(currentField, FieldDescription.from(prevFd)
				.allocationSettings(settings)
				.build());
	}

	/**
	 * Implementation of {@link IKeyedTaggable}.
	 */
	protected class KeyedTaggable implements IKeyedTaggable {

		public KeyedTaggable() {}

		@Override
		public IStoreDescription build() {
			// Re-applies the current partitioning only to run the combination check in
			// setPartitioning before building.
			StoreDescriptionBuilder.this.setPartitioning(StoreDescriptionBuilder.this.partitioning);
			return StoreDescriptionBuilder.this.build();
		}

		@Override
		public IKeyedUntaggable dictionarized() {
			StoreDescriptionBuilder.this.dictionarized();
			return this;
		}

		@Override
		public IKeyedUntaggable indexed() {
			StoreDescriptionBuilder.this.indexed();
			return this;
		}

		@Override
		public IKeyedTaggable withIndexOn(String... fieldsNames) {
			StoreDescriptionBuilder.this.withIndexOn(fieldsNames);
			return this;
		}

		@Override
		public IKeyedTaggable updateOnlyIfDifferent() {
			StoreDescriptionBuilder.this.updateOnlyIfDifferent();
			return this;
		}

		@Override
		public IKeyedTaggable withChunkSize(int chunkSize) {
			StoreDescriptionBuilder.this.withChunkSize(chunkSize);
			return this;
		}

		@Override
		public IOnRemoveUnknownKey<IKeyed> onRemovingUnknownKey() {
			return new OnRemoveUnknownKey<>(this);
		}

		@Override
		public INumaBehavior<IKeyed> withNumaNodeSelector() {
			return new NumaBehavior<>(this);
		}

		@Override
		public IKeyedTaggable withProperties(final Properties properties) {
			StoreDescriptionBuilder.this.withProperties(properties);
			return this;
		}

		@Override
		public IKeyedTaggable withProperty(final String key, final String value) {
			StoreDescriptionBuilder.this.withProperty(key, value);
			return this;
		}

		@Override
		public IKeyedTaggable withField(final String fieldName) {
			StoreDescriptionBuilder.this.withField(fieldName, StoreDescriptionBuilder.DEFAULT_FIELD_TYPE);
			return this;
		}

		@Override
		public IKeyedTaggable withField(final String fieldName, final String type, Object defaultValue) {
			StoreDescriptionBuilder.this.withField(fieldName, type, defaultValue);
			return this;
		}

		@Override
		public IKeyedTaggable withField(final String fieldName, final Class<?> contentClass) {
			StoreDescriptionBuilder.this.withField(fieldName, contentClass);
			return this;
		}

		@Override
		public IKeyedTaggable withField(final String fieldName, final String type) {
			StoreDescriptionBuilder.this.withField(fieldName, type);
			return this;
		}

		@Override
		public IKeyedTaggable withField(IFieldDescription description) {
			StoreDescriptionBuilder.this.withField(description);
			return this;
		}

		@Override
		public IKeyedTaggable withNullableField(final String fieldName, final String type) {
			StoreDescriptionBuilder.this.withField(fieldName, type, null, true);
			return this;
		}

		@Override
		public IKeyedVectorField withVectorField(String fieldName, String type) {
			return StoreDescriptionBuilder.this.wrapInVectorField(this, fieldName, type);
		}

		@Override
		public IKeyedTaggable compressIndexes() {
			StoreDescriptionBuilder.this.compressIndexes();
			return this;
		}

		@Override
		public IStaticKeyFields withPartitioning(String partitioning) {
			// Each call opens a new key step seeded with the outer builder's current partitioning.
			return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withPartitioning(partitioning);
		}

		@Override
		public ICanHaveSpecialPartitioningRule<IStaticKeyFields> withPartitioningOn(String field) {
			return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withPartitioningOn(field);
		}

		@Override
		public IStaticKeyFields withValuePartitioningOn(String onField) {
			return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withValuePartitioningOn(onField);
		}

		@Override
		public IStaticKeyFields withModuloPartitioning(String onField, int modulo) {
			return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withModuloPartitioning(onField,
					modulo);
		}

		@Override
		public IStaticKeyFields withModuloPartitioning(int modulo, String... onFields) {
			return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withModuloPartitioning(modulo,
					onFields);
		}

		@Override
		public IStaticKeyFields withKeyModuloPartitioning(int modulo) {
			return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withKeyModuloPartitioning(modulo);
		}

		@Override
		public IKeyed asKeyField() {
			StoreDescriptionBuilder.this.asKeyField();
			return this;
		}

		@Override
		public IKeyed withDuplicateKeyHandler(IDuplicateKeyHandler duplicateKeyHandler) {
			StoreDescriptionBuilder.this.withDuplicateKeyHandler(duplicateKeyHandler);
			return this;
		}
	}

	/**
	 * Implementation of {@link IStaticKeyFields}.
	 */
	protected class StaticKeyFields extends SimpleCanPartition<IStaticKeyFields>
			implements IStaticKeyFields {

		/**
		 * Constructor.
		 *
		 * @param partitioning
		 */
		public StaticKeyFields(PartitioningDescriptionBuilder partitioning) {
			super(partitioning);
		}

		@Override
		public IStaticKeyFields withIndexOn(String... fieldsNames) {
			StoreDescriptionBuilder.this.withIndexOn(fieldsNames);
			return this;
		}

		@Override
		public IStoreDescription build() {
			// This step keeps its own partitioning, which the partitioning builder callbacks
			// update. It is copied to the outer builder only here, where setPartitioning rejects
			// it if a key modulo is also set.
			StoreDescriptionBuilder.this.setPartitioning(this.partitioning);
			return StoreDescriptionBuilder.this.build();
		}

		@Override
		public IStaticKeyFields updateOnlyIfDifferent() {
			StoreDescriptionBuilder.this.updateOnlyIfDifferent();
			return this;
		}

		@Override
		protected PartitioningDescriptionBuilderParentConnection<IStaticKeyFields> partitioningBuilder() {
			return this.partitioningBuilder(this);
		}

		@Override
		public IStaticKeyFields withChunkSize(int chunkSize) {
			StoreDescriptionBuilder.this.withChunkSize(chunkSize);
			return this;
		}

		@Override
		public IOnRemoveUnknownKey<IStaticKeyFields> onRemovingUnknownKey() {
			return new OnRemoveUnknownKey<>(this);
		}

		@Override
		public INumaBehavior<IStaticKeyFields> withNumaNodeSelector() {
			return new NumaBehavior<>(this);
		}

		@Override
		public IStaticKeyFields withProperties(final Properties properties) {
			StoreDescriptionBuilder.this.withProperties(properties);
			return this;
		}

		@Override
		public IStaticKeyFields withProperty(final String key, final String value) {
			StoreDescriptionBuilder.this.withProperty(key, value);
			return this;
		}

		@Override
		public IStaticKeyFields compressIndexes() {
			StoreDescriptionBuilder.this.compressIndexes();
			return this;
		}

		@Override
		public IStaticKeyFields withKeyModuloPartitioning(int modulo) {
			// Checks the outer builder's partitioning. A partitioning chosen on this step
			// afterwards is rejected at build by setPartitioning.
			if (null != StoreDescriptionBuilder.this.partitioning) {
				throw new ConfigurationException(
						"Could not combine a modulo partitioning over the key fields with another partitioning.",
						"Use either the multiple field modulo partitioning or the other partitioning");
			}
			// The modulo is validated before it is stored, so -1 keeps its meaning of unset.
			ModuloFunctionDescription.validate(modulo);
			StoreDescriptionBuilder.this.keyModuloPartitioning = modulo;
			return this;
		}

		@Override
		public IStaticKeyFields withDuplicateKeyHandler(IDuplicateKeyHandler duplicateKeyHandler) {
			StoreDescriptionBuilder.this.withDuplicateKeyHandler(duplicateKeyHandler);
			return this;
		}
	}

	/**
	 * Implementation of {@link ICanPartition} which always returns the type of
	 * the parent builder.
	 *
	 * @param <R>
	 */
	public static abstract class SimpleCanPartition<R extends ICanPartition<R>>
			extends CanPartition<R, R> {

		protected SimpleCanPartition(PartitioningDescriptionBuilder partitioning) {
			super(partitioning);
		}

		@Override
		protected PartitioningDescriptionBuilderParentConnection<R> partitioningBuilderReturningParentType() {
			return this.partitioningBuilder();
		}

	}

	/**
	 * Implementation of {@link ICanPartition}. Because of a complex
	 * differentiation with generics, it is extended by
	 * {@link SimpleCanPartition}.
	 *
	 * @param <R>
	 */
	protected static abstract class CanPartition<R extends S, S extends ICanPartition<S>>
			implements ICanPartition<S> {

		/** The partitioning builder */
		protected PartitioningDescriptionBuilder partitioning;

		/**
		 * Constructor.
		 *
		 * @param partitioning
		 */
		protected CanPartition(PartitioningDescriptionBuilder partitioning) {
			this.partitioning = partitioning;
		}

		@Override
		public R withPartitioning(final String partitioning) {
			return this.partitioningBuilder().withPartitioning(partitioning);
		}

		@Override
		public R withValuePartitioningOn(String onField) {
			return this.partitioningBuilder().withValuePartitioningOn(onField);
		}

		@Override
		public R withModuloPartitioning(String onField, int modulo) {
			return this.partitioningBuilder().withModuloPartitioning(onField, modulo);
		}

		@Override
		public R withModuloPartitioning(int modulo, String... onFields) {
			return this.partitioningBuilder().withModuloPartitioning(modulo, onFields);
		}

		@Override
		public ICanHaveSpecialPartitioningRule<S> withPartitioningOn(String field) {
			return this.partitioningBuilderReturningParentType().withPartitioningOn(field);
		}

		/**
		 * Creates a {@link PartitioningDescriptionBuilderParentConnection} linking the
		 * return type of {@link ICanPartition} methods to the set name type.
		 *
		 * @param parent
		 *            the final set name type
		 * @return {@link PartitioningDescriptionBuilderParentConnection} with result
		 *         type override
		 */
		protected <ParentBuilderT extends ICanPartition<?>> PartitioningDescriptionBuilderParentConnection<ParentBuilderT> partitioningBuilder(
				ParentBuilderT parent) {
			// Stores the partitioning produced by the builder on this step and hands back the
			// given parent, so the chain continues on the same step.
			Function<PartitioningDescriptionBuilder, ParentBuilderT> resultConsumer = (pc) -> {
				this.partitioning = pc;
				return parent;
			};
			// The first function lets a nested partitioning call return a fresh connection
			// wrapping the parent. The second ends the chain and returns the parent itself.
			return new PartitioningDescriptionBuilderParentConnection<>(
					(pc) -> this.partitioningBuilder(resultConsumer.apply(pc)),
					resultConsumer,
					this.partitioning);
		}

		/**
		 * @return a {@link PartitioningDescriptionBuilderParentConnection} linking the
		 *         return type of {@link ICanPartition} methods to a self-return value.
		 */
		protected abstract PartitioningDescriptionBuilderParentConnection<R> partitioningBuilder();

		/**
		 * @return a {@link PartitioningDescriptionBuilderParentConnection} linking the
		 *         return type of {@link ICanPartition} methods to the parent type of
		 *         the object.
		 */
		protected abstract PartitioningDescriptionBuilderParentConnection<S> partitioningBuilderReturningParentType();

	}

	/**
	 * Implementation of {@link IOnRemoveUnknownKey}.
	 *
	 * @param <BuilderT>
	 */
	protected class OnRemoveUnknownKey<BuilderT> implements IOnRemoveUnknownKey<BuilderT> {

		/** The object to be returned to allow new calls */
		final BuilderT canBuild;

		/**
		 * Constructor.
		 *
		 * @param canBuild
		 */
		public OnRemoveUnknownKey(BuilderT canBuild) {
			this.canBuild = canBuild;
		}

		@Override
		public BuilderT logException() {
			// Overwrites any earlier choice. The last strategy chosen is the one used.
			StoreDescriptionBuilder.this.removeUnknownKey = ARemoveUnknownKeyListener.LOG;
			return this.canBuild;
		}

		@Override
		public BuilderT throwException() {
			StoreDescriptionBuilder.this.removeUnknownKey = ARemoveUnknownKeyListener.THROW;
			return this.canBuild;
		}

		@Override
		public BuilderT keepSilent() {
			StoreDescriptionBuilder.this.removeUnknownKey = ARemoveUnknownKeyListener.SILENT;
			return this.canBuild;
		}

		@Override
		public BuilderT callCustomListener(IRemoveUnknownKeyListener listener) {
			StoreDescriptionBuilder.this.removeUnknownKey = listener;
			return this.canBuild;
		}
	}

	/**
	 * Implementation of {@link INumaBehavior}.
	 *
	 * @param <BuilderT>
	 */
	protected class NumaBehavior<BuilderT> implements INumaBehavior<BuilderT> {

		/** The object to be returned to allow new calls */
		final BuilderT canBuild;
		
		/**
		 * Constructor.
		 * @param canBuild
		 *            the object returned by {@link INumaBehavior} methods
		 */
		public NumaBehavior(BuilderT canBuild) {
			this.canBuild = canBuild;
		}

		@Override
		public BuilderT induceFromReference(String reference) {
			StoreDescriptionBuilder.this.numaNodeSelector = new NumaSelectorFromJoinDescription(reference);
			return this.canBuild;
		}

		@Override
		public BuilderT useStorePartitioning() {
			StoreDescriptionBuilder.this.numaNodeSelector = NumaSelectorFromTableDescription.onAllFields();
			return this.canBuild;
		}

		@Override
		public BuilderT withSelector(String description) {
			StoreDescriptionBuilder.this.numaNodeSelector = new CustomNumaSelectorDescription(
					PartitioningParser.parsePartitioning(description));
			return this.canBuild;
		}

		@Override
		public BuilderT withSelector(String[] onFields, IPartitioningFunctionDescription[] withFunctions) {
			// Build the partitioning from the field/function pairs
			PartitioningDescriptionBuilder partitioning = new PartitioningDescriptionBuilder();
			// The length of withFunctions drives the loop. Extra entries in onFields are ignored,
			// and a shorter onFields throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < withFunctions.length; i++) {
				partitioning.addSubPartitioning(onFields[i], withFunctions[i]);
			}
			StoreDescriptionBuilder.this.numaNodeSelector = new CustomNumaSelectorDescription(partitioning.build());
			return this.canBuild;
		}

		@Override
		public BuilderT withFieldPartitioning(String... fields) {
			// Set.of rejects duplicate or null field names with an exception and does not keep the
			// given order.
			StoreDescriptionBuilder.this.numaNodeSelector = NumaSelectorFromTableDescription.onFields(Set.of(fields));
			return this.canBuild;
		}
	}

	/**
	 * Adds a {@link IFieldDescription}.
	 *
	 * @param desc
	 */
	protected void withField(final IFieldDescription desc) {
		// The description is keyed by its own name, so that name must be unique in the store.
		final IFieldDescription old = this.fields.put(desc.getName(), desc);
		failOnOverride(old);
	}

	/**
	 * Adds an object field holding values of the given content class.
	 *
	 * @param fieldName
	 * @param contentClass
	 */
	protected void withField(final String fieldName, final Class<?> contentClass) {
		// Stored as an object-typed field whose content class is the given class.
		final IFieldDescription old = this.fields.put(fieldName,
				FieldDescription.builder()
						.name(fieldName)
						.dataType(Types.getTypeString(Types.TYPE_OBJECT))
						.contentClass(contentClass)
						.build());
		failOnOverride(old);
	}

	/**
	 * Adds a field to the building list.
	 *
	 * @param fieldName
	 *            the field name
	 * @param type
	 *            the field type
	 */
	protected void withField(final String fieldName, final String type) {
		final IFieldDescription old = this.fields.put(fieldName, new FieldDescription(fieldName, type));
		failOnOverride(old);
	}

	/**
	 * Adds a default value field to the building list.
	 *
	 * @param fieldName
	 * @param type
	 * @param defaultValue
	 */
	protected void withField(final String fieldName, final String type, Object defaultValue) {
		// A null default value makes the field nullable. A non-null one makes it non-nullable.
		this.withField(fieldName, type, defaultValue, defaultValue == null);
	}

	/**
	 * Adds a default value field to the building list.
	 *
	 * @param fieldName
	 * @param type
	 * @param defaultValue
	 * @param nullable
	 */
	protected void withField(final String fieldName, final String type, Object defaultValue, boolean nullable) {

		// Unregistered type names still produce a field. Only the content class of the fallback
		// literal is used below.
		ILiteralType literal = Registry.getPlugin(ILiteralType.class).valueOf(type);
		if (literal == null) {
			// Unknown type: fall back to a generic literal type
			literal = new LiteralType(null, 128, false, null, false);
		}

		// The put happens before the duplicate check. When a name repeats, the map already holds
		// the new description by the time the exception is thrown.
		final IFieldDescription old = this.fields.put(fieldName, FieldDescription.builder()
				.name(fieldName)
				.dataType(type)
				.defaultValue(defaultValue)
				.nullable(nullable)
				.contentClass(literal.getContentClass())
				.build());
		failOnOverride(old);
	}

	/**
	 * Throws an exception if the field override a previously defined field.
	 *
	 * @param overridden
	 *            the return value of {@link java.util.Map#put(Object, Object)}
	 */
	protected void failOnOverride(IFieldDescription overridden) {
		// Map.put returns the previous mapping, so a non-null value means the name was already
		// declared.
		if (overridden != null) {
			throw new IllegalArgumentException(
					"You defined two fields named " + overridden.getName() + " in store " + this.storeName
							+ ", this is forbidden.");
		}
	}

	/**
	 * @return the name of the last added field
	 */
	protected String getLastAddedField() {
		// Walks the whole key set on every call, so each lookup costs time linear in the field
		// count. It returns null when no field has been added yet.
		String lastField = null;

		Iterator<String> ki = this.fields.keySet().iterator();
		while (ki.hasNext()) {
			lastField = ki.next();
		}

		return lastField;
	}

	/**
	 * Elects the last added field as a key field.
	 */
	protected void asKeyField() {
		// Duplicates are not filtered, and an empty field map adds a null name. The key order
		// follows the call order.
		this.keyFields.add(getLastAddedField());
	}

	/**
	 * Sets the duplicate key handler.
	 *
	 * @param duplicateKeyHandler
	 *            the new duplicate key handler
	 */
	protected void withDuplicateKeyHandler(IDuplicateKeyHandler duplicateKeyHandler) {
		this.duplicateKeyHandler = duplicateKeyHandler;
	}

	/**
	 * Adds a secondary index on the last added field.
	 */
	protected void indexed() {
		// The index covers only the field added last.
		this.optimizations.add(new OptimizationDescription(getLastAddedField(),
				IOptimizationDescription.Optimization.SECONDARY_INDEX));
	}

	/**
	 * Marks the last added field as dictionarized.
	 */
	protected void dictionarized() {
		String currentField = getLastAddedField();

		IFieldDescription prevFd = fields.get(currentField);

		// Descriptions are replaced, not changed in place. The copy keeps the map position, so the
		// field order is unchanged.
		this.fields.put(currentField, FieldDescription.from(prevFd).isDictionarized(true).build());
	}

	/**
	 * Adds a set of key fields to the building list.
	 *
	 * @param keyFields
	 */
	protected void withKeyFields(final String... keyFields) {
		// A null array is ignored, and an empty array (as from withoutKey) adds no key.
		if (keyFields != null) {
			this.keyFields.addAll(Arrays.asList(keyFields));
		}
	}

	/**
	 * Adds an index (set of fields) to the building list.
	 *
	 * @param fieldsNames
	 *            the list of field involved in the index
	 */
	protected void withIndexOn(String... fieldsNames) {
		// One composite index over the listed fields, in the given order.
		this.optimizations.add(new OptimizationDescription(Arrays.asList(fieldsNames),
				IOptimizationDescription.Optimization.SECONDARY_INDEX));
	}

	/**
	 * Sets the "update only if different" flag to the building list.
	 */
	protected void updateOnlyIfDifferent() {
		this.updateOnlyIfDifferent = true;
	}

	/**
	 * Sets the chunk size to the building list.
	 *
	 * @param chunkSize
	 */
	protected void withChunkSize(int chunkSize) {
		// The value is stored without validation.
		this.chunkSize = chunkSize;
	}

	/**
	 * Allows to use properties to configure the store.
	 *
	 * @param properties
	 */
	protected void withProperties(final Properties properties) {
		// Merges into the existing properties. Keys given later overwrite earlier values, and
		// earlier keys not given again are kept.
		this.properties.putAll(properties);
	}

	/**
	 * Allows to use properties to configure the store.
	 *
	 * @param key
	 * @param value
	 */
	protected void withProperty(final String key, final String value) {
		this.properties.setProperty(key, value);
	}

	/**
	 * @see IStoreDescription#isCompressIndexes()
	 */
	protected void compressIndexes() {
		this.compressIndexes = true;
	}

	/**
	 * Creates an {@link IStoreDescription} based on the fly information.
	 *
	 * @return the {@link IStoreDescription}
	 */
	protected IStoreDescription build() {
		// Values come in insertion order, so the fields keep their declaration order.
		final List<IFieldDescription> fieldsList = new ArrayList<>(this.fields.values());
		final IPartitioningDescription partitioningDesc = createPartioningDescription();
		return new StoreDescription(
				this.storeName,
				this.keyFields,
				fieldsList,
				partitioningDesc,
				this.optimizations,
				this.updateOnlyIfDifferent,
				this.chunkSize,
				this.duplicateKeyHandler,
				this.removeUnknownKey,
				this.properties,
				this.numaNodeSelector,
				this.compressIndexes);
	}

	/**
	 * An explicit partitioning wins, and the asserts keep it exclusive with the key modulo. With
	 * neither set, the store gets no partitioning description.
	 */
	private IPartitioningDescription createPartioningDescription() {
		if (this.partitioning != null) {
			assert this.keyModuloPartitioning == -1;
			return this.partitioning.build();
		} else {
			if (this.keyModuloPartitioning == -1) {
				return null;
			}

			// The assertion runs only when assertions are enabled. Without them, an empty key list
			// reaches the multi-field branch.
			assert !this.keyFields.isEmpty() : "No key fields on store: " + this.storeName;
			// One key field uses a plain modulo sub-partitioning. For example, keys [id] with
			// modulo 4 partition on id modulo 4. Several key fields, such as [a, b] with modulo 8,
			// use one modulo function over all keys in declaration order.
			if (this.keyFields.size() == 1) {
				return new PartitioningDescriptionBuilder()
						.addSubPartitioning(this.keyFields.get(0),
								new ModuloFunctionDescription(this.keyModuloPartitioning))
						.build();
			} else {
				return new MultipleFieldsModuloPartitioningDescription(
						this.keyFields,
						Collections.emptyList(),
						Collections.emptyList(),
						new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(
								this.keyFields, this.keyModuloPartitioning));
			}
		}
	}

	/**
	 * Listener called when a key to remove is not contained in the primary index of the store.
	 *
	 */
	public static abstract class ARemoveUnknownKeyListener implements IRemoveUnknownKeyListener {

		/** Logger */
		protected static final Logger LOGGER = MessagesDatastore.getLogger(ARemoveUnknownKeyListener.class);

		/**
		 * Silent listener
		 */
		public static final IRemoveUnknownKeyListener SILENT = (dictionarizedIndexValue, store, dictionaryProvider,
				uniqueIndexFields, partitionId) -> {
			// do nothing
		};

		/**
		 * Listener that only logs when an unknown key is found.
		 */
		public static final IRemoveUnknownKeyListener LOG = (dictionarizedIndexValue, store, dictionaryProvider,
				uniqueIndexFields, partitionId) -> LOGGER.log(Level.WARNING,
				"Removing unknown key: " + UnknownKeyException.toHuman(dictionarizedIndexValue, store.getStoreFormat(),
						dictionaryProvider, uniqueIndexFields, partitionId));

		/**
		 * Listener that throws a {@link UnknownKeyException}.
		 */
		public static final IRemoveUnknownKeyListener THROW = (dictionarizedIndexValue, store, dictionaryProvider,
				uniqueIndexFields, partitionId) -> {
			// Aborts the removal by throwing with the key details. This is the default strategy.
			throw new UnknownKeyException(dictionarizedIndexValue, store, dictionaryProvider, uniqueIndexFields,
					partitionId);
		};

		/** Default listener **/
		public static final IRemoveUnknownKeyListener DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER = THROW;
	}

}
