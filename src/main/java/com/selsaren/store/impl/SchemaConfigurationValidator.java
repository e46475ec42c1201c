package com.selsaren.store.impl;

import com.ixdaro.store.structure.impl.StructureValidator;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.impl.AStorePartitioningFormat;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.IVector;
import com.syvirel.fwk.IPair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Class validating a schema configuration, ensuring that the stores, references and dictionaries
 * are well-formed.
 *
 */
public class SchemaConfigurationValidator {

	/** Class logger */
	protected static final Logger LOGGER = MessagesDatastore.getLogger(SchemaConfigurationValidator.class);

	/** The datastore schema description to validate */
	protected final IDatastoreSchemaDescription schema;

	/**
	 * Store descriptions by their name.
	 */
	protected final Map<String, IStoreDescription> storesByName;

	/**
	 * Constructor.
	 *
	 * @param schemaDescription The datastore schema description to validate
	 */
	public SchemaConfigurationValidator(IDatastoreSchemaDescription schemaDescription) {
		this.schema = schemaDescription;
		// This map is filled only by validate(). The check helpers look stores up here, so they
		// depend on validate() having registered the stores.
		this.storesByName = new HashMap<>();
	}

	/**
	 * Checks the store descriptions and reference descriptions of a schema are consistent. Throws a
	 * {@link ConfigurationException} if they are not.
	 *
	 * @throws ConfigurationException if the {@link IDatastoreSchemaDescription} is not consistent
	 */
	public void validate() throws ConfigurationException {

		// Check that the fields are well defined
		for (final IStoreDescription storeDescription : schema.getStoreDescriptions()) {
			validateStoreDescription(storeDescription);
			// The store is registered only after it passes validation, because
			// validateStoreDescription looks it up in storesByName to detect duplicate names;
			// registering first would make every store look like its own duplicate.
			storesByName.put(storeDescription.getName(), storeDescription);
		}

		// Check references
		for (final IReferenceDescription referenceDescription : this.schema.getReferenceDescriptions()) {
			validateReferenceDescription(referenceDescription);
		}

		// This runs after every reference has been validated, so every edge end is a store that
		// was added as a graph node.
		checkIsAcyclic(storesByName.keySet(), schema.getReferenceDescriptions());

		final Map<String, Set<String>> referencesByStore = new HashMap<>();
		for (final IStoreDescription storeDescription : schema.getStoreDescriptions()) {
			// Every store is seeded with an empty set, so the get below never returns null; owner
			// stores were already checked in validateReferenceDescription.
			referencesByStore.put(storeDescription.getName(), new HashSet<>());
		}
		for (final IReferenceDescription referenceDescription : this.schema.getReferenceDescriptions()) {
			final String ownerStore = referenceDescription.getOwnerStore();
			final String name = referenceDescription.getName();
			// add returns false when the same owner store already has a reference with this name.
			final boolean isNew = referencesByStore.get(ownerStore).add(name);
			if (!isNew) {
				throw new ConfigurationException("There are two references named '" + name + "' owned by store '" + ownerStore + "'.",
						"Rename one of these references.");
			}
		}

		// This runs after all structural checks, so every reference's target store has an entry in
		// keyFieldsByStore.
		validateKeyFieldsReference();

		schema
				.getDictionaryGroups()
				.stream()
				.filter(group -> group.size() < 2)
				.findAny()
				.map(group -> {
					// Groups of size 0 or 1 are rejected. findAny reports only one offending
					// group, and map is used just to throw; its result is discarded.
					throw new ConfigurationException("Dictionary group should at least have 2 elements: " + group, "Review your dictionary groups");
				});
	}

