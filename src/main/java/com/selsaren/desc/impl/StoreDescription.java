/*
 * Describes one store: its name, key fields, field list and options such as partitioning, chunk
 * size, optimizations, duplicate-key handling and index compression. The main constructor rejects
 * bad names, builds a name-to-field map and replaces missing optional parts with defaults.
 * simpleBuilder(desc) loads every property of an existing description into a
 * SimpleStoreDescriptionBuilder, so a caller can change one setting and build a new description.
 * Lombok's @EqualsAndHashCode generates equality and hashing over all instance fields.
 */
package com.selsaren.desc.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.desc.IDuplicateKeyHandler;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * Default implementation of {@link IStoreDescription}.
 */
@EqualsAndHashCode
public class StoreDescription implements IStoreDescription {

	/** The name of this store. */
	protected final String name;

	/** The names of the key fields of this store. */
	protected final List<String> keyFields;

	/** The store fields, mapped by name. */
	protected final Map<String, IFieldDescription> fieldsByName;

	/** The store fields */
	protected final List<? extends IFieldDescription> sortedFields;

	/** The partitioning description used to partition this store. */
	protected final IPartitioningDescription partitioning;

	/** The size of the chunks to be created on this store. */
	protected final int chunkSize;

	/** The optimization descriptions on this store. */
	protected final Collection<IOptimizationDescription> optimizations;

	/** The duplicate key handler for this store. */
	protected final IDuplicateKeyHandler duplicateKeyHandler;

	/**
	 * Listener for removals of unknown keys; the constructor replaces null with
	 * DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER, so it is never null after construction.
	 */
	protected final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyBehavior;

	/** The properties specific to this store. */
	protected final Properties properties;

	/** The Numa node selector description */
	protected final INumaSelectorDescription numaNodeSelector;

	/** Whether this store should update records only if they're different */
	protected final boolean updateOnlyIfDifferent;

	/** Whether this store should compress its indexes. */
	protected final boolean shouldCompressIndexes;

	/**
	 * Uses no partitioning, no optimizations, the default chunk size and false for both flags. The
	 * null handler, listener and properties are replaced by defaults in the main constructor, but
	 * the NUMA selector stays null.
	 */
	public StoreDescription(String name, List<String> keyFields, List<? extends IFieldDescription> fields) {
		this(name, keyFields, fields, null, Collections.emptyList(), false, Chunks.DEFAULT_CHUNK_SIZE, null, null, null, null, false);
	}

	/**
	 * Constructor.
	 */
	public StoreDescription(
			@NonNull String name,
			List<String> keyFields,
			List<? extends IFieldDescription> fields,
			IPartitioningDescription partitioning,
			Collection<IOptimizationDescription> optimizations,
			boolean updateOnlyIfDifferent,
			int chunkSize,
			IDuplicateKeyHandler duplicateKeyHandler,
			IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyBehavior,
			Properties properties,
			INumaSelectorDescription numaNodeSelector,
			boolean shouldCompressIndexes) {

		// Lombok's @NonNull makes a null name throw NullPointerException before this check, and
		// any name containing PATH_SEPARATOR is rejected here.
		if (name.contains(IDatastoreSchemaVersion.PATH_SEPARATOR)) {
			throw new IllegalArgumentException("The store name contains the forbidden datastore schema separator \""
					+ IDatastoreSchemaVersion.PATH_SEPARATOR + "\": " + name);
		}
		this.name = name;
		this.keyFields = keyFields;
		// LinkedHashMap keeps the fields in list order. If two fields share a name, the later one
		// replaces the earlier in the map, while sortedFields still holds both.
		this.fieldsByName = new LinkedHashMap<>();
		// The caller's list is kept by reference, so later changes to it show through getFields
		// but are not reflected in fieldsByName.
		this.sortedFields = fields;
		// With a null field list the map stays empty, getField returns null for every name and
		// getFields returns null.
		if (fields != null) {
			for (final IFieldDescription field : fields) {
				this.fieldsByName.put(field.getName(), field);
			}
		}
		// The chunk size is stored without any range check.
		this.chunkSize = chunkSize;
		this.partitioning = partitioning;
		// The ...ElseGet form builds the empty default only when the argument is null; a non-null
		// collection is stored as given.
		this.optimizations = Objects.requireNonNullElseGet(optimizations, Collections::emptyList);
		this.updateOnlyIfDifferent = updateOnlyIfDifferent;
		// A null handler falls back to DEFAULT_DUPLICATE_KEY_SELECTOR, so getDuplicateKeyHandler
		// never returns null.
		this.duplicateKeyHandler = Objects.requireNonNullElse(duplicateKeyHandler, DuplicateKeyHandlers.DEFAULT_DUPLICATE_KEY_SELECTOR);
		this.removeUnknownKeyBehavior = Objects.requireNonNullElse(removeUnknownKeyBehavior, StoreDescriptionBuilder.ARemoveUnknownKeyListener.DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER);
		this.properties = Objects.requireNonNullElseGet(properties, Properties::new);
		// Unlike the values above, partitioning and the NUMA selector have no default and may stay
		// null.
		this.numaNodeSelector = numaNodeSelector;
		this.shouldCompressIndexes = shouldCompressIndexes;
	}

