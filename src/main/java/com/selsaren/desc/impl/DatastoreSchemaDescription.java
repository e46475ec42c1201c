/*
 * Holds the store, reference and dictionary-group collections of a datastore schema and converts
 * them into the database layer's schema. asDatabaseSchema maps each store through toTable into a
 * DataTable and each reference through toTableJoin into a TableJoin. It also collects each store's
 * partitioning and NUMA selector keyed by store name, then wraps everything in a DatastoreSchema.
 * Null reference or dictionary-group collections become empty lists at construction, but the store
 * collection is kept as given, so asDatabaseSchema needs it to be non-null.
 */
package com.selsaren.desc.impl;

import com.ixdaro.database.api.schema.DataTable;
import com.ixdaro.database.api.schema.DataTableField;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.TableJoin;
import com.ixdaro.store.structure.IDatastoreSchema;
import com.ixdaro.store.structure.impl.DatastoreSchema;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionBuilder;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.store.TypeValues;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.util.impl.QfsToStringBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Standard implementation of {@link IDatastoreSchemaDescription}.
 */
public class DatastoreSchemaDescription implements IDatastoreSchemaDescription {

	/** Store descriptions */
	protected final Collection<? extends IStoreDescription> storeDescriptions;

	/** Reference descriptions */
	protected final Collection<? extends IReferenceDescription> referenceDescriptions;

	/** Group of dictionary fields */
	protected final Collection<Set<StoreField>> dictionaryGroups;

	/**
	 * Constructor.
	 *
	 * @param storeDescriptions Store descriptions
	 * @param referenceDescriptions Reference descriptions
	 */
	public DatastoreSchemaDescription(final Collection<? extends IStoreDescription> storeDescriptions,
			final Collection<? extends IReferenceDescription> referenceDescriptions) {
		// Passing null makes the main constructor substitute an empty list, so getDictionaryGroups
		// never returns null.
		this(storeDescriptions, referenceDescriptions, null);
	}

	/**
	 * Constructor.
	 *
	 * @param storeDescriptions Store descriptions
	 * @param referenceDescriptions Reference descriptions
	 * @param dictionaryGroups Group of dictionary fields
	 */
	public DatastoreSchemaDescription(Collection<? extends IStoreDescription> storeDescriptions,
			Collection<? extends IReferenceDescription> referenceDescriptions,
			Collection<Set<StoreField>> dictionaryGroups) {
		super();
		this.storeDescriptions = storeDescriptions;
		// The collections are stored as given rather than copied, so later changes to a caller's
		// collection show through the getters.
		this.referenceDescriptions = (null != referenceDescriptions) ? referenceDescriptions : Collections.emptyList();
		this.dictionaryGroups = (null != dictionaryGroups) ? dictionaryGroups : Collections.emptyList();
	}

	@Override
	public Collection<? extends IStoreDescription> getStoreDescriptions() {
		return storeDescriptions;
	}

	@Override
	public Collection<? extends IReferenceDescription> getReferenceDescriptions() {
		return referenceDescriptions;
	}

	@Override
	public Collection<Set<StoreField>> getDictionaryGroups() {
		return dictionaryGroups;
	}

	/**
	 * Get builder
	 *
	 * @return The builder
	 */
	public static IDatastoreSchemaDescriptionBuilder builder() {
		return new DatastoreSchemaDescriptionBuilder();
	}

	@Override
	public IDatastoreSchema asDatabaseSchema() {
		final List<IDataTable> tables = this.storeDescriptions.stream()
				.map(this::toTable)
				.collect(Collectors.toUnmodifiableList());
		// Stores without partitioning are left out, because toUnmodifiableMap rejects null values;
		// it also throws IllegalStateException if two stores share a name.
		final Map<String, IPartitioningDescription> partitionings = this.storeDescriptions.stream()
				.filter(store -> store.getPartitioning() != null)
				.collect(Collectors.toUnmodifiableMap(IStoreDescription::getName, IStoreDescription::getPartitioning));
		// Same rule as the partitioning map: only stores with a NUMA selector appear, and
		// duplicate store names fail.
		final Map<String, INumaSelectorDescription> numaSelectors = this.storeDescriptions.stream()
				.filter(store -> store.getNumaSelector() != null)
				.collect(Collectors.toUnmodifiableMap(IStoreDescription::getName, IStoreDescription::getNumaSelector));
		final List<ITableJoin> relations = this.referenceDescriptions.stream()
				.map(this::toTableJoin)
				.collect(Collectors.toUnmodifiableList());

		// The database id is a fixed label, so every schema built from a description carries the
		// same id.
		return new DatastoreSchema<>(
				tables,
				relations,
				DatabaseId.from("datastore-description"),
				partitionings,
				numaSelectors);
	}

	@SuppressWarnings("deprecation")
	private IDataTable toTable(IStoreDescription storeDescription) {
		final String storeName = storeDescription.getName();
		final List<? extends IFieldDescription> storeFields = storeDescription.getFields();
		final List<String> keyFields = storeDescription.getKeyFields();

		final List<DataTableField> tableFields = storeFields.stream().map(field -> {
			// This literal type code drives both the fallback default value and the equivalent
			// field type below.
			final int intType = IFieldDescription.getLiteralType(field, false);
			final Object defaultValue;
			// Nullable fields get a null default even when one is declared; otherwise the declared
			// default wins, and a non-nullable field with no declared default falls back to the
			// global default for its literal type.
			if (field.isNullable()) {
				defaultValue = null;
			} else if (field.getDefault() != null) {
				defaultValue = field.getDefault();
			} else {
				defaultValue = TypeValues.getGlobalDefaultValue(intType);
			}
			final IFieldType fieldType = FieldType.getEquivalentFieldType(
					intType,
					field.getContentClass(),
					defaultValue);
			return new DataTableField(
					field.getName(),
					storeName,
					fieldType,
					field.isDictionarized());
		}).collect(Collectors.toList());
		// Key fields are passed exactly as the store description lists them, in the same order.
		return new DataTable(storeName, keyFields, tableFields);
	}

	private ITableJoin toTableJoin(IReferenceDescription referenceDescription) {
		// Each pair's left and right names become one FieldMapping in that order; the set is
		// unmodifiable and rejects null elements.
		final Set<ITableJoin.FieldMapping> mapping = referenceDescription.getFieldsMapping().stream()
				.map(p -> new ITableJoin.FieldMapping(p.getLeft(), p.getRight()))
				.collect(Collectors.toUnmodifiableSet());
		return new TableJoin(
				referenceDescription.getName(),
				referenceDescription.getOwnerStore(),
				referenceDescription.getTargetStore(),
				mapping);
	}

	/**
	 * @see Object#toString()
	 *
	 */
	@Override
	public String toString() {
		// Only the number of stores and the number of references are reported; dictionary groups
		// do not appear in the text.
		return QfsToStringBuilder.describe(this)
				.appendCount("stores", storeDescriptions)
				.appendCount("references", referenceDescriptions)
				.toString();
	}
}
