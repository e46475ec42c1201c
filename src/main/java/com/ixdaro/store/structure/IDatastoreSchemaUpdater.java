package com.ixdaro.store.structure;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.schema.IPartitioningUpdater;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.cells.ICellFunction;
import com.ixdaro.util.cells.ICellWriter;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.selection.ISelection;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

/**
 * Updater to create, delete or edit the content of a {@link datastore}.
 *
 */
@InternalApi(since = "5.11.0")
public interface IDatastoreSchemaUpdater extends IDatabaseSchemaUpdater, IPartitioningUpdater {

  /**
   * Adds a table to the {@link datastore}.
   *
   * @param description The description of the table to create.
   */
  void addStore(IStoreDescription description);

  /**
   * Adds a table to the {@link datastore}.
   *
   * @param description The description of the table to create.
   */
  default void addStore(final Function<IStoreDescriptionBuilder, IStoreDescription> description) {
    // The function receives a fresh builder and must return the finished description, which is
    // then added exactly as with the other overload.
    this.addStore(description.apply(StoreDescription.builder()));
  }

  /**
   * Adds a non-key field to a table of the {@link datastore}.
   *
   * @param storeName The name of the store to add the field to.
   * @param description The description of the new field.
   */
  void addField(String storeName, IFieldDescription description);

  /**
   * Adds a non-key field to a table of the {@link datastore} and initializes its values.
   *
   * @param storeName The name of the store to add the field to.
   * @param description The description of the new field.
   * @param selection Select the elements of the store that are initialized. Only such elements are
   *     provided to the {@code procedure}. If {@code null}, all elements in the store are
   *     initialized.
   * @param procedure The procedure used to initialize the field values.
   */
  void addField(
      String storeName,
      IFieldDescription description,
      ISelection selection,
      IInitializeFieldProcedure procedure);

  /**
   * Changes the type of an existing field in a {@link ReferenceModeStore} or {@link VectorStore}.
   *
   * <b>WARNING:</b><br>
   * is risks losing data if the {@code transformation} is not right.<br>
   * It should only be used in very specific use-cases (the user should know what they are doing).
   *
   * <p><b>IMPLEMENTATION NOTE:</b><br>
   * The <b>READABILITY</b> of the existing dictionaries of the field to change <b>MUST be
   * preserved</b> across the transformation.<br>
   * Thus, it will not be possible to recompute a canonical dictionarized field, because the
   * <b>WRITABILITY</b> of the previous dictionaries will <b>not</b> be preserved.
   *
   * <p>The data type of the new field <b>MUST</b> fulfill the following:
   *
   * <ol>
   *   <li>The data class of the encoded literal of the new field data must be identical to the data
   *       class of the previous dictionaries of the field. This may require to apply a {@link
   *       ICellFunction transformation}.
   *   <li>The field data domain and the new field data domain must not overlap. This may require to
   *       apply a {@link ICellFunction transformation}.
   *   <li>The data domain and the type of the new field must be compatible with the
   *       <b>comparators</b>, <b>formatters</b> and other <b>relevant functions</b> used on the
   *       field in the context of this datastore (and thus the datastores built on top of it,
   *       especially the <b>ActiveUI</b> applications).
   *   <li>The definition of the <b>hierarchies</b> using the field must still be consistent at the
   *       same time with the previous field compatibility.
   *   <li>The magnitude
   *       of data values must be remained unchanged by the field data transformation compared to
   *       the old field to change; this must especially be ensured for <b>calculated measure</b>
   *       built on top of the datastore or relying on <b>custom-written functions</b> that were
   *       implemented for the <b>original data types</b>.
   * </ol>
   *
   * @param field Field to change.
   * @param literalName The literal to encode associated with the new type of the field.
   * @param transformation Transforms the cell value from the old field type to the new field type,
   *     e.g. converting a Double value to an IntegerArray.
   */
  void changeFieldType(StoreField field, String literalName, ICellFunction transformation);

