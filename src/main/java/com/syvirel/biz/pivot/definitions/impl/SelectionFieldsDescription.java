/*
 * Holds the aliased fields of a selection and validates them in two steps. First comes
 * Selection.checkFields, then a check that no two fields refer to the same FieldPath. An
 * IllegalArgumentException from either step is wrapped in a DescriptionException that keeps the
 * original as its cause.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.store.selection.impl.Selection;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.ISelectionFieldsDescription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List of {@link AliasedField selection fields}.
 * 
 * 
 */
public class SelectionFieldsDescription
		extends ADescriptionWithImports<AliasedField>
		implements ISelectionFieldsDescription {

	private static final long serialVersionUID = 60000L;

	// _______________________________________________________
	// Constructors

	public SelectionFieldsDescription() {
		super();
	}

	/**
	 * Stores the given list reference, not a copy.
	 */
	public SelectionFieldsDescription(List<AliasedField> values) {
		this.values = values;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		try {
			// Selection.checkFields runs first, so its errors are reported before any duplicate
			// paths.
			Selection.checkFields(this.values);
			checkDuplicatedFieldExpression(this.values);
		} catch (IllegalArgumentException e) {
			throw new DescriptionException("The database selection is invalid.", e);
		}
	}

	/**
	 * Validate that no two fields reference the same {@link FieldPath}.
	 * @param fields
	 * @throws IllegalArgumentException if some fields share the same {@link FieldPath}.
	 */
	protected static void checkDuplicatedFieldExpression(List<AliasedField> fields) throws IllegalArgumentException {
		// put returns the earlier field with the same path, so both the earlier and the current
		// field are recorded. For example, a, b and c all on path p give {a, b} on b and then add
		// c, making {a, b, c}. The set keeps each field once.
		Map<FieldPath, AliasedField> encounteredExpressions = new HashMap<>(fields.size());
		Set<AliasedField> duplicatedExpressionFields = new HashSet<>(fields.size());
		for (AliasedField f : fields) {
			AliasedField old = encounteredExpressions.put(f.getFieldPath(), f);
			if (old != null) {
				duplicatedExpressionFields.add(old);
				duplicatedExpressionFields.add(f);
			}
		}

		// All the fields that share a path are listed together in one message rather than failing
		// on the first pair.
		if (!duplicatedExpressionFields.isEmpty()) {
			throw new IllegalArgumentException("Each database field should be referenced only once per selection."
					+ " Your selection contains the following fields with the same expression: " + duplicatedExpressionFields
					+".  You should remove the duplicate selection fields "
					+"and let all the measures or levels that need it refer to the single schema field representing it instead.");
		}
	}

	@Override
	public String toString() {
		// Only the field count is shown.
		return QfsToStringBuilder.describe(this)
				.appendCount("fields", getValues())
				.toString();
	}
}
