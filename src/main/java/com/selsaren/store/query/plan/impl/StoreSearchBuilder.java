/*
 * Collects the candidate ways to find matching rows in each partition of one query tree node's
 * store, keeps the cheapest non-redundant ones, and assembles them with row merges into a
 * StoreSearch. Callers register index lookups, field scans, partition selections and raw
 * conditions through the add methods. buildContentOperations folds all raw conditions into one
 * full scan and may run only once. removeRedundants prunes overlapping operations by their field
 * sets and orders the rest by cost. build pairs them with merges toward the support nodes, and it
 * asserts that buildContentOperations ran whenever any operation was added.
 */
package com.selsaren.store.query.plan.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IPartitionContentOperation;
import com.selsaren.store.query.plan.IPartitionOperation;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.IStoreRowMerge;
import com.selsaren.store.query.plan.IStoreSearchBuilder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.query.plan.Selectivity;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.trove.impl.QIntArrayList;
import com.selsaren.trove.impl.QIntLinkedList;

import gnu.trove.list.TIntList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Builder for {@link StoreSearch}.
 *
 */
public class StoreSearchBuilder implements IStoreSearchBuilder {
	
	

	/**
	 * Metadata of the store behind node, resolved once from the tree; it supplies the index field
	 * lists, the record format and the reference positions used by every add and merge method.
	 */
	protected final IStoreMetadata store;

	/**
	 * Query tree given at creation time.
	 */
	protected final IQueryStoreTree tree;
	/**
	 * Node defined at creation time.
	 */
	protected final ITreeStoreNode node;
	/**
	 * Store's dictionaries.
	 */
	protected final IDictionaryProvider dictionaries;
	
	/**
	 * The content operations of this builder.
	 */
	protected final List<IPartitionContentOperation> contentOperations;

	/**
	 * The conditions given to this builder.
	 */
	protected final Collection<ICondition> conditionScans;

	/**
	 * True if {@link #buildContentOperations()} has been called. Needed to know if {@link #contentOperations} is
	 * definitive.
	 */
	protected boolean contentBuilt = false;

	/**
	 * Creates a default {@link StoreSearchBuilder}.
	 */
	public StoreSearchBuilder(
			IDictionaryProvider dictionaries,
			IQueryStoreTree tree,
			ITreeStoreNode node) {
		this.tree = tree;
		this.node = node;
		// The tree must already hold an entry for node, otherwise the store cannot be resolved
		// here.
		this.store = tree.get(this.node).getStore();
		this.contentOperations = new LinkedList<>();
		this.conditionScans = new LinkedList<>();
		this.dictionaries = dictionaries;
	}

	@Override
	public void addUniqueIndexLookup(final int uniqueIndex, final IDictionaryOperand[] values) {
		// The indexed fields come from the store's unique field lists at position uniqueIndex, so
		// uniqueIndex must be a valid position in that array.
		this.contentOperations.add(new UniqueIndexLookup(uniqueIndex, this.store.getUniqueFields()[uniqueIndex], values));
	}

	@Override
	public void addUniqueIndexRangeLookup(int uniqueIndex, IDictionaryOperand[] operands, int rangeCount) {
		// The same rule holds as for the exact unique lookup; rangeCount is checked in the
		// AIndexRangeLookup constructor, which throws when it is below 1.
		this.contentOperations
				.add(new UniqueIndexRangeLookup(uniqueIndex, this.store.getUniqueFields()[uniqueIndex], operands, rangeCount));
	}
	
	@Override
	public void addSecondaryIndexLookup(
			final int secondaryIndex,
			final IDictionaryOperand[] values) {
		this.contentOperations.add(new SecondaryIndexLookup(secondaryIndex, this.store.getSecondaryFields()[secondaryIndex], values));
	}

	@Override
	public void addSecondaryIndexRangeLookup(int secondaryIndex, IDictionaryOperand[] operands, int rangeCount) {
		this.contentOperations
				.add(new SecondaryIndexRangeLookup(secondaryIndex, this.store.getSecondaryFields()[secondaryIndex], operands, rangeCount));
	}

