/*
 * Resolves each field's dictionary on demand from schema metadata, using the selection's base
 * store together with the field path found at that position of the selection. Nothing is cached,
 * so every call walks the path again.
 */
package com.selsaren.store.record.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.selection.ISelection;

/**
 * Implementation of the {@link IDictionaryProvider dictionary provider} from a selection.
 *
 */
public class DictionaryProviderFromSelection implements IDictionaryProvider {

	protected final ISelection selection;
	protected final IDatastoreSchemaQueryMetadata metadata;

	public DictionaryProviderFromSelection(final ISelection selection,
			final IDatastoreSchemaQueryMetadata metadata) {
		this.selection = selection;
		this.metadata = metadata;
	}

	@Override
	public IDictionary<?> getDictionary(final int fieldId) {
		// Field ids are positions in the selection's field list, so they must be below its size.
		final FieldPath path = this.selection.getFields().get(fieldId).getFieldPath();
		return SchemaHelper.getDictionary(this.metadata, new ReachableField(this.selection.getBaseStore(), path));
	}

}
