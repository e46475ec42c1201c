package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.graph.FieldKey;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.literal.ILiteralType;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsStrings;
import com.selsaren.vector.IVector;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.Registry;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Validator for all kinds of contracts imposed by our objects.
 */
public class StructureValidator {

  /** Class' logger. */
  protected static final Logger LOGGER = MessagesDatastore.getLogger(StructureValidator.class);

  private StructureValidator() {
    // Private constructor of utility class
  }

  /**
   * Validates a store against typical mistakes.
   *
   * @param store the store description
   */
  static void validate(IStoreDescription store) throws ConfigurationException {
    // Global checks on fields
    checkUniqueness(
        store.getFields().stream().map(IFieldDescription::getName).collect(Collectors.toList()),
        otherFields ->
            new IllegalArgumentException(
                "Some fields of store "
                    + store.getName()
                    + " are listed multiple times: "
                    + otherFields));

    // Detailed check on each field
    store
        .getFields()
        .forEach(
            field -> {
              StructureValidator.validate(store.getName(), field);
            });

    // Check on key fields
    checkUniqueness(
        store.getKeyFields(),
        otherFields ->
            new IllegalArgumentException(
                "Some of the key fields of the store "
                    + store.getName()
                    + " are listed many times: "
                    + otherFields));
    // Key-field existence is checked against this name list, so it does not depend on the store
    // being in any structure yet.
    Collection<String> fieldNames =
        store.getFields().stream().map(IFieldDescription::getName).collect(Collectors.toList());
    store
        .getKeyFields()
        .forEach(keyField -> checkFieldExistence(fieldNames, store.getName(), keyField));

    // Check on index fields
    if (store.getOptimizationDescriptions() != null) {
      store
          .getOptimizationDescriptions()
          .forEach(
              index -> {
                switch (index.getType()) {
                  case UNIQUE_INDEX:
                  case SECONDARY_INDEX:
                    // Index fields are checked against the store description, since the store is
                    // not yet part of a structure.
                    validateIndexOnNewStore(store, index.getFieldsNames());
                    break;
                  // Any index type other than unique or secondary indexes is rejected rather than
                  // accepted unchecked.
                  default:
                    throw new UnsupportedOperationException(
                        "No validation for " + index + " of store " + store.getName());
                }
              });
    }
  }

  /**
   * Validates a reference, independently from the rest of the schema. Global verifications will be
   * done later.
   *
   * @param reference the reference description
   */
  static void validate(IReferenceDescription reference) {
    if (!isValidName(reference.getName())) {
      throw new IllegalArgumentException(reference.toString() + " has a null or empty name.");
    }
    if (!isValidName(reference.getOwnerStore())) {
      throw new IllegalArgumentException(
          "Null or empty owner store provided for reference " + reference.getName());
    }
    if (!isValidName(reference.getTargetStore())) {
      throw new IllegalArgumentException(
          "Null or empty target store provided for reference " + reference.getName());
    }
    // A null or empty mapping is a configuration error; a null pair inside it raises
    // NullPointerException instead.
    if (reference.getFieldsMapping() != null && !reference.getFieldsMapping().isEmpty()) {
      reference
          .getFieldsMapping()
          .forEach(
              field -> {
                if (field == null) {
                  throw new NullPointerException(
                      "Null pair of fields provided in the mapping of " + reference.getName());
                }
                if (!isValidName(field.getLeft()) || !isValidName(field.getRight())) {
                  throw new IllegalArgumentException(
                      "Empty or null field provided in the mapping of "
                          + reference.getName()
                          + ". Got "
                          + field);
                }
              });
    } else {
      throw new ConfigurationException(
          "Reference " + reference.getName() + " defines no field mapping.",
          "Define a non empty field mapping for this reference.");
    }
  }