	@Override
	public void addFieldScan(final int fieldIndex, final IOperand value) {
		// The field type is read now so that FieldScan can price itself: primitive fields scan
		// cheaper than other fields.
		final int fieldType = store.getStoreFormat().getRecordFormat().getType(fieldIndex);
		this.contentOperations.add(new FieldScan(fieldType, fieldIndex, value));
	}

	@Override
	public void addAllPartitionSelection(final int fieldIndex, final IDictionaryOperand value) {
		// The operand is kept as given and used only when the operation is compiled.
		this.contentOperations.add(new ReturnAllPartitionOperation(fieldIndex, value));
	}
	
	@Override
	public void addConditionScan(final ICondition description) {
		// Conditions are only collected here; they turn into a single ConditionFullScan when
		// buildContentOperations runs.
		this.conditionScans.add(description);
	}
	
	/**
	 * Creates a {@link RowReferenceMerge}.
	 */
	protected RowReferenceMerge createRowMerge(final ITreeStoreNode fromNode) {
		// When fromNode is not the parent, the edge runs from this node to fromNode and belongs to
		// this store, so its position among the store's references becomes referenceId; when it is
		// the parent, the reference belongs to the parent's store and -1 is passed.
		final boolean owning = this.tree.getParent(this.node) != fromNode;

		if (owning) {
			// The reference goes from the node to the parent
			final IReferenceMetadata reference = this.tree.getEdge(this.node, fromNode);
			final int referenceId = this.store.getReferencesMetadata().indexOf(reference);

			return new RowReferenceMerge(fromNode, this.node, true, referenceId, isOuterReference(reference));
		} else {
			// The reference goes from the parent to the node
			final IReferenceMetadata reference = this.tree.getEdge(fromNode, this.node);

			// The outer flag is computed on the parent-to-node edge, since that is the reference
			// being followed.
			return new RowReferenceMerge(fromNode, this.node, false, -1, isOuterReference(reference));
		}
	}


	/**
	 * Chooses owning and referenceId the same way as createRowMerge, but yields BackReferenceRows,
	 * which build uses as the first merge when no content operation narrows this node.
	 */
	protected BackReferenceRows createBackReferenceRows(final ITreeStoreNode fromNode) {
		final boolean owning = this.tree.getParent(this.node) != fromNode;

		if (owning) {
			// The reference goes from the node to the parent
			final IReferenceMetadata reference = this.tree.getEdge(this.node, fromNode);
			final int referenceId = this.store.getReferencesMetadata().indexOf(reference);

			return new BackReferenceRows(fromNode, this.node, true, referenceId, isOuterReference(reference));
		} else {
			// The reference goes from the parent to the node
			final IReferenceMetadata reference = this.tree.getEdge(fromNode, this.node);

			return new BackReferenceRows(fromNode, this.node, false, -1, isOuterReference(reference));
		}
	}
	
	/**
	 * Checks whether a reference is considered as an outer reference when creating the bitmaps assigned to that reference.
	 * @param reference the reference to check
	 * @return whether this reference should be an outer reference
	 */
	protected boolean isOuterReference(IReferenceMetadata reference) {
		return isOuterReference(this.tree.getOuterReferences(), reference);
	}
	
	/**
	 * Checks whether a reference is considered as an outer reference when creating the bitmaps assigned to that reference.
	 * @param outerReferences the outer reference names, by owner store name
	 * @param reference the reference to check
	 * @return whether this reference should be an outer reference
	 */
	protected static boolean isOuterReference(Map<String, Set<String>> outerReferences, IReferenceMetadata reference) {
		// A reference is outer only if its owner store has an entry and that entry lists the
		// reference's name; a missing owner entry counts as not outer.
		final String ownerStoreName = reference.getOwnerStoreName();
		final String refName = reference.getName();
		Set<String> set = outerReferences.get(ownerStoreName);
		return set != null && set.contains(refName);
	}

