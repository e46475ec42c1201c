package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.condition.IDynamicCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.IOuterReferencePolicy;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.IStoreSearchBuilder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.query.plan.impl.StoreSearchBuilder;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that parse the condition tree to extract the different store available operations
 *
 *
 */
public class ConditionParser {

	/** The conditions not yet parsed, that need to be parsed (only non parsed and unparsable conditions will be here) */
	protected final ICondition rootCondition;

	/** The dictionaries of the different trees stores for the query */
	private final ISchemaDictionaryProvider dictionariesByStore;
	/** If true enable outer reference auto detection */
	private final boolean autoDetectOuterReference;

	/** The parsed condition result */
	private final ParsedCondition parsedCondition;

	/** True after a first call to {@link #parse()} */
	private boolean parsed=false;

	/**
	 * May be null. Index recommendation collection is then skipped.
	 */
	private IDatastoreQueryMonitor queryMonitor;

	private final int maxUniqueLookups;

	private final int maxSecondaryLookups;

	private final int maxRangeOperands;

	public ConditionParser(IDatastoreSchemaQueryMetadata schema,
			ICondition condition,
			IStoreMetadata baseStore,
			IOuterReferencePolicy outerReferencePolicy) {

		// Read once per parser. The defaults apply when a property is unset.
		this.maxUniqueLookups = PropertyRegistry.getInteger(IxdaRoProperty.MAX_LOOKUPS_ON_UNIQUE_INDEX, 10_000);
		this.maxSecondaryLookups = PropertyRegistry.getInteger(IxdaRoProperty.MAX_LOOKUPS_ON_SECONDARY_INDEX, 1_000);
		this.maxRangeOperands = PropertyRegistry.getInteger(IxdaRoProperty.MAX_RANGE_OPERANDS_WITH_MULTIPLE_VALUES, 10);

		this.dictionariesByStore = schema.getDictionaries();
		this.rootCondition = ConditionUtils.reWrite(condition);
		this.parsedCondition = new ParsedCondition(baseStore, outerReferencePolicy);
		this.queryMonitor = schema.getQueryMonitor();
		this.autoDetectOuterReference = outerReferencePolicy.autoDetectSimple();
	}

	/**
	 * Parsing runs once. Later calls return the same ParsedCondition.
	 */
	public ParsedCondition parse() {
		if (!this.parsed) {
			doParse();

			this.parsed=true;
		}

		return this.parsedCondition;
	}

	protected void doParse() {
		// Order matters: split fills each queried store's conditions, which per-store planning and
		// outer reference detection then read.
		split(this.rootCondition);

		final IQueryStoreTree resultTree = this.parsedCondition.getResultTree();

		for (Map.Entry<ITreeStoreNode, IQueriedStore> e : resultTree.entrySet()) {
			parseStoreConditions(resultTree, e);
		}

		if (this.autoDetectOuterReference && this.rootCondition != null) {
			new OuterReferenceDetector().addOuterReferences();
		}
	}

	protected IStoreSearchBuilder createStoreSearchBuilder(IDictionaryProvider storeDictionaries, IQueryStoreTree tree, ITreeStoreNode storeNode) {
		return new StoreSearchBuilder(
				storeDictionaries,
				tree,
				storeNode);
	}

