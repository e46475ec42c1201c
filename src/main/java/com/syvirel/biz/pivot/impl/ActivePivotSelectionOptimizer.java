package com.syvirel.biz.pivot.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.biz.pivot.impl.ActivePivotConditionBuilder;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.commons.internal.schema.DatabaseEntityResolverUtil;
import com.ixdaro.util.function.Option;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.impl.Selection;
import com.syvirel.fwk.filtering.ICondition;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Give a selection in the form (baseStore, fields, condition), this class applies some rules to easily reduce the
 * number of joins. If this optimizer can produce a better definition, <code>optimizeSelection</code> returns
 * the new optimized version.
 */
public class ActivePivotSelectionOptimizer {

	private final IDatabaseSchemaEntityResolver databaseEntities;

	private final String baseStore;

	private final List<AliasedField> fields;

	private final ICondition condition;

	/**
	 * Optimize a selection definition into an equivalent but shallower join graph.
	 *
	 * @param database the database on which the selection is done.
	 * @param selection the definition of the selection to optimize.
	 *
	 * @return the optimized definition or <code>null</code> if no optimization was possible.
	 * @deprecated replaced by {@link #optimizeSelection(IDatabaseSchemaEntityResolver, SelectionDefinition)}
	 */
	@Deprecated
	@DeprecatedApi(forRemoval = "6.1.0")
	public static SelectionDefinition<ICondition> optimizeSelection (
			final IDatabase database,
			final SelectionDefinition<ICondition> selection) {
		return optimizeSelection(database.getEntityResolver(), selection);
	}

	/**
	 * Optimize a selection definition into an equivalent but shallower join graph.
	 *
	 * @param resolver the object that can read the schema of the database.
	 * @param selection the definition of the selection to optimize.
	 *
	 * @return the optimized definition or <code>null</code> if no optimization was possible.
	 */
	public static SelectionDefinition<ICondition> optimizeSelection (
			final IDatabaseSchemaEntityResolver resolver,
			final SelectionDefinition<ICondition> selection) {
		return new ActivePivotSelectionOptimizer(
				resolver,
				selection.getBaseStore(),
				selection.getFields(),
				selection.getCondition()
		).optimize();
	}
	
	private ActivePivotSelectionOptimizer(
			final IDatabaseSchemaEntityResolver databaseEntities,
			String baseStore,
			List<AliasedField> fields,
			ICondition condition) {
		super();
		this.databaseEntities = databaseEntities;
		this.baseStore = baseStore;
		this.fields = fields;
		this.condition = condition;
	}

	private SelectionDefinition<ICondition> optimize() {
		final var nearestBaseStore = getNearestStore(this.baseStore, this.fields);
		final var conditionRewriteResult = tryRewriteHierarchyCondition(condition, fields);
		
		// Both conditions are required. An unchanged base store gains nothing, and a condition
		// that cannot be expressed with the fields would change the results. Null tells the caller
		// to keep the original selection.
		if(!Objects.equals(nearestBaseStore, this.baseStore)// we moved the base store
				&& conditionRewriteResult.isOk()) { // we did not fail to rewrite the condition
			// Field paths were written from the old base store and must be rewritten so they are
			// relative to the new one.
			final var rebasedFields = rebaseSelectionFields(this.fields, this.baseStore, nearestBaseStore);
			return new SelectionDefinition<ICondition>(nearestBaseStore, rebasedFields, conditionRewriteResult.get());
		} else {
			// Do not optimize
			return null;
		}
	}

	private String getNearestStore(String startStore, List<AliasedField> fields) {
		JoinPath commonPath = getCommonPath(fields);
		// The table is reached by following the shared join path from the start store, so it is
		// the deepest table that all fields go through.
		final var targetTable = this.databaseEntities.getTable(startStore, commonPath);
		return targetTable.getName();
	}