	@Override
	public IOperation build(final ITreeStoreNode[] support) {
		// Content operations exist only after buildContentOperations, unless the add methods were
		// called and it was skipped; this assertion catches that skipped call.
		assert(this.contentBuilt || this.contentOperations.isEmpty());
		final List<IStoreRowMerge> rowMerges = new ArrayList<>();

		// A null or empty support gives a search with no row merges at all.
		if (support != null && support.length > 0) {
			int i = 0;
			// With no content operation the first support node must produce the rows itself, so it
			// gets BackReferenceRows and the rest get RowReferenceMerge; for example support [A,
			// B] gives BackReferenceRows(A) then RowReferenceMerge(B), but with any content
			// operation both get RowReferenceMerge.
			if (this.contentOperations.isEmpty()) {
				rowMerges.add(createBackReferenceRows(support[i]));
				i++;
			}

			for (; i < support.length; i++) {
				rowMerges.add(createRowMerge(support[i]));
			}
		}

		return new StoreSearch(this.tree, this.node, rowMerges, this.contentOperations);
	}

	@Override
	public Selectivity getSelectivity() {
		// Starts from Unknown and keeps the most selective value reported, so an empty operation
		// list yields Unknown.
		Selectivity result = Selectivity.Unknown;
		for (final IPartitionContentOperation op : this.contentOperations) {
			final Selectivity operationSelectivity = op.getSelectivity();
			if (operationSelectivity.isMoreSelectiveThan(result)) {
				result = operationSelectivity;
			}
		}
		return result;
	}

	@Override
	public void removeRedundants() {
		// A new operation is dropped when the test finds its field set inside one already kept,
		// and a kept operation is dropped when the test finds its field set inside the new one.
		// For example fields {1,2}, {1}, {1,2,3} give: {1,2} kept, {1} dropped, then {1,2} removed
		// and {1,2,3} kept. Of two equal sets, the first one stays.
		final TestAllIncludedProcedure testAllIncludedProcedure = new TestAllIncludedProcedure();

		// This list runs parallel to filteredOperations: the entry at each position holds the
		// field set of the operation at the same position.
		final LinkedList<TIntSet> previousFieldSets = new LinkedList<>();
		final LinkedList<IPartitionContentOperation> filteredOperations = new LinkedList<>();

		for (final IPartitionContentOperation o : this.contentOperations) {
			// Copies the fields into a set so the inclusion tests ignore order and duplicates.
			final TIntSet thisFields = new TIntHashSet(o.getFieldIndexes());
			boolean includedInPrevious = false;

			int index = 0;
			for (final Iterator<TIntSet> it = previousFieldSets.iterator(); it.hasNext();) {
				final TIntSet previousFieldSet = it.next();

				testAllIncludedProcedure.setIncluder(previousFieldSet);
				thisFields.forEach(testAllIncludedProcedure);

				includedInPrevious = testAllIncludedProcedure.includesAll();

				if (includedInPrevious) {
					break;
				}

				testAllIncludedProcedure.setIncluder(thisFields);
				previousFieldSet.forEach(testAllIncludedProcedure);

				final boolean previousIncludedInNew = testAllIncludedProcedure.includesAll();

				if (previousIncludedInNew) {
					// Removing by index from filteredOperations and through the iterator from
					// previousFieldSets keeps the two parallel lists aligned.
					filteredOperations.remove(index);
					it.remove();
					// The decrement cancels the increment below, so index stays on the element
					// that the iterator now returns next.
					index--;
				}

				index++;
			}

			if (!includedInPrevious) {
				filteredOperations.add(o);
				previousFieldSets.add(thisFields);
			}
		}

		this.contentOperations.clear();
		// Cheapest operations go first; the list sort is stable, so operations of equal cost keep
		// their insertion order.
		filteredOperations.sort(Comparator.comparingInt(IPartitionOperation::getCost));
		this.contentOperations.addAll(filteredOperations);
	}

	@Override
	public void buildContentOperations(){
		// A second call would add a second ConditionFullScan for the same conditions.
		if (contentBuilt) {
			// Prevent unintended behaviors
			throw new IxdaRoRuntimeException("Already build!");
		}

		if (!conditionScans.isEmpty()) {
			// A single condition is used as is; several are joined with an AND so that one full
			// scan evaluates them all in one pass.
			final ICondition storeCondition =
					conditionScans.size() == 1 ? conditionScans.iterator().next() : BaseConditions.and(conditionScans);
			final ConditionFullScan fullScan = new ConditionFullScan(storeCondition, dictionaries, store);
			this.contentOperations.add(fullScan);
		}

		// The flag is set even when no condition was added, so that build's assertion passes for
		// builders that only hold index or field operations.
		contentBuilt = true;
	}