	/**
	 * Parse the conditions for a given store and adds appropriate operations to the {@link IStoreSearchBuilder}
	 * extracted from the store node in the tree.
	 */
	protected void parseStoreConditions(IQueryStoreTree tree, Map.Entry<ITreeStoreNode, IQueriedStore> treeEntry) {
		final Collection<ICondition> cds = treeEntry.getValue().getConditions();
		final IStoreMetadata s = treeEntry.getValue().getStore();
		final IDictionaryProvider storeDictionaries = dictionariesByStore.getStoreDictionaries(s.getName());
		final IStoreSearchBuilder ssb = createStoreSearchBuilder(storeDictionaries, tree, treeEntry.getKey());

		final int fieldCount = s.getStoreFormat().getRecordFormat().getFieldCount();

		// Extract the values of the fields from the AND condition when the field has a finite set of allowed values
		final IOperand[] conditionValueExtractors = new IOperand[fieldCount];

		planSimpleLookup(cds, s, storeDictionaries, ssb, conditionValueExtractors);

		final boolean collectionOn = this.queryMonitor != null && this.queryMonitor.isStoreIndexRecommendationEnabled();

		// The count of constrained fields, or -1 when collection is off. No index size equals -1,
		// so matchAll then stays false.
		int fieldsToExtractCount = 0;
		if (collectionOn) {
			// If the condition is not null, it means that the field is used
			for (IOperand extractor : conditionValueExtractors) {
				if (extractor != null) {
					fieldsToExtractCount++;
				}
			}
		} else {
			fieldsToExtractCount = -1;
		}

		// True when some planned index has exactly as many fields as the condition constrains.
		// Since every index field must be constrained, that index then covers the same fields as
		// the condition.
		boolean matchAll = false;

		// Apply on the available indexes
		matchAll |= planLookupBasedOnUniqueIndexes(s, ssb, conditionValueExtractors, fieldsToExtractCount);

		matchAll |= planLookupBasedOnSecondaryIndexes(s, ssb, conditionValueExtractors, fieldsToExtractCount);

		if (isRootNode(tree, treeEntry)) {
			// Partitioned scan only on the root of the query
			planLookupBasedOnPartitioning(s, ssb, fieldCount, conditionValueExtractors);
		} else {
			// Inner store in the query
			planLookupOnFields(ssb, fieldCount, conditionValueExtractors);
		}

		// Contribute to the indexing suggested fields only if no index fully matches the condition fields
		if (collectionOn && !matchAll) {
			final TIntSet fields = new TIntHashSet();
			for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
				if (conditionValueExtractors[fieldIndex] != null) {
					fields.add(fieldIndex);
				}
			}
			if (!fields.isEmpty()) {
				this.queryMonitor.contributeIndexingCandidates(s.getId(), fields);
			}
		}

		// Redundant operations are removed before content operations are built from what remains.
		ssb.removeRedundants();

		ssb.buildContentOperations();

