package com.selsaren.store.query.condition.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.condition.ICondition;
import com.selsaren.desc.impl.DatastoreSchemaDescriptionUtil;
import com.selsaren.store.query.IOuterReferencePolicy;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryVisitor;
import com.selsaren.store.query.IRecordQuery;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query on the records of a store.
 *
 *
 */
public class RecordQuery implements IRecordQuery, Serializable {

	/** Serial Version */
	private static final long serialVersionUID = 7371857307597877128L;

	private final String storeName;
	private final int limit;
	private final ICondition condition;
	private final List<AliasedField> selectedFields;
	private final IOuterReferencePolicy outerReferencePolicy;

	/**
	 * Constructs a query from the names of the fields to select.
	 *
	 * @deprecated Use {@link #RecordQuery(String, ICondition, List)} instead.
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "field expression")
	public RecordQuery(
			final String storeName,
			final ICondition condition,
			final String... fields) {
		// Converts the plain field names to aliased fields and delegates.
		this(
				storeName,
				condition,
				DeprecatedDatabaseApi.convert(Arrays.asList(fields)));
	}

	/**
	 * Constructs a query with all fields allowed (unlimited query).
	 *
	 * @param storeName name of the store to query
	 * @param condition {@link ICondition} to apply.
	 * @param selectedFields list of fields to select in the query.
	 */
	public RecordQuery(
			final String storeName,
			final ICondition condition,
			final List<AliasedField> selectedFields) {
		// A limit of 0 means the result size is not limited.
		this(storeName, condition, selectedFields, 0);
	}

	/**
	 * Constructs a query with all fields allowed (limited query).
	 *
	 * @param storeName name of the store to query
	 * @param condition {@link ICondition} to apply.
	 * @param selectedFields list of fields to select in the query.
	 * @param limit Limit of the output size of this query.
	 */
	public RecordQuery(
			final String storeName,
			final ICondition condition,
			final List<AliasedField> selectedFields,
			final int limit) {
		// The default policy neither auto-detects references nor forces any.
		this(storeName, condition, selectedFields, new WithoutOuterReference(), limit);
	}

	/**
	 * Constructs a query.
	 *
	 * @param storeName name of the store to query
	 * @param condition {@link ICondition} to apply.
	 * @param selectedFields list of fields to select in the query.
	 * @param outerReferencePolicy Strategy the query will use for join dimension/fact tables
	 * @param limit Limit of the output size of this query.
	 */
	public RecordQuery(
			final String storeName,
			final ICondition condition,
			final List<AliasedField> selectedFields,
			final IOuterReferencePolicy outerReferencePolicy,
			final int limit) {
		super();

		this.storeName = storeName;
		this.limit = limit;
		this.condition = condition;
		// Checked before the fields are stored, so a query with conflicting aliases is never
		// built.
		checkDuplicates(selectedFields);
		this.selectedFields = selectedFields;
		this.outerReferencePolicy = outerReferencePolicy;

		// Negative limits are rejected. 0 is the value that disables the limit.
		if (this.limit < 0) {
			throw new IllegalArgumentException("Query result size limit should be positive, use 0 to not limit result size.");
		}
	}

	/**
	 * Checks that no two fields of the provided collection have the same alias while being mapped
	 * to different paths in the schema.
	 *
	 * @param selectedFields fields to check for duplications.
	 * @throws IllegalArgumentException if two fields with the same alias have different paths.
	 */
	public static void checkDuplicates(final Collection<AliasedField> selectedFields) throws IllegalArgumentException {
		// Maps each alias to the first path seen for it.
		final Map<String, FieldPath> fields = new HashMap<>(selectedFields.size());
		for (final AliasedField field : selectedFields) {
			final FieldPath previousPath = fields.putIfAbsent(field.getAlias(), field.getFieldPath());
			// The same alias on the same path is accepted as a repeat. The alias "x" on two
			// different paths throws.
			if (null != previousPath && !previousPath.equals(field.getFieldPath())) {
				throw new IllegalArgumentException("2 selection fields with the same alias: " + field.getAlias() + " in " + selectedFields);
			}
		}
	}

	@Override
	public String getStoreName() {
		return this.storeName;
	}