	@Override
	public List<IPartitionContentOperation> getContentOperation() {
		// Returns the live list, so removeRedundants and buildContentOperations change what
		// earlier callers see.
		return contentOperations;
	}




	/**
	 * Common base for index lookups: the position of the index in the store, the store fields it
	 * covers and the operand values to look up.
	 */
	protected abstract static class AIndexLookup implements IPartitionContentOperation {
		protected final int index;

		protected final TIntList fields;

		protected final IDictionaryOperand[] values;
		
		protected AIndexLookup(
				int index,
				TIntList fields,
				final IDictionaryOperand[] values) {
			this.index = index;
			this.values = values;
			this.fields = fields;
		}

		@Override
		public TIntList getFieldIndexes() {
			return this.fields;
		}

		/**
		 * Maps each field position to its name through the store's record format, keeping the list
		 * order.
		 */
		protected static List<String> createFieldList(IStoreMetadata storeMetadata, TIntList fieldPositions) {
			IRecordFormat format = storeMetadata.getStoreFormat().getRecordFormat();
			return IntStream
					.of(fieldPositions.toArray())
					.mapToObj(format::getFieldName)
					.collect(Collectors.toList());
		}
	}

	/**
	 * Search in a unique index of a store.
	 */
	protected static class UniqueIndexLookup extends AIndexLookup {

		public UniqueIndexLookup(final int index, TIntList fields, final IDictionaryOperand[] values) {
			super(index, fields, values);
		}

		@Override
		public int getCost() {
			// The lowest cost of all operations here, so after removeRedundants unique lookups
			// sort first; a secondary lookup costs 2 and a whole-partition selection 20.
			return 1;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Unique;
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			// The limit is not forwarded; the compiled operation asks the index for a single row.
			return new UniqueIndexCompiledOperation(this.index, this.values, this.fields.toArray());
		}

		@Override
		public String toString() {
			return "Unique Index Lookup [indexId=" + this.index + "]";
		}

		@Override
		public String getSummary(IQueriedStore store) {
			List<String> fieldNames = createFieldList(store.getStore(), getFieldIndexes());
			return "Unique index lookup on " + fieldNames;
		}
	}

	/**
	 * Search in a secondary index of a store.
	 */
	protected static class SecondaryIndexLookup extends AIndexLookup {

		public SecondaryIndexLookup(final int index, TIntList fields, final IDictionaryOperand[] values) {
			super(index, fields, values);
		}

		@Override
		public int getCost() {
			// Priced just above a unique lookup and below every scan.
			return 2;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Small;
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			// Unlike the unique lookup, the limit is forwarded, since a secondary index can return
			// many rows.
			return new SecondaryIndexCompiledOperation(this.index, this.values, this.fields.toArray(), limit);
		}

		@Override
		public String toString() {
			return "Secondary Index Lookup [indexId=" + this.index + "]";
		}

		@Override
		public String getSummary(IQueriedStore store) {
			List<String> fieldNames = createFieldList(store.getStore(), getFieldIndexes());
			return "Secondary index lookup on " + fieldNames;
		}
	}
	
	/**
	 * Search in an index of a store with a range condition.
	 */
	protected static abstract class AIndexRangeLookup extends AIndexLookup {

		/** Cost factor of doing a join in a secondary index. */
		protected static final float JOIN_FACTOR = 0.7f;

		/** Number of key pairs that will be looked up in this index. */
		protected final int rangeCount;

		protected AIndexRangeLookup(int index, TIntList fields, IDictionaryOperand[] operands, int rangeCount) {
			super(index, fields, operands);
			this.rangeCount = rangeCount;

			// Rejects a rangeCount below 1 at construction time, so getIndexCost is never computed
			// from zero or a negative count.
			if (this.rangeCount < 1) {
				throw new IllegalStateException("Join lookup used instead of " + SecondaryIndexLookup.class.getSimpleName());
			}
		}

		@Override
		public Selectivity getSelectivity() {
			// All range lookups report Unknown, so they never raise the builder's selectivity.
			return Selectivity.Unknown;
		}

