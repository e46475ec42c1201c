package com.selsaren.store.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.selection.IFieldFromSelection;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.selection.ISelection;

/**
 * Field of a {@link IStreamedView} result that refers to a selection field.
 *
 */
public class FieldFromDatastoreSelection implements IFieldFromSelection {

	private final String selectedFieldName;
	private final IFieldType type;
	private final int position;

	/**
	 * Create an {@link IFieldFromSelection} from a {@link IStreamedView} using an
	 * {@link IDatabaseSchemaEntityResolver} to resolve the field type
	 *
	 * @param selectedFieldName alias of the field in the selection
	 * @param view meant to be used with this view
	 * @param factSelection to use with this view
	 * @param databaseEntities to resolve the selection field
	 * @return the field from the selection
	 */
	static IFieldFromSelection fromView(
			String selectedFieldName,
			IStreamedView view,
			ISelection factSelection,
			IDatabaseSchemaEntityResolver databaseEntities) {
		// The alias is resolved in the selection; its field path is relative to the selection's
		// base store.
		final AliasedField selectionField = factSelection.findFieldByAlias(selectedFieldName);
		// Base store plus path locate the field in the schema, even when it is reached through
		// references.
		final ReachableField reachableField = new ReachableField(
				factSelection.getBaseStore(),
				selectionField.getFieldPath()
		);
		// The type comes from the schema field, not from the view's result format.
		final IDataTableField tableField = databaseEntities.getField(reachableField);

		// The position is the alias's index in the view's dictionarized record format, so the
		// alias must also be the field name there.
		return new FieldFromDatastoreSelection(
				selectedFieldName,
				tableField.getType(),
				view.getQueryResultFormat()
						.getDictionarizedRecordFormat()
						.getFieldIndex(selectedFieldName)
		);
	}

	@Override
	public String getAlias() {
		return selectedFieldName;
	}

	/**
	 * Constructor.
	 *
	 * @param selectedFieldName The field in the datastore selection.
	 * @param type The type of the field.
	 * @param position The position of this field in view tuples.
	 */
	public FieldFromDatastoreSelection(String selectedFieldName, IFieldType type, int position) {
		// Position indexes view tuples, so it is only valid with the view this field was built
		// for.
		this.selectedFieldName = selectedFieldName;
		this.type = type;
		this.position = position;
	}

	@Override
	public IFieldType getType() {
		return type;
	}

	@Override
	public int getPosition() {
		return position;
	}

}