	/**
	 * Looks for references between one store and another, pointing to a subset of the key fields of the second store.
	 * <p>
	 * Adding such a reference is dangerous as it somehow adds a key on the fields targeted by references, which might not
	 * have been intended by the user, resulting in unexpected unique key violation.
	 * <p>
	 * This is a soft-fail scenario: only a warning is logged.
	 */
	protected void validateKeyFieldsReference() {
		final Map<String, List<String>> keyFieldsByStore = new HashMap<>();
		for (final IStoreDescription storeDescription : this.schema.getStoreDescriptions()) {
			keyFieldsByStore.put(storeDescription.getName(), storeDescription.getKeyFields());
		}

		for (final IReferenceDescription referenceDescription : this.schema.getReferenceDescriptions()) {

			final String targetStore = referenceDescription.getTargetStore();
			// The target store exists in this map because reference validation ran earlier in
			// validate().
			final Set<String> targetStoreKeyFields = new HashSet<>(keyFieldsByStore.get(targetStore));

			// A target store without key fields cannot have a subset of its key referenced, so
			// there is nothing to check.
			if (0 == targetStoreKeyFields.size()) {
				// Skip
				continue;
			}

			// Compute the fields of the targeted store actually being references
			final Set<String> referencedFields = new HashSet<>(targetStoreKeyFields.size());
			for (final IPair<String, String> map : referenceDescription.getFieldsMapping()) {
				referencedFields.add(map.getRight());
			}

			// A warning is logged only for a strict subset of the key fields. For example, keys
			// {a, b} with referenced {a} warns; referenced {a, b} does not; referenced {a, c} does
			// not, because c is not a key.
			if (targetStoreKeyFields.containsAll(referencedFields) && targetStoreKeyFields.size() != referencedFields.size()) {
				LOGGER.warning("The reference " + referenceDescription.getName() + " from store "
						+ referenceDescription.getOwnerStore() + " references a set of fields "
						+ referencedFields + " of the store " + targetStore + " which is only a subset of its key fields "
						+ targetStoreKeyFields + ". This is likely to be a configuration mistake: doing this will "
						+ "effectively add a unique index on " + referencedFields + ", adding a unique key constraint on those "
						+ "fields. You might either want to reduce the size of the unique index of the store "
						+ targetStore + " or add the missing fields to the reference " + referenceDescription.getName() + ". If "
						+ "this configuration is intentional and you are already aware of this, you can ignore this warning.");
			}
		}
	}

	// Internal consistency checks

	/**
	 * Checks if the given {@link String} corresponds to an existing {@link IStoreDescription}. Throws an exception if not.
	 *
	 * @param storeName store name to test.
	 * @param errorMessageSubject legible subject to insert into the error message
	 * @throws ConfigurationException if the given {@link String} doesn't correspond to an existing store.
	 */
	protected void checkStoreExists(final String storeName, final String errorMessageSubject) throws ConfigurationException {
		// Null and empty names are rejected before the lookup, with a message that differs from
		// the one for an unknown store.
		if (storeName == null || storeName.isEmpty()) {
			throw new ConfigurationException(errorMessageSubject + " is on a invalid store name", "Give a non empty store name.");
		} else if (storesByName.get(storeName) == null) {
			throw new ConfigurationException(
					errorMessageSubject + " refers to the store " + storeName + " which does not exist.",
					"Refer to one of the existing stores: " + this.storesByName.keySet() + ".");
		}
	}

	/**
	 * Tests if a field exists.
	 *
	 * @param storeDescription Store containing the field.
	 * @param fieldName Field to check.
	 * @param errorMessageSubject legible subject to insert into the error message
	 * @throws ConfigurationException if the field doesn't exist in the store.
	 */
	protected void checkFieldExists(final IStoreDescription storeDescription, final String fieldName, final String errorMessageSubject)
			throws ConfigurationException {

		if (storeDescription.getField(fieldName) == null) {
			throw new ConfigurationException(errorMessageSubject + " refers to the field " + fieldName
					+ " of the store " + storeDescription.getName() + " which does not exist.",
					"Refer to one of the existing fields of this store: " + storeDescription.getFields() + ".");
		}
	}

	/**
	 * Tests if some fields belong to a named store.
	 * The list of fields must not be <code>null</code> or empty.
	 * Two identical fields are not allowed.
	 *
	 * @param storeName Name of the store.
	 * @param fieldsNames List of fields to check.
	 * @param errorMessageSubject Name of the subject referring to the list of fields.
	 * @throws ConfigurationException if some fields don't belong to the store.
	 */
	protected void checkFields(final String storeName, final List<String> fieldsNames, final String errorMessageSubject)
			throws ConfigurationException {

		final IStoreDescription store = storesByName.get(storeName);
		// Callers must have checked the store with checkStoreExists first, since this lookup
		// assumes the name is registered.
		assert null != store : storeName;

		this.checkFields(store, fieldsNames, errorMessageSubject);
	}