		protected int getIndexCost() {
			// Truncated toward zero: rangeCount 1 gives 6 × 0.7 = 4.2, so the cost is 4;
			// rangeCount 3 gives 12.6, so the cost is 12. Even at rangeCount 1 this costs more
			// than an exact unique or secondary lookup.
			return (int) (6 * this.rangeCount * JOIN_FACTOR);
		}
	}

	/**
	 * Range Lookup in a unique index of a store.
	 */
	protected static class UniqueIndexRangeLookup extends AIndexRangeLookup {

		public UniqueIndexRangeLookup(int index, TIntList fields, IDictionaryOperand[] operands, int joinCount) {
			super(index, fields, operands, joinCount);
		}

		@Override
		public ICompiledPartitionOperation compile(int limit) {
			// This constructor takes the fields before the operands, the reverse of the lookup
			// classes' order, and it receives the limit.
			return new UniqueIndexRangeLookupCompiledOperation(this.index, this.fields.toArray(), this.values, limit);
		}

		@Override
		public int getCost() {
			// Uses the plain range cost, for example 4 when rangeCount is 1.
			return getIndexCost();
		}

		@Override
		public String getSummary(IQueriedStore store) {
			List<String> fieldNames = createFieldList(store.getStore(), getFieldIndexes());
			return "Unique index lookup on " + fieldNames;
		}

	}

	/**
	 * Search in a secondary index of a store with a range condition.
	 */
	protected static class SecondaryIndexRangeLookup extends AIndexRangeLookup {

		public SecondaryIndexRangeLookup(int index, TIntList fields, IDictionaryOperand[] operands, int rangeCount) {
			super(index, fields, operands, rangeCount);
		}

		@Override
		public ICompiledPartitionOperation compile(int limit) {
			return new SecondaryIndexRangeLookupCompiledOperation(this.index, this.fields.toArray(), this.values, limit);
		}

		@Override
		public int getCost() {
			// Slightly over the default getIndexCost function
			return getIndexCost() + 2;
		}

		@Override
		public String getSummary(IQueriedStore store) {
			List<String> fieldNames = createFieldList(store.getStore(), getFieldIndexes());
			return "Secondary index lookup on " + fieldNames;
		}

	}

	/**
	 * Scans a field of a store to search some value.
	 */
	protected static class FieldScan implements IPartitionContentOperation {
		protected final int fieldType;

		protected final int fieldIndex;

		protected final TIntList fieldIndexes;

		/** The extractor used to extract the values. */
		protected final IOperand extractor;

		public FieldScan(final int fieldType, final int fieldIndex, final IOperand value) {
			super();
			this.fieldType = fieldType;
			this.fieldIndex = fieldIndex;
			this.extractor = value;

			// Holds just this field, so removeRedundants can compare a scan's field set with those
			// of index lookups.
			this.fieldIndexes = new QIntLinkedList(-1);
			this.fieldIndexes.add(fieldIndex);
		}

		@Override
		public int getCost() {
			// A primitive field costs 10; any other type costs 1000, which ranks it with a
			// one-field condition scan.
			return Types.isPrimitive(this.fieldType) ? 10 : 1000;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Unknown;
		}

		@Override
		public String getSummary(IQueriedStore queriedStore) {
			final String fieldName = queriedStore.getStore().getStoreFormat().getRecordFormat().getFieldName(this.fieldIndex);
			return "Scan of field " + fieldName;
		}

		@Override
		public String toString() {
			return "FieldScan [fieldType=" + this.fieldType + ", fieldIndex=" + this.fieldIndex + ", fieldIndexes=" + this.fieldIndexes + "]";
		}

		@Override
		public TIntList getFieldIndexes() {
			return this.fieldIndexes;
		}

		@Override
		public ICompiledPartitionContentOperation compile(final int limit) {
			return new FieldLookupCompiledOperation(this.fieldIndex, this.fieldType, this.extractor, limit);
		}
	}

	/**
	 * Scans all the records of a store to evaluate a condition on them.
	 */
	public static class ConditionFullScan implements IPartitionContentOperation {
		/** Condition to evaluate.*/
		protected final ICondition condition;
		/** Store in which to search.*/
		protected final IStoreMetadata store;
		/** To fetch the dictionary. */
		protected final IDictionaryProvider dictionaryProvider;