		treeEntry.getValue().setStoreSearchBuilder(ssb);
	}

	/**
	 * Only single-field base conditions with EQ or IN become extractors. Every other condition,
	 * including ranges and multi-field ones, becomes a condition scan.
	 */
	protected void planSimpleLookup(
			Collection<ICondition> cds,
			IStoreMetadata s,
			IDictionaryProvider storeDictionaries,
			IStoreSearchBuilder ssb,
			IOperand[] conditionValueExtractors) {
		for (ICondition cd : cds) {
			if (isOnSingleField(cd) && cd instanceof IBaseCondition) {
				final int fieldId = getFieldId(cd, s);
				assert fieldId != -1 : "This should be enforced by query validation";
				final IBaseCondition ecd = ((IBaseCondition) cd);
				if (matchesFiniteValues(ecd)) {
					@SuppressWarnings("unchecked")
					final IDictionary<Object> dic = (IDictionary<Object>) storeDictionaries.getDictionary(fieldId);
					addConditionValueExtractor(conditionValueExtractors, ecd, fieldId, dic);
				} else {
					// Scan based on the condition
					ssb.addConditionScan(cd);
				}
			} else {
				// Scan based on the condition
				ssb.addConditionScan(cd);
			}
		}
	}

	protected void planLookupBasedOnIndexes(
			TIntList[] indexesFields,
			IOperand[] conditionOperands,
			IndexPlanner actor) {
		// for each index, check if there are operands for every field of the index
		// if so, check the number of different values for each of these fields
		for (int indexId = 0; indexId < indexesFields.length; indexId++) {
			final TIntList fields = indexesFields[indexId];

			final IDictionaryOperand[] operands = getOperands(fields, conditionOperands);

			if (operands != null) {
				// All the fields of this index are used in the condition

				final int crossJoinSize = getLookupCount(operands);

				// A multi-field index with several values on some field is planned only when at
				// most maxRangeOperands operands are multi-valued. For operands with 1, 3 and 2
				// values, singleCount is 1 and multipleCount is 2. A single-field index with
				// several values gets singleCount 0. An index whose operands are all single-valued
				// gets multipleCount 0.
				if(fields.size() != 1 && !areOnlySinglePositionOperands(operands)) {
					// several fields of index are used: apply join on distinct operands
					if(canJoin(operands)) {
						// the number of multi-valued operands is at most maxRangeOperands
						final int count = countJoinOperands(operands);
						actor.apply(indexId, operands, operands.length - count, count, crossJoinSize);
					}
				} else if (fields.size() == 1 && !operands[0].hasAtMostOneValue()) {
					// operand can be iterated
					actor.apply(indexId, operands, 0, operands.length, crossJoinSize);
				} else {
					// index can be fully used
					actor.apply(indexId, operands, operands.length, 0, crossJoinSize);
				}
			} // we cannot use this index
		}
	}

	protected boolean planLookupBasedOnUniqueIndexes(
			IStoreMetadata s,
			IStoreSearchBuilder ssb,
			IOperand[] conditionValueExtractors,
			int fieldsToExtractCount) {
		// One-element array so the lambda can update the flag.
		final boolean[] matchAll = new boolean[] {false};
		// 0 multi-valued operands gives a point lookup and 1 gives a range lookup. More are
		// planned only within maxRangeOperands and a crossJoinSize in [0, maxUniqueLookups);
		// otherwise nothing is planned for this index. matchAll is still updated either way.
		planLookupBasedOnIndexes(s.getUniqueFields(), conditionValueExtractors,
				(indexId, operands, singleCount, multipleCount, crossJoinSize) -> {
					// Unique index full usage

					if (multipleCount == 0) {
						// every operand is single valued
						ssb.addUniqueIndexLookup(indexId, operands);
					} else if (multipleCount == 1) {
						// only one for range lookup
						ssb.addUniqueIndexRangeLookup(indexId, operands, multipleCount);
					} else if(multipleCount <= maxRangeOperands
						&& 0 <= crossJoinSize
						&& crossJoinSize < maxUniqueLookups) {
						// multiple multiple operands without risking a combinatorial explosion
						ssb.addUniqueIndexRangeLookup(indexId, operands, multipleCount);
					}
					matchAll[0] |= fieldsToExtractCount == s.getUniqueFields()[indexId].size();
				});
		return matchAll[0];
	}

	protected boolean planLookupBasedOnSecondaryIndexes(
			IStoreMetadata s,
			IStoreSearchBuilder ssb,
			IOperand[] conditionValueOperands,
			int fieldsToExtractCount) {
		final boolean[] matchAll = new boolean[] {false};
		// Same rules as for unique indexes, capped by maxSecondaryLookups instead.
		planLookupBasedOnIndexes(s.getSecondaryFields(), conditionValueOperands,
				(indexId, operands, singleCount, multipleCount, crossJoinSize) -> {
					// Secondary index uses

					if (multipleCount == 0) {
						// every operand is single valued
						ssb.addSecondaryIndexLookup(indexId, operands);
					} else if (multipleCount == 1) {
						// only one for range lookup
						ssb.addSecondaryIndexRangeLookup(indexId, operands, multipleCount);
					} else if(multipleCount <= maxRangeOperands
							&& 0 <= crossJoinSize
							&& crossJoinSize < maxSecondaryLookups) {
						// multiple multiple operands without risking a combinatorial explosion
						ssb.addSecondaryIndexRangeLookup(indexId, operands, multipleCount);
					}
					matchAll[0] |= fieldsToExtractCount == s.getSecondaryFields()[indexId].size();
				});
		return matchAll[0];
	}

	protected boolean isRootNode(IQueryStoreTree tree, Map.Entry<ITreeStoreNode, IQueriedStore> node) {
		return tree.getRoot().equals(node.getKey());
	}

	/**
	 * Root store only. Fields partitioned by value restrict the partitions read, and other
	 * constrained fields become field scans.
	 */
	protected void planLookupBasedOnPartitioning(
			IStoreMetadata s,
			IStoreSearchBuilder ssb,
			int fieldCount,
			IOperand[] conditionValueExtractors) {
		final IPartitioning partitioning = s.getPartitioning();

		for (int fid = 0; fid < fieldCount; fid++) {
			if (conditionValueExtractors[fid] != null) {
				if (partitioning.isPartitionedByValue(fid)) {
					// This field is used for the partitioning, apply a target on these partitions
					ssb.addAllPartitionSelection(fid, (IDictionaryOperand) conditionValueExtractors[fid]);
				} else {
					// Apply a scan on the values of this field because it's not used in the partitioning
					ssb.addFieldScan(fid, conditionValueExtractors[fid]);
				}
			}
		}
	}

	/**
	 * Inner stores: each constrained field becomes a field scan.
	 */
	protected void planLookupOnFields(IStoreSearchBuilder ssb, int fieldCount, IOperand[] conditionValueExtractors) {
		for (int fid = 0; fid < fieldCount; fid++) {
			if (conditionValueExtractors[fid] != null) {
				ssb.addFieldScan(fid, conditionValueExtractors[fid]);
			}
		}
	}

	/**
	 * Also true for an empty array.
	 */
	public boolean areOnlySinglePositionOperands(IDictionaryOperand[] operands) {
		for (IDictionaryOperand e : operands) {
			if (!e.hasAtMostOneValue()) {
				return false;
			}
		}
		return true;
	}

	protected int countJoinOperands(IDictionaryOperand[] operands) {
		int largeOperandCount = 0;
		for (IDictionaryOperand operand: operands) {
			if (!operand.hasAtMostOneValue()) {
				largeOperandCount++;
			}
		}
		return largeOperandCount;
	}

	protected boolean canJoin(IDictionaryOperand[] operands) {
		return countJoinOperands(operands) <= this.maxRangeOperands;
	}

	/**
	 * Operands come back in index field order, or null if some index field has no extractor.
	 */
	protected IDictionaryOperand[] getOperands(TIntList fields, IOperand[] extractors) {
		FindExtractorProcedure proc = new FindExtractorProcedure(fields.size(), extractors);
		fields.forEach(proc);
		return proc.getResult();
	}

	/**
	 * Returns an upper estimation of the number of union terms introduced to the lookup.
	 *
	 * @return the number of combinations produced by the array of operands. Possible values :
	 * 	<li> -1 if a non constant operand is found
	 * 	<li> -2 if an overflow occurs
	 * 	<li> -3 if an empty operand is found (e.g. if the field is dictionarized [in][] will match no record, even the empty string)
	 */
	protected int getLookupCount(IOperand[] operands) {
		// remaining is the largest factor that keeps size within int range. With size 1000 it is
		// 2_147_483, so a next operand of 3_000_000 values returns -2. Operand sizes 3 and 4 give
		// 12. Null slots count as a factor of 1, and any non-constant operand ends the count with
		// -1.
		int size = 1;
		int remaining = Integer.MAX_VALUE / size;
		for (IOperand operand: operands) {
			if (operand instanceof IConstantOperand) {
				final IConstantOperand cOperand = (IConstantOperand) operand;
				final int operandSize = cOperand.getValue(null).size();
				if (operandSize == 0) {
					// Dictionarized fields won't match an empty set operand
					return -3;
				}
				if (operandSize > remaining) {
					// We would overflow.
					return -2;
				}
				size *= operandSize;
				remaining = Integer.MAX_VALUE / size;
			} else {
				if (operand != null) {
					return -1;
				}
			}
		}
		return size;
	}

	@FunctionalInterface
	protected static interface IndexPlanner {

		void apply(
				int indexId,
				IDictionaryOperand[] operands,
				int singleCount,
				int multipleCount,
				int crossJoinSize);
	}

	/**
	 * Visits the index fields in order. Returning false stops the Trove iteration at the first
	 * unconstrained field and leaves result null.
	 */
	protected static class FindExtractorProcedure implements TIntProcedure {
		protected final IOperand[] extractors;

		protected IDictionaryOperand[] result;

		protected int resultPos = 0;

		public FindExtractorProcedure(int resultSize, IOperand[] extractors) {
			super();
			this.result = new IDictionaryOperand[resultSize];
			this.extractors = extractors;
		}

		@Override
		public boolean execute(int value) {
			IOperand e = extractors[value];
			if (e == null) {
				// field is missing in condition
				result = null;
				// stop iterations
				return false;
			} else {
				result[resultPos ++] = (IDictionaryOperand) e;
				return true;
			}
		}

		public IDictionaryOperand[] getResult() {
			return result;
		}

	}

	/**
	 * Constants found in the dictionary are resolved to positions now. Without a dictionary,
	 * operands stay object-based. Non-constant conditions are cast to IDynamicCondition.
	 */
	protected IOperand createExtractorForCondition(IBaseCondition ecd, IDictionary<Object> dictionary) {
		if (ecd.hasConstantOperand()) {
			final IConstantCondition ccd = (IConstantCondition) ecd;

			if (isOperandASet(ccd)) {
				if (dictionary != null) {
					final Set<Object> values = QfsCollections.castToSet(ccd.getOperand());
					final TIntSet positions = new TIntHashSet();
					for (Object value : values) {
						final int position = dictionary.getPosition(value);
						// -1 means absent from the dictionary. One missing value drops the
						// precomputed positions for the whole set.
						if (position != -1) {
							positions.add(position);
						} else {
							// Some operand is not in the dictionary
							return new DictionaryConstantSetOperand(ccd, dictionary);
						}
					}
					// All the operands are in the dictionary
					return new StaticSetOperand(values, positions);
				} else {
					return new ObjectConstantSetOperand(ccd);
				}

			} else { // !isOperandASet(ccd)
				if (dictionary != null) {
					final int position = dictionary.getPosition(ccd.getOperand());
					if (position != -1) {
						return new StaticOperand(dictionary.read(position), position);
					} else {
						// Operand not in dictionary
						return new DictionaryConstantOperand(ccd, dictionary);
					}
				} else {
					return new ObjectConstantOperand(ccd);
				}
			} // !isOperandASet(ccd)

		} else { // ecd is not a constant condition
			final IDynamicCondition pcd = (IDynamicCondition) ecd;

			if (dictionary == null) {
				if (isOperandASet(ecd)) {
					return new ObjectDynamicSetOperand(pcd);
				}
				return new ObjectDynamicOperand(pcd);
			}
			// else: dictionary != null

			if (isOperandASet(ecd)) {
				return new DictionaryDynamicSetOperand(pcd, dictionary);
			}
			return new DictionaryDynamicOperand(pcd, dictionary);

		}
	}

	/**
	 * @param ecd
	 * @return <code>true</code>, if and only if the {@link IBaseCondition} matches an 'IN' clause.
	 */
	protected boolean isOperandASet(IBaseCondition ecd) {
		return ecd.getImplementationCode() == ImplementationCode.IN;
	}

	protected void addConditionValueExtractor(
			IOperand[] holder,
			IBaseCondition ecd,
			int fieldId,
			IDictionary<Object> dictionary) {
		final IOperand extractorForThisCondition = createExtractorForCondition(ecd, dictionary);

		// Several EQ/IN conditions on one field are ANDed into one slot. Two constant sides stay
		// an IConstantOperand, so getLookupCount can still size them.
		IOperand previous = holder[fieldId];

		if (previous == null) {
			// We have no constraint on this field up to now
			previous = extractorForThisCondition;
		} else {
			// we have several condition on the same field, 'and' them
			final IOperand newOperand;
			if (previous instanceof IConstantOperand && extractorForThisCondition instanceof IConstantOperand) {
				newOperand = new ConstantAndOperand(
						(IConstantOperand) previous, (IConstantOperand) extractorForThisCondition);
			} else {
				newOperand = new AndOperand(previous, extractorForThisCondition);
			}
			previous = newOperand;
		}

		holder[fieldId] = previous;
	}

	/**
	 * Callers treat -1 as an unknown field.
	 */
	protected int getFieldId(ICondition cd, IStoreMetadata s) {
		assert isOnSingleField(cd) : cd;
		final String fieldName = cd.getFieldPaths().get(0).getField();
		return s.getStoreFormat().getFieldIndex(fieldName);
	}

	protected boolean matchesFiniteValues(IBaseCondition ecd) {
		return ecd.getImplementationCode() == ImplementationCode.EQ || ecd.getImplementationCode() == ImplementationCode.IN;
	}

	static boolean isOnSingleField(ICondition cd) {
		return cd.getFieldPaths().size() == 1;
	}


	/**
	 * Nested ANDs are flattened recursively, so each non-AND leaf is placed on its own. OR and
	 * other codes stay whole.
	 */
	protected void split(ICondition cd) {
		if (cd instanceof IBaseCondition
				&& ((IBaseCondition) cd).getImplementationCode() == ImplementationCode.AND) {
			for (ICondition scd : ((IBaseCondition) cd).getSubConditions()) {
				split(scd);
			}
		} else {
			processUnit(cd);
		}
	}

	/**
	 * Counts distinct paths. Two fields on the same path count 1, and fields on two different
	 * paths count 2.
	 */
	protected int getRequiredStoreNodesCount(ICondition cd) {
		final List<FieldPath> fieldPaths = cd.getFieldPaths();
		if (fieldPaths.isEmpty()) {
			return 0;
		} else {
			return (int) fieldPaths.stream().map(FieldPath::getPath).distinct().count();
		}
	}

	/**
	 * True conditions are dropped. Conditions on no field, or spanning several paths, go to the
	 * cursor. Single-path conditions go to that path's tree node.
	 */
	protected void processUnit(ICondition unit) {
		if (BaseConditions.isTrueCondition(unit)) {
			// Ignore this condition
		} else {
			final int requiredNodesCount = getRequiredStoreNodesCount(unit);
			switch (requiredNodesCount) {
				case 0:
					this.parsedCondition.addToCursor(unit);
					break;
				case 1:
					this.parsedCondition.addToTree(unit);

					break;

				default:
					this.parsedCondition.addToCursor(unit);
			}
		}
	}

	private class OuterReferenceDetector {

		/**
		 * Find every inner nodes that does not seem to need a link (i.e. fields related to that sub-query only
		 * matches default record) and add outer references to inner nodes declared as such.
		 */
		private void addOuterReferences() {
			final IQueryStoreTree resultTree = parsedCondition.getResultTree();
			final Map<String, Set<String>> outerReferences = new HashMap<>();

			addOuterReferences(resultTree.getRoot(), outerReferences);

			resultTree.addOuterReferences(outerReferences);
		}

		/**
		 * Add an outer reference to inner child nodes that does not seem to need a link. It is only the case with
		 * inner nodes whose children nodes all match the default record and who match the default record themselves
		 * (i.e. only the default record matches an AND condition of the node or one of the fields of an OR
		 * condition match the default record).
		 *
		 * @param node
		 * @param outerReferences
		 * @return true if the node will only match the default record
		 */
		private boolean addOuterReferences(ITreeStoreNode node, Map<String, Set<String>> outerReferences) {
			// Post-order: children are decided first. Each child that only matches the default
			// record gets an outer reference, keyed by this store's name and holding the edge
			// name. A leaf with no conditions returns true.
			final IQueryStoreTree resultTree = parsedCondition.getResultTree();
			final Collection<ITreeStoreNode> children = resultTree.getChildren(node);
			final IQueriedStore store = resultTree.get(node);

			boolean allChildrenNeedOuterRef = true;
			for (ITreeStoreNode childNode : children) {
				if (addOuterReferences(childNode, outerReferences)) {
					outerReferences.computeIfAbsent(store.getStore().getName(), name -> new HashSet<>())
						.add(resultTree.getEdge(node, childNode).getName());
				} else {
					allChildrenNeedOuterRef = false;
				}
			}

			return allChildrenNeedOuterRef && defaultRecordWillMatch(store.getConditions(), store);
		}

		/**
		 * Check if the condition list will only match the default record.
		 *
		 * @param cds
		 * @param queriedStore
		 * @return true if the default record matches the condition list
		 */
		private boolean defaultRecordWillMatch(Collection<ICondition> cds, IQueriedStore queriedStore) {
			// An empty list gives true. Any non-constant condition gives false.
			for (ICondition cd : cds) {
				if (!(cd instanceof IConstantCondition)) {
					return false;
				}
				IConstantCondition ccd = (IConstantCondition) cd;
				if (!defaultRecordWillMatch(ccd, queriedStore)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Check if the condition will only match the default record.
		 *
		 * @param cd
		 * @param queriedStore
		 * @return true if the default record matches the condition
		 */
		private boolean defaultRecordWillMatch(IConstantCondition cd, IQueriedStore queriedStore) {
			// Only the first field path is read.
			final String fieldName = cd.getFieldPaths().get(0).getField();
			Object defautValue = getFieldDefaultValue(queriedStore.getStore(), fieldName);
			switch (cd.getImplementationCode()) {
			case EQ:
				// A null operand matches only a null default, and this keeps equals from being
				// called on null.
				if (cd.getOperand() == null) {
					return defautValue == null;
				}
				return cd.getOperand().equals(defautValue);
			case IN:
				return QfsCollections.castToSet(cd.getOperand()).contains(defautValue);
			case AND:
				for (ICondition scd : cd.getSubConditions()) {
					if (!(scd instanceof IConstantCondition) || !defaultRecordWillMatch((IConstantCondition) scd, queriedStore)) {
						return false;
					}
				}
				return true;
			case OR:
				for (ICondition scd : cd.getSubConditions()) {
					if (scd instanceof IConstantCondition && defaultRecordWillMatch((IConstantCondition) scd, queriedStore)) {
						return true;
					}
				}
				return false;
			// True as soon as one sub-condition is not constant or does not match the default
			// record.
			case NOT:
				for (ICondition scd : cd.getSubConditions()) {
					if (!(scd instanceof IConstantCondition) || !defaultRecordWillMatch((IConstantCondition) scd, queriedStore)) {
						return true;
					}
				}
				return false;
			default:
				return false;
			}
		}

		/**
		 * @param fieldName
		 * @return the value returned by the dictionary of the field with an integer as default value or the default value itself
		 */
		private Object getFieldDefaultValue(IStoreMetadata store, String fieldName) {
			// A dictionarized field holds its default as an Integer position. It is decoded so it
			// compares against the operand values.
			final int fieldIndex = store.getStoreFormat().getRecordFormat().getFieldIndex(fieldName);
			final Object defaultValue = store.getStoreFormat().getRecordFormat().getDefault(fieldIndex);
			final IDictionary<?> dic = dictionariesByStore.getDictionary(store.getId(), fieldIndex);
			if (dic != null) {
				return dic.read((Integer)defaultValue);
			}
			return defaultValue;
		}

	}
}