	/**
	 * Tests if some fields belong to a store.
	 * The list of fields must not be <code>null</code> or empty.
	 * Two identical fields are not allowed.
	 *
	 * @param store Store.
	 * @param fieldsNames List of fields to check.
	 * @param errorMessageSubject Name of the subject referring to the list of fields.
	 * @throws ConfigurationException if some fields don't belong to the store.
	 */
	protected void checkFields(final IStoreDescription store, final List<String> fieldsNames, final String errorMessageSubject)
			throws ConfigurationException {

		if (fieldsNames == null || fieldsNames.isEmpty()) {
			throw new ConfigurationException(errorMessageSubject + " is referring an invalid list of fields",
					"Give a non empty list of fields.");
		}

		for (final String fieldName : fieldsNames) {
			checkFieldExists(store, fieldName, errorMessageSubject);
		}

		// Identical fields check
		final Set<String> unicityTester = new HashSet<>(fieldsNames);
		// This runs after the existence check, so a missing field is reported before a duplicate
		// one. For example, [a, b, a] gives a set of size 2, which is less than 3, and is
		// rejected.
		if (unicityTester.size() < fieldsNames.size()) {
			throw new ConfigurationException(
					errorMessageSubject + " refers twice to the same fields on the store " + store.getName() + ".",
					"Remove duplicate fields from " + fieldsNames);
		}
	}

	/**
	 * Check that the underlying {@link IReferenceDescription} is consistent, according to its schema. Throws a
	 * {@link ConfigurationException} if this is not the case.
	 *
	 * @param reference reference to validate
	 */
	protected void validateReferenceDescription(final IReferenceDescription reference) {

		checkStoreExists(reference.getOwnerStore(), reference.toString());
		checkStoreExists(reference.getTargetStore(), reference.toString());

		if (reference.getName() == null || reference.getName().isEmpty()) {
			throw new ConfigurationException(reference + " has no reference name.", "Define a non empty reference name.");
		}

		if (reference.getFieldsMapping() == null || reference.getFieldsMapping().isEmpty()) {
			throw new ConfigurationException("Reference " + reference.getName() + " defines no field mapping.", "Define a non empty field mapping for this reference.");
		} else {
			// Both lists keep the mapping order, so a field repeated on either side of the mapping
			// is caught as a duplicate by checkFields.
			final List<String> ownerFields = new ArrayList<>(reference.getFieldsMapping().size());
			final List<String> targetFields = new ArrayList<>(reference.getFieldsMapping().size());

			for (IPair<String, String> mapping : reference.getFieldsMapping()) {
				ownerFields.add(mapping.getKey());
				targetFields.add(mapping.getValue());
			}
			// Field checks
			checkFields(reference.getOwnerStore(), ownerFields, reference.toString());
			// Both field lists are checked before the type comparison below, so the getField calls
			// there never return null.
			checkFields(reference.getTargetStore(), targetFields, reference.toString());

			// Same type checks
			for (final IPair<String, String> mapping : reference.getFieldsMapping()) {
				final IFieldDescription ownerField = this.storesByName.get(reference.getOwnerStore()).getField(mapping.getLeft());
				final IFieldDescription targetField = this.storesByName.get(reference.getTargetStore()).getField(mapping.getRight());
				checkSameType(ownerField, targetField, reference);
			}
		}
	}

	/**
	 * Checks the underlying graph of the database schema for cyclic references. Throws a
	 * {@link ConfigurationException} if a cycle exists.
	 *
	 * @param storeNames names of all graph nodes
	 * @param references reference (edge) descriptions
	 */
	protected void checkIsAcyclic(
			final Collection<String> storeNames,
			final Collection<? extends IReferenceDescription> references) {

		final DirectedMultiGraph<String, String, IReferenceDescription> graph = new DirectedMultiGraph<>();

		for (final String store : storeNames) {
			// Nodes are keyed by store name, so the edges added below can refer to stores by their
			// owner and target names.
			graph.addNode(store, store);  // Node name = node object
		}
		for (final IReferenceDescription ref : references) {
			// This is a multigraph, so several references between the same two stores are kept as
			// parallel edges.
			graph.addEdge(ref.getOwnerStore(), ref.getTargetStore(), ref);
		}

		// Check cycles
		if (!graph.isAcyclic()) {
			throw new ConfigurationException("Cyclic references are forbidden, and the following cycles have been found: " + graph.getCycles() + ".", " Remove the cyclic references.");
		}

	}