  /**
   * Validates a reference against typical mistakes.
   *
   * @param structure the schema being built
   * @param reference the reference description
   */
  static void validate(DatastoreStructure structure, IReferenceDescription reference) {
    // Local checks
    validate(reference);
    // Global checks
    checkIsAcyclic(structure, reference);

    // Checks on fields
    checkStoreExistence(structure, reference.getOwnerStore());
    // Both stores must exist before their fields are looked up below.
    checkStoreExistence(structure, reference.getTargetStore());
    // The local checks above guarantee a non-empty, null-free mapping, so streaming it here is
    // safe from nulls.
    List<String> ownerFields =
        reference.getFieldsMapping().stream().map(IPair::getLeft).collect(Collectors.toList());
    checkUniqueness(
        ownerFields,
        otherFields ->
            new IllegalArgumentException(
                "Some owner fields of reference "
                    + reference.getName()
                    + " appear multiple times in the mapping: "
                    + otherFields));
    // Existence is checked only after uniqueness, so a duplicate is reported as such and not as a
    // missing field.
    ownerFields.forEach(
        field -> StructureValidator.checkFieldExistence(structure, reference.getOwnerStore(), field));
    List<String> targetFields =
        reference.getFieldsMapping().stream().map(IPair::getRight).collect(Collectors.toList());
    checkUniqueness(
        targetFields,
        otherFields ->
            new IllegalArgumentException(
                "Some target fields of reference "
                    + reference.getName()
                    + " appear multiple times in the mapping: "
                    + otherFields));
    targetFields.forEach(
        field -> StructureValidator.checkFieldExistence(structure, reference.getTargetStore(), field));
    // Compatibility comes last because it reads field definitions that the existence checks above
    // have confirmed.
    reference
        .getFieldsMapping()
        .forEach(
            pair ->
                StructureValidator.checkFieldCompatibility(
                    structure,
                    reference,
                    new FieldKey(reference.getOwnerStore(), pair.getLeft()),
                    new FieldKey(reference.getTargetStore(), pair.getRight())));
  }

  /**
   * Validates a field against typical mistakes.
   * <ul>
   *   <li>The field name must not be {@code null}.</li>
   *   <li>The data type must not be {@code null}.</li>
   *   <li>The data type must correspond to the default value type.</li>
   *   <li>The data type must correspond to the literal type associated to it from the plugins.</li>
   * </ul>
   * Any violation to these rules will result in an exception being thrown.
   *
   * @param storeName        the name of the store
   * @param fieldDescription the field description
   * @throws ConfigurationException if the provided field does not respect all the rules
   */
  public static void validate(String storeName, IFieldDescription fieldDescription) {
    String fieldName = fieldDescription.getName();
    // Empty names are rejected too, although the message only mentions null.
    if (!isValidName(fieldName)) {
      throw new ConfigurationException(
          "A field of the store " + storeName + " has a null name",
          "Define a non null field name for all fields of this store.");
    }

    final String errorMessagePrefix = "Field " + fieldName + " of store " + storeName;

    // There must be a data type
    String dataType = Objects.requireNonNull(
        fieldDescription.getDataType(),
        () -> errorMessagePrefix + " has a null data type");

    // There must be a literal type that can handle this data type
    ILiteralType literalType = Registry.getPlugin(ILiteralType.class).valueOf(dataType);
    if (literalType == null) {
      throw new ConfigurationException(
          errorMessagePrefix + " has an incorrect data type '" + dataType + "'.",
          "Use one of " + Registry.getPlugin(ILiteralType.class).keys());
    }

    // There can't be a null default value if the default is not nullable
    Object defaultValue = DatastoreStructure.getDefaultValue(fieldDescription, literalType);
    // Nullability and default value must agree: a nullable field needs a null default, a
    // non-nullable field a non-null one.
    if (!fieldDescription.isNullable() && defaultValue == null) {
      throw new ConfigurationException(
          errorMessagePrefix + " has a null default value but is non-nullable.",
          "Choose a non-null default value for this field.");
    }

    // There can't be a non-null default value if the default is nullable
    if (fieldDescription.isNullable() && defaultValue != null) {
      throw new ConfigurationException(
          errorMessagePrefix + " has a non-null default value but is nullable.",
          "Choose a null default value for this field or make it non-nullable");
    }

    // The type check runs only for a non-null default, which also keeps the value non-null for
    // validateValueType.
    if (defaultValue != null) {
      // The default value must be consistent with the field type
      validateDefaultValueType(errorMessagePrefix, defaultValue, literalType.getType());
    }

    // There can't be two literal types registed that can handle this data type and that have
    // different content types
    ILiteralType otherLiteralType =
        Registry.getPlugin(ILiteralType.class).valueOf(dataType);
    if (otherLiteralType.getContentType() != literalType.getContentType()) {
      throw new ConfigurationException(
          errorMessagePrefix + " has a incorrect type.",
          "You have registered multiple literal types that can handle '"
              + dataType
              + ": "
              + literalType.toString()
              + " and "
              + otherLiteralType.toString()
              + ", remove one of them.");
    }
  }