	public static IStoreDescriptionBuilder builder() {
		return new StoreDescriptionBuilder();
	}

	public static SimpleStoreDescriptionBuilder simpleBuilder() {
		return new SimpleStoreDescriptionBuilder();
	}

	/**
	 * Copies all twelve properties by passing on what desc's getters return, so the new
	 * description shares the same key list, field list, optimizations collection and Properties
	 * object with desc unless a setter replaces them.
	 */
	public static SimpleStoreDescriptionBuilder simpleBuilder(IStoreDescription desc) {
		return simpleBuilder()
				.name(desc.getName())
				.keyFields(desc.getKeyFields())
				.fields(desc.getFields())
				.partitioning(desc.getPartitioning())
				.optimizations(desc.getOptimizationDescriptions())
				.updateOnlyIfDifferent(desc.updateOnlyIfDifferent())
				.chunkSize(desc.getChunkSize())
				.duplicateKeyHandler(desc.getDuplicateKeyHandler())
				.removeUnknownKeyBehavior(desc.getRemoveUnknownKeyBehavior())
				.properties(desc.getProperties())
				.numaNodeSelector(desc.getNumaSelector())
				.shouldCompressIndexes(desc.shouldCompressIndexes());
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<String> getKeyFields() {
		return keyFields;
	}

	@Override
	public List<? extends IFieldDescription> getFields() {
		return sortedFields;
	}

	/**
	 * Looks up the name in fieldsByName, so an unknown name returns null rather than throwing.
	 */
	@Override
	public IFieldDescription getField(String fieldName) {
		return fieldsByName.get(fieldName);
	}

	@Override
	public IPartitioningDescription getPartitioning() {
		return partitioning;
	}

	@Override
	public int getChunkSize() {
		return chunkSize;
	}

	@Override
	public Collection<IOptimizationDescription> getOptimizationDescriptions() {
		return optimizations;
	}

	@Override
	public boolean updateOnlyIfDifferent() {
		return updateOnlyIfDifferent;
	}

	@Override
	public IDuplicateKeyHandler getDuplicateKeyHandler() {
		return duplicateKeyHandler;
	}

	@Override
	public IStoreDescriptionBuilder.IRemoveUnknownKeyListener getRemoveUnknownKeyBehavior() {
		return this.removeUnknownKeyBehavior;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public INumaSelectorDescription getNumaSelector(){
		return this.numaNodeSelector;
	}

	@Override
	public boolean shouldCompressIndexes() {
		return this.shouldCompressIndexes;
	}

	@Override
	public String toString() {
		// Only the name is printed; use the getters to tell apart stores with the same name.
		return "StoreDescription(name=" + this.getName() + ")";
	}

	/**
	 * Mutable builder whose chunk size starts at DEFAULT_CHUNK_SIZE, whose flags start false and
	 * whose other settings start null until set. build passes everything to the main constructor,
	 * which applies the defaults and the name check.
	 */
	public static class SimpleStoreDescriptionBuilder {
		private String name;
		private IPartitioningDescription partitioning;
		private Collection<IOptimizationDescription> optimizations;
		private IDuplicateKeyHandler duplicateKeyHandler;
		private IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyBehavior;
		private Properties properties;
		private INumaSelectorDescription numaNodeSelector;
		private boolean shouldCompressIndexes;

		protected List<String> keyFields;

		protected List<? extends IFieldDescription> fields;
		protected int chunkSize = Chunks.DEFAULT_CHUNK_SIZE;
		protected boolean updateOnlyIfDifferent = false;

		public SimpleStoreDescriptionBuilder keyFields(List<String> keyFields) {
			this.keyFields = keyFields;
			return this;
		}

		/**
		 * Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
		 * the resulting key list throws.
		 */
		public SimpleStoreDescriptionBuilder keyFields(String... keyFields) {
			return this.keyFields(Arrays.asList(keyFields));
		}

		public SimpleStoreDescriptionBuilder fields(List<? extends IFieldDescription> fields) {
			this.fields = fields;
			return this;
		}

		/**
		 * Same wrapping as the key-field variant: the list is fixed-size and backed by the given
		 * array.
		 */
		public SimpleStoreDescriptionBuilder fields(IFieldDescription... fields) {
			return this.fields(Arrays.asList(fields));
		}

		/**
		 * The constructor is package-private, so code outside this package gets a builder only
		 * through StoreDescription.simpleBuilder.
		 */
		SimpleStoreDescriptionBuilder() {}

		public SimpleStoreDescriptionBuilder name(@NonNull String name) {
			this.name = name;
			return this;
		}

		public SimpleStoreDescriptionBuilder partitioning(IPartitioningDescription partitioning) {
			this.partitioning = partitioning;
			return this;
		}

		public SimpleStoreDescriptionBuilder optimizations(Collection<IOptimizationDescription> optimizations) {
			this.optimizations = optimizations;
			return this;
		}

		public SimpleStoreDescriptionBuilder updateOnlyIfDifferent(boolean updateOnlyIfDifferent) {
			this.updateOnlyIfDifferent = updateOnlyIfDifferent;
			return this;
		}

		public SimpleStoreDescriptionBuilder chunkSize(int chunkSize) {
			this.chunkSize = chunkSize;
			return this;
		}

		public SimpleStoreDescriptionBuilder duplicateKeyHandler(IDuplicateKeyHandler duplicateKeyHandler) {
			this.duplicateKeyHandler = duplicateKeyHandler;
			return this;
		}

		public SimpleStoreDescriptionBuilder removeUnknownKeyBehavior(IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyBehavior) {
			this.removeUnknownKeyBehavior = removeUnknownKeyBehavior;
			return this;
		}

		public SimpleStoreDescriptionBuilder properties(Properties properties) {
			this.properties = properties;
			return this;
		}

		public SimpleStoreDescriptionBuilder numaNodeSelector(INumaSelectorDescription numaNodeSelector) {
			this.numaNodeSelector = numaNodeSelector;
			return this;
		}

		public SimpleStoreDescriptionBuilder shouldCompressIndexes(boolean shouldCompressIndexes) {
			this.shouldCompressIndexes = shouldCompressIndexes;
			return this;
		}

		public StoreDescription build() {
			return new StoreDescription(name, keyFields, fields, partitioning, optimizations, updateOnlyIfDifferent,
					chunkSize, duplicateKeyHandler, removeUnknownKeyBehavior, properties, numaNodeSelector,
					shouldCompressIndexes);
		}

		@Override
		public String toString() {
			// Prints every setting, unlike StoreDescription.toString, which shows only the name.
			return "StoreDescription.SimpleStoreDescriptionBuilder(name=" + name + ", keyFields=" + keyFields
					+ ", fields=" + fields + ", partitioning=" + partitioning + ", optimizations=" + optimizations
					+ ", updateOnlyIfDifferent=" + updateOnlyIfDifferent + ", chunkSize=" + chunkSize
					+ ", duplicateKeyHandler=" + duplicateKeyHandler + ", removeUnknownKeyBehavior="
					+ removeUnknownKeyBehavior + ", properties=" + properties + ", numaNodeSelector=" + numaNodeSelector
					+ ", shouldCompressIndexes=" + shouldCompressIndexes + ")";
		}
	}
}