	/**
	 *
	 * @return the identifier of the only partition on which the query should be made.
	 * If no or several partitions are concerned, return <code>-1</code> meaning that the {@link IPartitionSelector} of the plan should be used
	 */
	@Override
	public int getPartitionId() {
		// Always -1, so the plan's partition selector chooses the partitions.
		return -1;
	}

	@Override
	public ICondition getCondition() {
		return this.condition;
	}

	@Override
	public int getLimit() {
		return this.limit;
	}

	@Override
	public <RT> RT accept(final IQueryVisitor<RT> visitor) {
		return visitor.visit(this);
	}

	@Override
	public List<AliasedField> getSelectedFields() {
		// Returns the list instance that was given to the constructor.
		return this.selectedFields;
	}

	@Override
	public String toString() {
		return "RecordQuery on store " + this.storeName + " with condition: " + this.condition + " and fields: " + this.selectedFields;
	}

	@Override
	public IOuterReferencePolicy getOuterReferencePolicy() {
		return this.outerReferencePolicy;
	}

	/** Base class of the outer reference policies. */
	protected abstract static class AOuterReferencePolicy implements IOuterReferencePolicy {

		/** Indicates the query should automatically detect the reference to outer field to perform only simple joins. */
		protected final boolean autoDetecting;

		@Override
		public boolean autoDetectSimple() {
			return this.autoDetecting;
		}

		public AOuterReferencePolicy(boolean autoDetecting) {
			super();
			this.autoDetecting = autoDetecting;
		}
	}

	/** Policy making the query automatically detect and use outer references. */
	public static class AutoDetectOuterReference extends AOuterReferencePolicy {

		private static final long serialVersionUID = 1L;

		public AutoDetectOuterReference() {
			super(true);
		}

		@Override
		public Map<String, Set<String>> getForcedOuterReferences() {
			// Forces no reference and relies only on auto-detection.
			return Collections.emptyMap();
		}
	}

	/** Policy making the query keep only references from the locally defined fields. */
	public static class WithoutOuterReference extends AOuterReferencePolicy {

		private static final long serialVersionUID = 1L;

		public WithoutOuterReference() {
			super(false);
		}

		@Override
		public Map<String, Set<String>> getForcedOuterReferences() {
			// Neither forces nor detects any reference.
			return Collections.emptyMap();
		}
	}

	/** Policy using outer references given during the creation, which can be combined with automatic detection. */
	public static class OuterReferencePolicy extends AOuterReferencePolicy {

		private static final long serialVersionUID = 1L;

		private final Map<String, Set<String>> outerReferences;

		/**
		 * Constructor.
		 * @param autoDetecting Indicates the query should automatically detect the references to outer field to perform only simple joins.
		 * @param outerReferences list of reference following forced by the query to perform left joins of its tuples with parent stores.
		 */
		public OuterReferencePolicy(final boolean autoDetecting, Collection<String> outerReferences) {
			super(autoDetecting);
			Map<String, Set<String>> map = new HashMap<>();
			// A null collection yields an empty map, the same as no forced reference.
			if (outerReferences != null) {
				for (final String ref : outerReferences) {
					// Each reference must split into exactly two parts, built as
					// String.join(IQuery.PATH_SEPARATOR, storeName, referenceName).
					final String[] paths = DatastoreSchemaDescriptionUtil.splitPath(ref);
					if (paths.length != 2) {
						throw new IllegalArgumentException("Invalid reference :" + ref + ". The reference must be given in the form "
								+ String.join(IQuery.PATH_SEPARATOR, "storeName", "referenceName"));
					}
					// Index length - 2 is the store name and length - 1 is the reference name.
					// References to the same store are grouped, and repeats collapse in the set.
					map.computeIfAbsent(paths[paths.length - 2], unused -> new HashSet<>()).add(paths[paths.length - 1]);
				}
			}
			// Callers cannot add or remove stores. The per-store sets are the HashSets built
			// above.
			this.outerReferences = Collections.unmodifiableMap(map);
		}

		@Override
		public boolean autoDetectSimple() {
			return this.autoDetecting;
		}

		@Override
		public Map<String, Set<String>> getForcedOuterReferences() {
			return this.outerReferences;
		}

	}
}