	/**
	 * Extract from the paths of all the given fields, the longest common starting path.
	 *
	 * @param fields the fields to inspect.
	 * @return the prefixing path.
	 */
	protected static JoinPath getCommonPath(List<AliasedField> fields) {
		// With no fields the path is empty, the nearest store is the base store, and no
		// optimization is made.
		if(fields.isEmpty()) {
			// No fields is a special case which occurs on level only queries or on a cube which only considers measures.
			return JoinPath.empty();
		} else {
			// Example: the paths a/b/c and a/b/d give a/b, and adding a/x then gives a.
			JoinPath commonPath = null;
			for (AliasedField field : fields) {
				var fieldPath = field.getFieldPath().getPath();
				if (commonPath == null) {
					commonPath = fieldPath;
				} else {
					//Climb up the path to get the first common table
					while (!fieldPath.startsWith(commonPath)) {
						commonPath = commonPath.getParent();
					}
					// Once the path is empty nothing shorter can exist, so the remaining fields
					// are not inspected.
					if (commonPath.isEmpty()) {
						return commonPath;
					}
				}
			}
			
			return commonPath;
		}
	}

	/**
	 * Tries to rewrite a complex condition to one using only a list of given fields.
	 *
	 * @param condition the condition to rewrite.
	 * @param hierarchyFields the list of field to use in the condition.
	 * @return the rewritten condition, or an empty option if it cannot be rewritten.
	 */
	public static Option<ICondition> tryRewriteHierarchyCondition(ICondition condition, List<AliasedField> hierarchyFields) {
		// A missing condition needs no rewriting, so it counts as a success and does not block the
		// optimization.
		if(condition == null) {
			return Option.ok(null);
		}
		try {
			ICondition result = ActivePivotConditionBuilder.rewriteConditionForHierarchy(
					condition,
					hierarchyFields.stream().map(AliasedField::getAlias).collect(Collectors.toSet()));
			if (result != null) {
				return Option.ok(result);
			} else {
				// A null result and a ConfigurationException are both treated as a failed rewrite,
				// which blocks the optimization.
				return Option.empty();
			}
		} catch(ConfigurationException cause) {
			return Option.empty();
		}
	}

	/**
	 * Rebase the provider fields from a new baseStore target.
	 */
	protected List<AliasedField> rebaseSelectionFields(
			final List<AliasedField> fields,
			final String oldBaseStore,
			final String newBaseStore) throws IllegalArgumentException {

		// The rebased list is unmodifiable, and any failure in rewriting one field stops the whole
		// rebase.
		return fields.stream()
				.map(field -> {
					return rewriteField(field, oldBaseStore, newBaseStore);

				})
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Rewrite a field path for a new base store.
	 * @param field the field to rewrite
	 * @param startStore the current base store
	 * @param targetStore the new base store
	 * @return the field with its path rewritten from the new base store
	 */
	protected AliasedField rewriteField(
			final AliasedField field,
			final String startStore,
			final String targetStore) {
		FieldPath rewrittenField = DatabaseEntityResolverUtil.rewritePath(
				this.databaseEntities,
				startStore,
				field.getFieldPath(),
				targetStore);
		// Only the path changes; the alias is kept, so a condition written against aliases still
		// applies.
		return AliasedField.create(field.getAlias(), rewrittenField);
	}

	@lombok.EqualsAndHashCode
	@lombok.ToString
	public static class SelectionDefinition <ConditionT> {

		private final  ISelection selection;

		private final ConditionT condition;

		public SelectionDefinition(String baseStore, List<AliasedField> fields, ConditionT condition) {
			super();
			// Equality and hashing generated by Lombok use this selection and the condition.
			this.selection = new Selection(baseStore, fields);
			this.condition = condition;
		}

		public String getBaseStore() {
			return selection.getBaseStore();
		}

		public List<AliasedField> getFields() {
			return selection.getFields();
		}

		public ISelection getSelection() {
			return this.selection;
		}

		public ConditionT getCondition() {
			return this.condition;
		}
	}
}