		public ConditionFullScan(
				ICondition condition,
				IDictionaryProvider dictionaries,
				IStoreMetadata store) {
			this.condition = condition;
			this.dictionaryProvider = dictionaries;
			this.store = store;
		}

		@Override
		public TIntList getFieldIndexes() {
			// Returns null, so field-set pruning must not be applied to this operation.
			assert false: "We should not be interested by the field indexes of this class.";
			return null;
		}

		@Override
		public int getCost() {
			// Scales with the number of fields the condition reads; a condition on two fields
			// costs 2000.
			return 1000 * this.condition.getFieldPaths().size();
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Unknown;
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			// Position in fields of the next field path; the fields array follows the iteration
			// order of the condition's field paths.
			int conditionRecordFieldIndex = 0;

			final Map<FieldPath, Integer> fieldIndexes = new HashMap<>();
			final Map<FieldPath, IDictionary<Object>> dictionaries = new HashMap<>();

			final int[] fields = new int[this.condition.getFieldPaths().size()];
			final IRecordFormat recordFormat = this.store.getStoreFormat().getRecordFormat();

			// Resolves each condition path to a store field by its last field name only.
			// Dictionary-typed fields also get their dictionary, so the compiled condition can
			// work on dictionary-encoded values.
			for (final FieldPath path : this.condition.getFieldPaths()) {
				final String fieldName = path.getField();

				final int storeFieldIndex = this.store.getFieldIndex(fieldName);
				assert storeFieldIndex != -1 : "This should have been checked in query validation: " + fieldName;

				if (Types.isDictionary(recordFormat.getType(storeFieldIndex))) {
					@SuppressWarnings("unchecked")
					final IDictionary<Object> dic = (IDictionary<Object>) this.dictionaryProvider.getDictionary(storeFieldIndex);
					dictionaries.put(path, dic);
				}

				fieldIndexes.put(path, storeFieldIndex);
				fields[conditionRecordFieldIndex] = storeFieldIndex;
				conditionRecordFieldIndex++;
			}

			// ConditionCompiler receives the path-to-field map and the dictionaries; fields and
			// limit go to the compiled scan.
			return new ConditionScanCompiledOperation(
					ConditionCompiler.compile(
							this.condition,
							fieldIndexes,
							recordFormat,
							dictionaries),
					fields,
					limit);
		}

		@Override
		public String getSummary(IQueriedStore queriedStore) {
			return "Condition scan for condition " + this.condition;
		}
	}

	/**
	 * Selects whole partitions through value partitioning on one field, matched against the
	 * operand at compile time; its fixed cost is 20.
	 */
	public static class ReturnAllPartitionOperation implements IPartitionContentOperation {
		protected final int fieldIndex;
		protected final TIntList fieldIndexes;
		protected final IDictionaryOperand operand;

		public ReturnAllPartitionOperation(int fieldIndex, IDictionaryOperand operand) {
			super();
			this.operand = operand;
			this.fieldIndex = fieldIndex;
			// A one-element list, so field-set pruning can compare this operation with the others.
			this.fieldIndexes = new QIntArrayList();
			this.fieldIndexes.add(fieldIndex);
		}

		@Override
		public int getCost() {
			return 20;
		}

		@Override
		public String getSummary(IQueriedStore queriedStore) {
			final String fieldNames = queriedStore.getStore().getFieldNames(getFieldIndexes());
			return "Select whole partitions using value partitioning on fields " + fieldNames;
		}

		@Override
		public TIntList getFieldIndexes() {
			return this.fieldIndexes;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Unknown;
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			return new ReturnAllPartitionCompiledOperation(this.operand, this.fieldIndex, limit);
		}

	}

	/**
	 * Extracts the name of a field from the path of a field.
	 * @param path full path of the field
	 * @return its name
	 */
	protected static String getFieldName(String path) {
		// Keeps the text after the last separator; a path without a separator is returned whole,
		// and a path ending in a separator gives an empty name.
		int lastSepIndex = path.lastIndexOf(IQuery.PATH_SEPARATOR);
		if (lastSepIndex == -1) {
			return path;
		}
		return path.substring(lastSepIndex + 1);
	}

}