  /**
   * Changes the type of an existing field in a {@link ReferenceModeStore} or {@link VectorStore}.
   *
   * <b>WARNING:</b><br>
   * is risks losing data if the {@code transformation} is not right.<br>
   * It should only be used in very specific use-cases (the user should know what they are doing).
   *
   * <p><b>IMPLEMENTATION NOTE:</b><br>
   * The <b>READABILITY</b> of the existing dictionaries of the field to change <b>MUST be
   * preserved</b> across the transformation.<br>
   * Thus, it will not be possible to recompute a canonical dictionarized field, because the
   * <b>WRITABILITY</b> of the previous dictionaries will <b>not</b> be preserved.
   *
   * <p>The data type of the new field <b>MUST</b> fulfill the following:
   *
   * <ol>
   *   <li>The data class of the encoded literal of the new field data must be identical to the data
   *       class of the previous dictionaries of the field. This may require to apply a {@link
   *       ICellFunction transformation}.
   *   <li>The field data domain and the new field data domain must not overlap. This may require to
   *       apply a {@link ICellFunction transformation}.
   *   <li>The data domain and the type of the new field must be compatible with the
   *       <b>comparators</b>, <b>formatters</b> and other <b>relevant functions</b> used on the
   *       field in the context of this datastore (and thus the datastores built on top of it,
   *       especially the <b>ActiveUI</b> applications).
   *   <li>The definition of the <b>hierarchies</b> using the field must still be consistent at the
   *       same time with the previous field compatibility.
   *   <li>The magnitude
   *       of data values must be remained unchanged by the field data transformation compared to
   *       the old field to change; this must especially be ensured for <b>calculated measure</b>
   *       built on top of the datastore or relying on <b>custom-written functions</b> that were
   *       implemented for the <b>original data types</b>.
   * </ol>
   *
   * @param field Field to change.
   * @param type The type of the new field.
   * @param transformation Transforms the cell value from the old field type to the new field type,
   *     e.g. converting a Double value to an IntegerArray.
   */
  @Override
  default void changeFieldType(
      final StoreField field, final IFieldType type, final ICellFunction transformation) {
    // Build the literal matching the field type and delegate to the literal-based variant
    final String literalName = LiteralType.getLiteralPluginKey(type.getDataClass());
    // The literal is derived from the field type: plugin key from the data class, then content
    // type, array flag and primitive flag from the data type.
    final ILiteralType literal =
        new LiteralType(
            literalName,
            Types.getContentType(type.getDataType()),
            Types.isArray(type.getDataType()),
            null,
            Types.isPrimitive(type.getDataType()),
            type.getClass());
    // Only the literal's name is passed on, so both overloads end in the literal-based variant and
    // follow the same rules.
    this.changeFieldType(field, literal.getLiteral(), transformation);
  }

  /**
   * Adds a secondary index to a table of the {@link datastore}.
   *
   * @param storeName The name of the store to add the index to.
   * @param fields The fields index.
   */
  void addSecondaryIndex(String storeName, Collection<String> fields);

  /**
   * Adds a secondary index to a table of the {@link datastore}.
   *
   * @param storeName The name of the store to add the index to.
   * @param fields The fields index.
   */
  default void addSecondaryIndex(final String storeName, final String... fields) {
    // Set.of throws IllegalArgumentException on a repeated field name and NullPointerException on
    // a null one, e.g. ("s", "a", "a") fails. The order of the fields is not kept.
    this.addSecondaryIndex(storeName, Set.of(fields));
  }

  /**
   * Adds a reference to a table of the {@link datastore}.
   *
   * @param description The description of the reference to add.
   */
  void addJoin(IReferenceDescription description);

  /**
   * Changes the partitioning of a store.
   *
   * @param storeName Name of the store to add a partitioning to.
   * @param partitioning Partitioning information. If {@code null}, no partitioning is applied.
   */
  void changePartitioning(String storeName, IPartitioningDescription partitioning);

  /**
   * Removes any current partitioning of a store.
   *
   * @param storeName Name of the store to remove the partitioning of.
   */
  void removePartitioning(String storeName);

  /**
   * Rebuilds the related dictionary and associated vectors of a field of an existing store of the
   * {@link datastore}.
   *
   * @param storeName The name of the store the field belongs to.
   * @param fields The name of the fields to changes
   */
  void rebuildFieldDictionary(String storeName, Collection<String> fields);

  /**
   * Rebuilds the related dictionary and associated vectors of all fields of an existing store of
   * the {@link datastore}.
   *
   * @param storeName The name of the store the field belongs to.
   */
  void rebuildAllFieldDictionaries(String storeName);

  /**
   * Rebuilds an existing secondary index of the {@link datastore}.
   *
   * @param storeName The name of the store the index belongs to.
   * @param fields Fields of the index to rebuild.
   */
  void rebuildIndex(String storeName, Set<String> fields);

  /** Procedure to initialize a field based on the other fields of the table. */
  interface IInitializeFieldProcedure extends Serializable {

    /** Priority given to the initializer. */
    int PRIORITY = 1000;

    /**
     * Initializes the procedure based on the current format of the store being modified, i.e. before
     * adding the new field.
     *
     * @param currentFormat Current format of the store.
     */
    void init(IRecordFormat currentFormat);

    /**
     * Initializes the value of the field based on the value of other fields.
     *
     * @param source Access to the other fields values.
     * @param target Where to write the new field value.
     */
    void execute(IArrayReader source, ICellWriter target);
  }
}