	/**
	 * Checks if two fields have the same type.
	 *
	 * @param owner Owner field of a references.
	 * @param target Target field of a references.
	 * @param reference Reference composed of the owner and target fields.
	 */
	protected void checkSameType(final IFieldDescription owner, final IFieldDescription target, final IReferenceDescription reference) {
		// Identical data types pass immediately. Different data types still pass when their
		// content types match.
		if (!owner.getDataType().equals(target.getDataType())) {
			final int ownerContent = LiteralType.getType(owner.getDataType()).getContentType();
			final int targetContent = LiteralType.getType(target.getDataType()).getContentType();
			if (ownerContent != targetContent) {
				throw new ConfigurationException("The reference " + reference.getName()
						+ " is between two fields of different type."
						+ " Field '" + owner.getName() + "' of store '" + reference.getOwnerStore() + "'"
						+ " is '" + owner.getDataType() + "'"
						+ " whereas field '" + target.getName() + "' of store '" + reference.getTargetStore() + "'"
						+ " is of type '" + target.getDataType() + "'.",
						"Use the same type for both fields.");
			}
		}
	}

	/**
	 * Check that the underlying {@link IOptimizationDescription} is consistent, according to its schema. Throws a
	 * {@link ConfigurationException} if this is not the case.
	 *
	 * @param optimization optimization to validate
	 * @param store containing store description
	 */
	protected void validateOptimizationDescription(
			final IOptimizationDescription optimization,
			final IStoreDescription store) {

		// Optimization fields must be a non-empty list of distinct fields that exist in this
		// store.
		checkFields(store, optimization.getFieldsNames(), optimization.toString());
	}

	/**
	 * Validates the partitioning of the given {@link IStoreDescription}, using the
	 * dictionarization and indexing states of its fields.
	 *
	 * @param store The store to validate
	 * @throws ConfigurationException if the {@link IPartitioningDescription partitioning}
	 * 		of a store is not consistent.
	 */
	protected void validatePartitioning(final IStoreDescription store) throws ConfigurationException {
		final IPartitioningDescription partitioning = store.getPartitioning();
		if (partitioning == null) {
			// No partitioning
			return;
		}

		partitioning.validate(
				new StorePartitioningFormat(
						store,
						getDictionarizedFields(store)));
	}

	/**
	 * Returns the indices of the fields that are dictionarized or indexed.
	 *
	 * @param store The store to inspect.
	 * @return The indices of the dictionarized or indexed fields of the store.
	 */
	protected int[] getDictionarizedFields(final IStoreDescription store) {
		final List<? extends IFieldDescription> fields = store.getFields();
		final TIntList dictionarizedFields = new TIntArrayList(fields.size());
		for (int i = 0; i < fields.size(); i++) {
			final String field = fields.get(i).getName();
			if (isDictionarizedOrIndexed(store, field)) {
				dictionarizedFields.add(i);
			}
		}
		// Indices are ascending and follow the store's field order.
		return dictionarizedFields.toArray();
	}

	/**
	 * Checks if the given field is dictionarized or indexed in the specified {@link IStoreDescription}
	 * and {@link IReferenceDescription references} related to this store.
	 *
	 * @param store The store description to check.
	 * @param field The field description of the store to check, must belong to the store parameter.
	 * @return <code>true</code> if the field has to be dictionarized or indexed, <code>false</code> otherwise.
	 */
	protected boolean isDictionarizedOrIndexed(final IStoreDescription store, final String field) {
		final List<String> keyFields = store.getKeyFields();
		if (keyFields != null && keyFields.contains(field)) {
			return true;
		}

		// The field must belong to the store, otherwise getField gives nothing to call
		// isDictionarized on.
		if (store.getField(field).isDictionarized()) {
			return true;
		}

		for (final IReferenceDescription reference : this.schema.getReferenceDescriptions()) {
			// Owner-side fields count only when the reference is indexed, while target-side fields
			// always count. Because this is an else-if, a reference whose owner and target are
			// both this store is only looked at from the owner side.
			if (reference.getOwnerStore().equals(store.getName())) {
				if (reference.isIndexed()) {
					for (final IPair<String, String> pair : reference.getFieldsMapping()) {
						if (pair.getLeft().equals(field)) {
							return true;
						}
					}
				}
			} else if (reference.getTargetStore().equals(store.getName())) {
				for (final IPair<String, String> pair : reference.getFieldsMapping()) {
					if (pair.getRight().equals(field)) {
						return true;
					}
				}
			}
		}

		for (final IOptimizationDescription optimization : store.getOptimizationDescriptions()) {
			if (optimization.getFieldsNames().contains(field)) {
				final IOptimizationDescription.Optimization optimizationType = optimization.getType();

				// The first optimization that lists the field decides the result. A type needing a
				// dictionary returns true, secondary and unique indexes return true, and any other
				// type throws instead of being treated as not indexed.
				if (optimizationType.requireDictionary()) {
					return true;
				}

				switch (optimizationType) {
					case SECONDARY_INDEX:
					case UNIQUE_INDEX:
						return true;
					default:
						throw new UnsupportedOperationException(optimizationType.name());
				}
			}
		}

		return false;
	}