  /**
   * Validates an index against typical mistakes.
   *
   * @param structure The structure being built
   * @param storeName The name of the store on which the index should be applied
   * @param fields    The fields of the index
   */
  static void validateIndex(
      DatastoreStructure structure, String storeName, Collection<String> fields) {
    // An empty index is rejected here; validateIndexOnNewStore has no such check.
    if (fields.isEmpty()) {
      throw new IllegalArgumentException("The index for store " + storeName + " contains no fields");
    }

    // Uniqueness is checked before existence, so duplicates are reported as such.
    checkUniqueness(
        fields,
        duplicates ->
            new IllegalArgumentException(
                "The index for store "
                    + storeName
                    + " mentions the following fields many times: "
                    + duplicates));
    fields.forEach(
        field -> StructureValidator.checkFieldExistence(structure, storeName, field));
  }

  /**
   * Validates an index on a store being created.
   *
   * @param storeDesc the description of the store being created
   * @param fields    the fields of the index
   */
  static void validateIndexOnNewStore(IStoreDescription storeDesc, Collection<String> fields) {
    checkUniqueness(
        fields,
        duplicates ->
            new IllegalArgumentException(
                "The index for store "
                    + storeDesc.getName()
                    + " mentions the following fields many times: "
                    + duplicates));
    Collection<String> storeFields =
        storeDesc.getFields().stream().map(IFieldDescription::getName).collect(Collectors.toList());
    fields.forEach(field -> checkFieldExistence(storeFields, storeDesc.getName(), field));
  }

  /**
   * Verifies that the given store name is referenced.
   *
   * <p>The aim is to mimic real life behavior of an IDE: let the developer know the typo (no
   * frustration when deploying on a cluster only)
   *
   * @param structure The structure being build
   * @param storeName The name of the store
   * @throws ConfigurationException if the store does not exist
   */
  static void checkStoreExistence(DatastoreStructure structure, String storeName)
      throws ConfigurationException {
    // The check is an exact match on the store name.
    Collection<String> storeNames = structure.getStoreNames();
    boolean exists = storeNames.contains(storeName);
    if (!exists) {
      // Stores are ranked by edit distance to the requested name, and at most the 10 closest are
      // suggested.
      List<String> closestStoreNames =
          storeNames
              .stream()
              .sorted(
                  Comparator.comparingInt(name -> QfsStrings.distanceLevenshtein(name, storeName)))
              .limit(10)
              .collect(Collectors.toList());
      // "..." marks a truncated list; for example, with 15 stores only 10 are shown, followed by
      // "...".
      throw new ConfigurationException(
          "Store " + storeName + " does not exist",
          "Refer to one of the existing stores: "
              + closestStoreNames
              + (storeNames.size() > closestStoreNames.size() ? "..." : "."));
    }
  }

  /**
   * Verifies that a list of values contains no duplicates.
   *
   * @param values        The values
   * @param errorSupplier The function to return the error to throw if the values are not unique.
   */
  static void checkUniqueness(
      Collection<String> values, Function<Map<String, Long>, RuntimeException> errorSupplier) {
    // Example: ["a", "b", "a"] becomes {a=2, b=1}, then {a=2} after removing singletons, and {a=2}
    // is passed to errorSupplier.
    Map<String, Long> countsByValue =
        values.stream().collect(Collectors.groupingBy(field -> field, Collectors.counting()));
    // Remove all non duplicate items
    countsByValue.entrySet().removeIf(value -> value.getValue() == 1);
    // An empty collection, or one with no repeats, passes silently.
    if (!countsByValue.isEmpty()) {
      throw errorSupplier.apply(countsByValue);
    }
  }

  /**
   * Verifies that a field is referenced and the corresponding store exists.
   *
   * <p>The aim is to mimic real life behavior of an IDE: let the developer know the typo (no
   * frustration when deploying on a cluster only)
   *
   * @param structure The schema being built
   * @param storeName The store to which the field should belong
   * @param fieldName The field name
   * @throws ConfigurationException if the field does not exist
   */
  static void checkFieldExistence(
      DatastoreStructure structure, String storeName, String fieldName) {
    // The unordered field set of the store in the structure is enough for a membership test.
    Collection<String> fields = structure.getUnorderedFields(storeName);
    StructureValidator.checkFieldExistence(fields, storeName, fieldName);
  }

