/*
 * Wraps a field description with its position in the store and its literal type resolved from the
 * registry, and checks at construction that a non-nullable field has a usable default. Each change
 * method (dictionarize, makeNonNullable, rejectEmptyString, changeType) builds a fresh description
 * and a new definition with the same index, so the constructor checks run again on the result. It
 * also derives the configuration of the dictionary that stores the field's values.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.dic.provider.impl.DictionaryConfiguration;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.structure.graph.IDatastoreStructureDefinition;
import com.ixdaro.util.cells.ICellFunction;
import com.ixdaro.util.cells.impl.MultiTypeCell;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.impl.FieldDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;

/** Representation of a field in the datastore structure graph. */
class FieldDefinition implements IDatastoreStructureDefinition {

  /** The index of the field in the store. */
  protected final int index;

  protected final IFieldDescription description;

  protected final ILiteralType literalType;
  protected final int type;

  /**
   * Constructor.
   *
   * @param index The index of the {@link FieldDefinition} in the store.
   * @param desc The field description.
   */
  public FieldDefinition(final int index, final IFieldDescription desc) {
    super();
    this.index = index;
    // Order matters: the default is filled in first, so that checkDefaultValue can call toString
    // on it for every non-nullable field.
    this.description = ensureDefaultValue(desc);
    checkDefaultValue(this.description);
    try {
      // Registry lookup failures are rethrown with the field name attached.
      this.literalType = ILiteralType.fromRegistry(this.description.getDataType());
    } catch (final RuntimeException ex) {
      throw new IxdaRoRuntimeException("Unknown literal type for field " + desc.getName(), ex);
    }
    this.type = IFieldDescription.getLiteralType(desc, false);
  }

  private static IFieldDescription ensureDefaultValue(IFieldDescription description) {
    // Only non-nullable fields without a default get one, taken from the global default for the
    // literal type's type code; if that is null, the configuration is rejected and a default must
    // be set by hand.
    if (!description.isNullable() && description.getDefault() == null) {
      Object defaultValue =
          TypeValues.getGlobalDefaultValue(
              ILiteralType.fromRegistry(description.getDataType()).getType());
      if (defaultValue == null) {
        throw new ConfigurationException(
            "No default value for " + description.getName(), "One must be manually defined.");
      }
      return FieldDescription.from(description).defaultValue(defaultValue).build();
    }
    return description;
  }

  private static void checkDefaultValue(IFieldDescription description) {
    // Applies only to fields that are non-nullable and refuse empty strings; a default whose
    // toString is empty or only whitespace is rejected, since isBlank treats both as blank.
    if (!description.canBeEmptyString() && !description.isNullable()) {
      final String defaultName = description.getDefault().toString();
      if (defaultName == null || defaultName.isBlank()) {
        throw new ConfigurationException(
            "Field "
                + description.getName()
                + " is configured not to have empty string values but its default value returns an empty string",
            "Use a default value with #toString not returning an empty string");
      }
    }
  }

  public String getName() {
    return getDescription().getName();
  }

  public String getParser() {
    return this.literalType.getParser();
  }

  public int getContentType() {
    return this.literalType.getContentType();
  }

  public boolean isArray() {
    return this.literalType.isArray();
  }

  public boolean isPrimitive() {
    return this.literalType.isPrimitive();
  }

  public boolean isNullable() {
    return this.description.isNullable();
  }

  public boolean isDictionarized() {
    return this.description.isDictionarized();
  }

  public Class<?> getContentClass() {
    return this.description.getContentClass();
  }

  public Object getEffectiveDefaultValue() {
    return this.description.getDefault();
  }

  public FieldDefinition dictionarize() {
    // An already dictionarized definition is returned as is, so calling this twice yields the same
    // object.
    if (this.description.isDictionarized()) {
      // already dictionarized, no need to create a new description
      return this;
    }

    return new FieldDefinition(
        this.index, FieldDescription.from(this.description).isDictionarized(true).build());
  }

  public FieldDefinition makeNonNullable(final Object defaultValue) {
    // A null default passed here goes through ensureDefaultValue, which substitutes the type's
    // global default or throws.
    return new FieldDefinition(
        this.index,
        FieldDescription.from(this.description).nullable(false).defaultValue(defaultValue).build());
  }

  public FieldDefinition rejectEmptyString() {
    // The new definition rechecks the default, so a non-nullable field whose default prints as
    // blank fails here.
    return new FieldDefinition(
        this.index,
        FieldDescription.from(this.description)
            .supportEmptyString(false)
            .build());
  }

  public boolean hasType(final String dataType) {
    // Exact, case-sensitive match against the literal type key.
    return this.literalType.key().equals(dataType);
  }

  /** Creates the definition of another field after its type has been changed. */
  protected FieldDefinition changeType(final String newDataType, final ICellFunction transformer) {
    // Content class and allocation settings are reset to the defaults of the new data type instead
    // of being kept from the old one.
    final FieldDescription.FieldDescriptionBuilder builder =
        FieldDescription.from(this.description)
            .dataType(newDataType)
            .contentClass(FieldDescription.getDefaultContentClass(newDataType))
            .allocationSettings(FieldDescription.getDefaultAllocationSettings(newDataType));

    // Non-nullable fields need a default of the new type, so the old effective default is run
    // through the transformer, and a null result is rejected.
    if (!this.description.isNullable()) {
      final Object newDefaultValue =
          this.transformDefaultValue(this.getEffectiveDefaultValue(), transformer);
      if (null == newDefaultValue) {
        throw new ConfigurationException(
            "The converted default value of "
                + this.description.getName()
                + " cannot be null",
            "Look at the default value transformer.");
      }
      builder.defaultValue(newDefaultValue);
    }

    final FieldDescription newFieldDescription = builder.build();

    return new FieldDefinition(this.index, newFieldDescription);
  }

  /** Transforms a default value by using a transformation function. */
  private Object transformDefaultValue(
      final Object value, final ICellFunction transformer
  ) {
    // The transformer reads from a cell holding the old value and writes into an empty cell, whose
    // content is then read back as the new default.
    final MultiTypeCell reader = MultiTypeCell.of(value);
    final MultiTypeCell writer = MultiTypeCell.empty();
    transformer.transform(reader, writer);
    return writer.read();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + " ["
        + "description="
        + this.description
        + ", index="
        + this.index
        + ", literalType="
        + this.literalType
        + "]";
  }

  protected DictionaryConfiguration getDictionaryConfig() {
    final int fieldType = this.getDictionaryStorageType();
    // The dictionary's storage type is forced to nullable whatever the field's own nullability,
    // while empty-string support and the array and primitive flags follow the field.
    final int nullableType = Types.setNullable(fieldType);
    return new DictionaryConfiguration(nullableType, getDescription().getAllocationSettings());
  }

  private int getDictionaryStorageType() {
    // Settable is always true here; the other flags come from the literal type and the
    // description.
    return Types.createType(
        getContentType(),
        /* settable */ true,
        /* nullable */ getDescription().isNullable(),
        /* allowEmptyString */ getDescription().canBeEmptyString(),
        /* arrayType */ isArray(),
        /* primitiveType */ isPrimitive());
  }

  public int getIndex() {
    return this.index;
  }

  public IFieldDescription getDescription() {
    return this.description;
  }

  public ILiteralType getLiteralType() {
    return this.literalType;
  }

  public int getType() {
    return this.type;
  }
}