	/**
	 * Ensures that this {@link IStoreDescription} is consistent. Throws a {@link ConfigurationException} if this
	 * is not the case.
	 *
	 * @param store store to validate
	 */
	protected void validateStoreDescription(final IStoreDescription store) {

		// Store name check
		if (store.getName() == null || store.getName().isEmpty()) {
			throw new ConfigurationException("Store descriptions has illegal store name.", "Give a non empty name for this store.");
		}

		// Key fields list check
		if (store.getKeyFields() == null) {
			// A null key list is rejected, but an empty list is allowed and means the store has no
			// key.
			throw new ConfigurationException("Store " + store.getName() + " key fields list is null.", "Use an empty list if you don't want to declare a key.");
		}

		// At least one field defined
		if (store.getFields() == null || store.getFields().isEmpty()) {
			throw new ConfigurationException("No field defined in description of store '" + store.getName() + "'", "Add fields descriptions to this store.");
		}

		// Key fields consistency check
		for (final String keyField : store.getKeyFields()) {
			if (store.getField(keyField) == null) {
				throw new ConfigurationException(
						"Store " + store.getName() + " uses field " + keyField + " as key although it is not declared as field of this store.",
						"Use only fields from (" + getFieldNames(store) + ") in your key fields.");
			}
		}

		// Duplicate store name check
		if (storesByName.get(store.getName()) != null) {
			// This relies on validate() adding each store to storesByName after it is checked, so
			// a later store with the same name is caught here. The map is never cleared, so a
			// second validate() on the same instance would report every store as a duplicate.
			throw new ConfigurationException("There are at least two stores with the name " + store.getName() + " in this schema", "Rename one of them.");
		}

		// Field description consistency check
		for (final IFieldDescription fieldDescription : store.getFields()) {
			validateFieldDescription(fieldDescription, store.getName());
		}

		if (store.getOptimizationDescriptions() != null) {
			for (final IOptimizationDescription optimizationDescription : store.getOptimizationDescriptions()) {
				validateOptimizationDescription(optimizationDescription, store);
			}
		}
		// Partitioning is checked last because StorePartitioningFormat reads the field names and
		// key fields, which have been verified above. It also looks at the schema's references and
		// optimizations through isDictionarizedOrIndexed.
		this.validatePartitioning(store);
	}

