package com.selsaren.store.selection.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.DictionaryProviderFromSelection;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ISelectionMetadata} based on a {@link ISelection} and a schema.
 *
 */
public class SelectionMetadata implements ISelectionMetadata {

  /** The underlying selection */
  protected final ISelection selection;

  /** The query metadata of the schema */
  protected final IDatastoreSchemaQueryMetadata schema;

  /** The base store id */
  protected final int baseStoreId;

  /** The format of the records the selection holds */
  protected final IRecordFormat recordFormat;

  /**
   * Constructor.
   *
   * @param selection The underlying selection
   * @param schema The schema.
   */
  public SelectionMetadata(ISelection selection, IMultiVersionDatastoreSchema schema) {
    super();
    this.selection = selection;
    // Only the query metadata of the schema is kept.
    this.schema = schema.getQueryMetadata();
    // The base store id is resolved once, here; changes made to the schema later are not seen.
    this.baseStoreId = this.schema.getMetadata().getStoreId(selection.getBaseStore());
    // This runs from the constructor, so an override runs before any subclass field is assigned.
    this.recordFormat = createViewFormat(schema, selection);

    final List<String> fields = new ArrayList<>(selection.getFields().size());
    for (AliasedField field : selection.getFields()) {
      fields.add(DeprecatedDatabaseApi.getExpression(field));
    }
  }

  /**
   * Creates the view format of the given selection.
   *
   * @param schema Datastore schema
   * @param selection Selection on the view
   * @return Record format of the selection view
   * @throws IllegalArgumentException If the base store of the selection doesn't exist
   */
  protected IRecordFormat createViewFormat(
      IMultiVersionDatastoreSchema schema, ISelection selection) throws IllegalArgumentException {
    return SchemaHelper.getFormat(schema.getQueryMetadata(), selection);
  }

  @Override
  public ISelection getSelection() {
    return this.selection;
  }

  @Override
  public int getBaseStoreId() {
    return this.baseStoreId;
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return this.recordFormat;
  }

  @Override
  public IDictionaryProvider getDictionaries() {
    // A new dictionary provider is created on each call.
    return new DictionaryProviderFromSelection(this.selection, this.schema);
  }

  @Override
  public String toString() {
    return "SelectionMetadata [selection="
        + this.selection
        + ", baseStoreId="
        + this.baseStoreId
        + ", recordFormat="
        + this.recordFormat
        + "]";
  }
}