  /**
   * Verifies that a field is referenced and the corresponding store exists.
   *
   * <p>The aim is to mimic real life behavior of an IDE: let the developer know the typo (no
   * frustration when deploying on a cluster only)
   *
   * @param fields    The fields of a store
   * @param storeName the store name, which is only used for logging / debugging purposes
   * @param fieldName The field for which we want to check the existence
   * @throws ConfigurationException if the field does not exist
   */
  protected static void checkFieldExistence(
      Collection<String> fields, String storeName, String fieldName) {
    // The match is exact and case-sensitive, and the error lists every field of the store.
    boolean exists = fields.stream().anyMatch(fieldName::equals);
    if (!exists) {
      throw new ConfigurationException(
          "Field " + fieldName + " does not exist in store " + storeName,
          "Use one of the following fields: " + fields);
    }
  }

  /**
   * Verifies that the fields of a reference are compatible.
   *
   * @param structure     the schema being built
   * @param reference     the reference being tested
   * @param ownerFieldKey field fully qualified name of the owner field
   * @param targetFieldKey field fully qualified name the target field
   * @throws ConfigurationException on incompatibility
   */
  protected static void checkFieldCompatibility(
      DatastoreStructure structure,
      final IReferenceDescription reference,
      final FieldKey ownerFieldKey,
      final FieldKey targetFieldKey) {
    FieldDefinition ownerFieldDef = structure.getFieldDefinition(ownerFieldKey);
    FieldDefinition targetFieldDef = structure.getFieldDefinition(targetFieldKey);
    // Equal literal types pass at once; otherwise only the content types must match.
    if (!ownerFieldDef.getLiteralType().equals(targetFieldDef.getLiteralType())) {
      // Compare content type for compatibility instead of precise type.
      // This allow owner field to be of type expanded-integer while target field can be integer.
      final int ownerFieldContentType = ownerFieldDef.getContentType();
      final int targetFieldContentType = targetFieldDef.getContentType();
      if (ownerFieldContentType != targetFieldContentType) {
        throw new ConfigurationException(
            "The reference "
                + reference.getName()
                + " is between two fields of different type."
                + " Field '"
                + ownerFieldKey
                + "' is '"
                + ownerFieldDef.getLiteralType()
                + "' whereas field '"
                + targetFieldKey
                + "' is of type '"
                + targetFieldDef.getLiteralType()
                + "'.",
            "Use the same type for both fields.");

      }
    }
  }

  /**
   * Verifies that the schema has no cyclic references.
   *
   * @param structure the schema being built
   * @param newReference a reference to be added later on
   */
  protected static void checkIsAcyclic(DatastoreStructure structure, IReferenceDescription newReference) {
    // The graph is rebuilt from the whole structure on each call, so it always reflects the
    // current references plus the new one.
    final DirectedMultiGraph<String, String, String> schemaGraph = new DirectedMultiGraph<>();

    // Add the nodes
    Collection<String> storeNames = structure.getStoreNames();
    // Stores are the nodes; each reference is an edge labelled by its name, and a multigraph lets
    // several references link the same pair of stores.
    storeNames.forEach(storeName -> schemaGraph.addNode(storeName, storeName));

    // Add the edges for existing references
    storeNames
        .stream()
        .flatMap(structure::getStoreReferences)
        .forEach(
            reference ->
                schemaGraph.addEdge(
                    reference.getOwnerStoreName(),
                    reference.getTargetStoreName(),
                    reference.getName()));

    // Add the new edge
    schemaGraph.addEdge(
        newReference.getOwnerStore(), newReference.getTargetStore(), newReference.getName());

    // The check runs with the new edge added, so a reference closing a cycle is rejected before it
    // is registered.
    if (!schemaGraph.isAcyclic()) {
      throw new ConfigurationException(
          "Cyclic references are forbidden, and the following cycles have been found: "
              + schemaGraph.getCycles()
              + ".",
          " Remove the cyclic references.");
    }
  }

  /**
   * Validates the default value of a {@link FieldDefinition}.
   *
   * @param errorMessagePrefix the prefix for the error message
   * @param defaultValue       the default value
   * @param type               the literal value
   * @throws ConfigurationException if the data type of the defaultValue does not match the provided
   *                                literal type
   */
  protected static void validateDefaultValueType(
      String errorMessagePrefix, Object defaultValue, int type) throws ConfigurationException {
    validateValueType(errorMessagePrefix, "default value", defaultValue, type);
  }