	/**
	 * @param s {@link IStoreDescription}
	 * @return comma separated list of <code> s </code> field names.
	 */
	protected String getFieldNames(IStoreDescription s) {
		// The names are joined in field order; for example, fields a, b and c give "a, b, c".
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (IFieldDescription fd : s.getFields()) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append(fd.getName());
		}
		return sb.toString();
	}

	/**
	 * Validates a field description. Throws an {@link ConfigurationException} if this fields description is not consistent.
	 *
	 * @param fieldDescription description of the field to validate
	 * @param storeName name of the {@link IStoreDescription} containing this field
	 */
	protected void validateFieldDescription(final IFieldDescription fieldDescription, final String storeName) {
		StructureValidator.validate(storeName, fieldDescription);
	}

	/**
	 * Verify that the value is coherent with the type, and throw a {@link ConfigurationException} if not.
	 *
	 * @param errorMessagePrefix The prefix to use for error messages.
	 * @param defaultValue The default value to validate
	 * @param type The type for this default value.
	 * @throws ConfigurationException in case of problem.
	 */
	protected void validateDefaultValueType(
			final String errorMessagePrefix,
			final Object defaultValue,
			final int type) throws ConfigurationException {

		validateValueType(errorMessagePrefix, "default value", defaultValue, type);
	}

	/**
	 * Checks that the class of the value is compatible with the given type. If the {@link Types#isArray(int)} is the primitive component of the array is checked,
	 * for vectors it is the vector type. Throws a {@link ConfigurationException} if this is not the case.
	 *
	 * @param errorMessagePrefix The prefix to use for error messages.
	 * @param valueRole the role of the value
	 * @param value The object to check
	 * @param type The type for this object.
	 * @throws ConfigurationException in case of problem.
	 */
	public static void validateValueType(
			final String errorMessagePrefix,
			final String valueRole,
			final Object value,
			final int type) throws ConfigurationException {
		// type check
		if (Types.isArray(type)) {
			if (value.getClass().isArray()) {
				final Class<?> componentType = value.getClass().getComponentType();
				if (componentType == null) {
					throw new ConfigurationException(
							errorMessagePrefix + " has an array data type but the " + valueRole + " is not an array.",
							"Use a " + valueRole + " of type array.");

				} else if (!isConsistent(type, componentType, true)) {
					throw new ConfigurationException(
							errorMessagePrefix + " is of type " + type + " but the " + valueRole + " is not of the correct type.",
							"Use an array " + valueRole + " of the correct array component type. Only primitive types are allowed for numeric arrays.");
				}
			} else {
				// A value that is not a Java array must be an IVector. Its component type only
				// needs the same content type as the declared type, not the exact same type.
				if (!(value instanceof IVector)) {
					throw new ConfigurationException(
							errorMessagePrefix + " has the " + valueRole + " of the wrong type.",
							"Use a " + valueRole + " with a type compatible with " + type);
				} else {
					final int componentType = ((IVector) value).getComponentType();
					if (Types.getContentType(type) != Types.getContentType(componentType)) {
						throw new ConfigurationException(
								errorMessagePrefix + " is of type " + type + " but the " + valueRole + " is not of the correct type.",
								"Use a vector " + valueRole + " of the correct vector component type.");
					}
				}
			}
		} else {
			// A scalar value is compared against the boxed class, because getClass() never returns
			// a primitive class.
			if (!isConsistent(type, value.getClass(), false)) {
				throw new ConfigurationException(
						errorMessagePrefix + " has a " + valueRole + " of the wrong type.",
						"Use a " + valueRole + " with a type compatible with " + type + " (" + Types.toString(type) + ")");
			}
		}
	}

	/**
	 * Using the type of the class as indicator, checks if the underlying type associated to the provided type can be assigned to the
	 * provided class. Returns <code>false</code> if no underlying type can be found.
	 *
	 * @param type type to check
	 * @param clazz object to check
	 * @param primitive true for checking primitive array, false for the other types.
	 * @return true if the type of the class can be assigned to the underlying type.
	 */
	protected static boolean isConsistent(final int type, final Class<?> clazz, boolean primitive) {
		Class<?> target = null;
		switch (Types.getContentType(type)) {
		case Types.CONTENT_BOOLEAN:
			target = primitive ? boolean.class : Boolean.class;
			break;
		case Types.CONTENT_INT:
			target = primitive ? int.class : Integer.class;
			break;
		case Types.CONTENT_LONG:
			target = primitive ? long.class : Long.class;
			break;
		case Types.CONTENT_FLOAT:
			target = primitive ? float.class : Float.class;
			break;
		case Types.CONTENT_DOUBLE:
			target = primitive ? double.class : Double.class;
			break;
		case Types.CONTENT_OBJECT:
			target = Object.class;
			break;
		case Types.CONTENT_STRING:
			target = String.class;
			break;
		default:
			// Keep null
		}
		// isAssignableFrom also accepts subclasses, so any non-primitive object passes the Object
		// target. A content type not listed above leaves target null, and the method returns
		// false.
		return target != null && target.isAssignableFrom(clazz);
	}

	protected static class StorePartitioningFormat extends AStorePartitioningFormat implements IPartitioningFormat.IStorePartitioningFormat {

		protected final IStoreDescription storeDescription;
		/** Indices of the dictionarized fields. */
		protected final int[] dictionarizedFields;

		public StorePartitioningFormat(IStoreDescription storeDescription, int[] dictionarizedFields) {
			// Field names are passed in the store's field order, the same order
			// getDictionarizedFields uses to build its indices, so an index means the same field
			// on both sides.
			super(
					storeDescription.getName(),
					storeDescription.getFields().stream().map(IFieldDescription::getName).collect(Collectors.toList()),
					storeDescription.getKeyFields());
			this.storeDescription = storeDescription;
			this.dictionarizedFields = dictionarizedFields;
		}

		@Override
		protected boolean isDictionarizedField(int fieldIndex) {
			// This is a linear search of the index array. The array is built in ascending field
			// order.
			return QfsArrays.contains(this.dictionarizedFields, fieldIndex);
		}

		@Override
		protected int getFieldType(int fieldIndex) {
			// fieldIndex indexes the store's field list in the same order as the names given to
			// the super constructor.
			return IFieldDescription.getLiteralType(this.storeDescription.getFields().get(fieldIndex), false);
		}
	}
}