  /**
   * Validates the type of a given value corresponds to the provided literal type.
   *
   * @param errorMessagePrefix the prefix for the error message (ofter describes an element to which
   *                           the value is associated to)
   * @param valueRole          the role of the value (like "default value")
   * @param value              the value
   * @param type               the literal value
   * @throws ConfigurationException if the data type of the defaultValue does not match the provided
   *                                literal type
   */
  public static void validateValueType(
      String errorMessagePrefix, String valueRole, Object value, int type)
      throws ConfigurationException {
    // The value must be non-null, since its class is read on every path.
    if (Types.isArray(type)) {
      // For native arrays the component must be the exact primitive class, so Integer[] is refused
      // where int values are expected.
      if (value.getClass().isArray()) {
        // The data type was a native Java array of the correct type
        final Class<?> componentType = value.getClass().getComponentType();
        if (componentType == null) {
          // The default value is not an array
          throw new ConfigurationException(
              errorMessagePrefix + " has an array data type but the " + valueRole + " is not an array.",
              "Use a " + valueRole + " of type array.");
        }

        if (!isConsistent(type, componentType, true)) {
          throw new ConfigurationException(
              errorMessagePrefix
                  + " is of type "
                  + type
                  + " but the "
                  + valueRole
                  + " is not of the correct type.",
              "Use an array "
                  + valueRole
                  + " of the correct array component type. Only primitive types are allowed for numeric arrays.");
        }

      } else if (value instanceof IVector) {
        // The data type was an IVector
        final int componentType = ((IVector) value).getComponentType();
        // Vectors are compared only by content type, not by exact type.
        if (Types.getContentType(type) != Types.getContentType(componentType)) {
          throw new ConfigurationException(
              errorMessagePrefix
                  + " is of type "
                  + type
                  + " but the "
                  + valueRole
                  + " is not of the correct type.",
              "Use a vector " + valueRole + " of the correct vector component type.");
        }

      } else {
        // The data type was not known
        throw new ConfigurationException(
            errorMessagePrefix + " has the " + valueRole + " of the wrong type.",
            "Use a "
                + valueRole
                + " with a type compatible with "
                + type);
      }
    } else if (!isConsistent(type, value.getClass(), false)) {
      throw new ConfigurationException(
          errorMessagePrefix + " has a " + valueRole + " of the wrong type.",
          "Use a " + valueRole + " with a type compatible with " + type);
    }
  }

  /**
   * Verifies that a numeric type is consistent with a user provided type.<br> An "arrayType" can be
   * primitive (e.g. int, long..) or "Objects" (e.g. Integer, Double...).
   *
   * @param type      the type value
   * @param clazz     the user provided objects type
   * @param exactType Could be primitive (if clazz is primitive) or Objects (if clazz is object).
   */
  protected static boolean isConsistent(final int type, final Class<?> clazz, boolean exactType) {
    // exactType picks the primitive class for array components and the boxed class for scalar
    // values.
    Class<?> matchingClass;
    // Content type codes as returned by Types.getContentType
    switch (Types.getContentType(type)) {
      case Types.CONTENT_BOOLEAN:
        matchingClass = exactType ? boolean.class : Boolean.class;
        break;
      case Types.CONTENT_INT:
        matchingClass = exactType ? int.class : Integer.class;
        break;
      case Types.CONTENT_LONG:
        matchingClass = exactType ? long.class : Long.class;
        break;
      case Types.CONTENT_FLOAT:
        matchingClass = exactType ? float.class : Float.class;
        break;
      case Types.CONTENT_DOUBLE:
        matchingClass = exactType ? double.class : Double.class;
        break;
      case Types.CONTENT_OBJECT:
        // This content type accepts any non-null class, since every class is assignable to Object.
        matchingClass = Object.class;
        break;
      case Types.CONTENT_STRING:
        matchingClass = String.class;
        break;
      // A content type without a case matches nothing, so the method returns false.
      default:
        matchingClass = null;
        break;
    }

    return matchingClass != null && matchingClass.isAssignableFrom(clazz);
  }



  /**
   * Checks whether the given name is valid, that is it is not {@code null} and not empty.
   *
   * @param name potential name
   * @return {@code true} if the name is valid, {@code false} otherwise
   */
  protected static boolean isValidName(String name) {
    // Only null and "" are rejected; a blank name such as " " counts as valid.
    return name != null && !name.isEmpty();
  }
}
