package com.selsaren.store.query.plan.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PositionMultiplePartitionSelector;
import com.selsaren.store.query.impl.OperandCaster;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Query plan responsible for querying field in a {@link com.selsaren.store.impl.Store} if no index can be used.
 *
 */
public class FieldLookupCompiledOperation implements ICompiledPartitionContentOperation {

	/** Field index of the field to fetch */
	protected final int fieldIndex;
	/** In charge of extracting values that are expected at {@link #fieldIndex} */
	protected final IOperand extractor;
	/** <code>true</code> if the queries the dictionarized field, <code>false</code> otherwise. */
	protected final boolean dictionarized;
	/** Maximum number of rows to retrieve */
	protected final int limit;
	/** Physical type of the field to retrieved */
	protected final int physicalType;

	/**
	 * Constructor
	 *
	 * @param fieldIndex Field index of the field to fetch
	 * @param fieldType Type of the field to retrieve
	 * @param extractor In charge of extracting values that are expected at fieldIndex
	 * @param limit Maximum number of rows to retrieve
	 */
	public FieldLookupCompiledOperation(int fieldIndex, int fieldType, IOperand extractor, int limit) {
		this.dictionarized = Types.isDictionary(fieldType);
		this.physicalType = Types.getPhysicalType(fieldType);
		this.fieldIndex = fieldIndex;
		this.extractor = extractor;
		this.limit = limit;
	}

	public int getFieldPosition() {
		return this.fieldIndex;
	}
	@Override
	public IBitmap search(final IStorePartitionView target, final IBitmap filter, Object[] parameters) {
		final IRecordSetView recordSet = target.getRecords();

		// Returns before any values are fetched when the operand cannot match for these
		// parameters.
		if (!this.extractor.canMatch(parameters))
			return ResultMerger.createEmptyBitmap();

		if (this.dictionarized) {
			// The dictionary branch needs the extractor to be an IDictionaryOperand, so the
			// extractor type must agree with the field type given to the constructor.
			IDictionaryOperand dictionaryExtractor = (IDictionaryOperand) this.extractor;
			TIntSet values = dictionaryExtractor.getPositions(parameters);
			if (!values.isEmpty()) {
				// If the set has more than one value, then we transform the set into an
				// object set so that only one search is done.
				return findRowsInRecordSet(recordSet, convertToSet(values), filter);
			} else {
				return ResultMerger.createEmptyBitmap();
			}
		} else {
			Set<Object> values = this.extractor.getValue(parameters);
			// Make sure the operand value type is compatible with the field type
			checkType(values);

			Boolean conditionResult = getConditionResult(values);
			if (conditionResult != null) {
				// Once the result is known to be constant, no per-row value comparison is needed,
				// except when filter is null.
				return computeConstantResult(filter, recordSet, values, conditionResult);
			}
			else
				return findRowsInRecordSet(recordSet, values, filter);
		}
	}

	/**
	 * Control that the operand value from the condition is correctly typed regarding the field type
	 *
	 * @param values the operand values.
	 */
	protected void checkType(Set<Object> values) {
		// Check that the condition type and the field type are compatible
		switch (this.physicalType) {
			case Types.PHYSICAL_BOOLEAN: // boolean
				for(Object value : values)
					if (value != null )
						OperandCaster.castBoolean(value);
				break;
			case Types.PHYSICAL_INT: // int
				for(Object value : values)
					if (value != null )
						OperandCaster.castInt(value);
				break;
			case Types.PHYSICAL_LONG: // long
				for(Object value : values)
					if (value != null )
						OperandCaster.castLong(value);
				break;
			case Types.PHYSICAL_FLOAT: // float
				for(Object value : values)
					if (value != null )
						OperandCaster.castFloat(value);
				break;
			case Types.PHYSICAL_DOUBLE: // double
				for(Object value : values)
					if (value != null )
						OperandCaster.castDouble(value);
				break;
			case Types.PHYSICAL_OBJECT:
				// Nothing to do.
				break;
			case Types.PHYSICAL_STRING: // string
				for(Object value : values)
					if (value != null )
					OperandCaster.castString(value);
				break;
			default:
				throw new IxdaRoRuntimeException("The type of the field " +
						"is incorrect");
		}
	}

	/**
	 * @param filter Optional filter on rows
	 * @param recordSet Partition data set
	 * @param values Values to search
	 * @param allRowMatches <code>true</code> if all rows of <code>recordSet</code> match, <code>false</code> otherwise.
	 * @return Result of the execution when the condition result is constant.
	 * We can return immediately without looking for row in the record set.
	 */
	protected IBitmap computeConstantResult(final IBitmap filter, IRecordSetView recordSet, Set<Object> values, boolean allRowMatches) {
		if (allRowMatches) {
			// Without a filter there is no bitmap of candidate rows to return, so the partition is
			// scanned for the searched values.
			if (filter == null) {
				// The query will return the whole partition : searching for rows is needed
				return findRowsInRecordSet(recordSet, values, filter);
			}
			// We know that all records match, so just put the filter as the result and limit
			// the number of rows if necessary.
			return ResultMerger.limitRows(filter, this.limit);
		} else
			// No row match.
			return ResultMerger.createEmptyBitmap();
	}

	/**
	 * @param values Values to search
	 * @return <code>false</code> if there is no value to search, <code>true</code> if all rows match
	 * and <code>null</code> if the result is not constant
	 *
	 */
	protected Boolean getConditionResult(Set<Object> values) {
		// An empty value set means no row can match. The search then returns an empty bitmap and
		// never calls findRowsInRecordSet with an empty set.
		if (values.isEmpty())
			return false;
		else {
			// For a boolean field, asking for two distinct non-null values covers every value the field can
			// hold. So the answer does not depend on the rows.
			if (this.physicalType == Types.PHYSICAL_BOOLEAN) {
				// A boolean can have only two values: false or true. Then if the number of
				// non-null values to search equals 2, all rows in the partition will match, although
				// certainly not the same rows.
				int nonNullCount = 0;
				for (Object value : values)
					if (value != null)
						nonNullCount++;
				if (nonNullCount == 2)
					return true;
			}
		}
		return null;
	}

	/**
	 * Convert a set a primitive to an object set
	 *
	 * @param values a set of primitive
	 * @return an object set
	 */
	protected Set<Object> convertToSet(TIntSet values) {
		TIntIterator iterator = values.iterator();
		Set<Object> result = new HashSet<>(values.size());
		while (iterator.hasNext()) {
			result.add(iterator.next());
		}
		return result;
	}

	/**
	 * Search rows that match a set of values in a dataset.
	 *
	 * @param recordSet The data set to search in
	 * @param values Values to search
	 * @param filter Optional filter on rows
	 * @return Bitmap of matching rows
	 */
	protected IBitmap findRowsInRecordSet(IRecordSetView recordSet, Set<Object> values, IBitmap filter) {
		// Callers must pass a non-empty set. Both paths in search return an empty bitmap before
		// reaching here when there is nothing to look for.
		assert !values.isEmpty() : "It is not allow to find rows in an empty set";
		// A single value uses the equality lookup rather than a set lookup. Both calls stop at
		// limit rows.
		if (values.size() == 1) {
			return recordSet.findRowsEqualTo(this.fieldIndex, values.iterator().next(), filter, this.limit);
		} else {
			return recordSet.findRowsInSet(this.fieldIndex, values, filter, this.limit);
		}
	}

	@Override
	public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning, IRecordFormat format) {
		if (baseStorePartitioning.canSkipPartitions(new int[] {this.fieldIndex})) {
			// The code relies on skippable fields being dictionarized, with the extractor giving
			// their positions.
			assert Types.isDictionary(format.getType(this.fieldIndex));
			assert this.extractor instanceof IDictionaryOperand;
			return new PositionMultiplePartitionSelector((IDictionaryOperand) this.extractor, baseStorePartitioning, this.fieldIndex);
		} else {
			// Null is returned whenever the partitioning cannot skip partitions on this field.
			return null;
		}
	}

	@Override
	public boolean isContentOperation() {
		// This class is only used to search inside content.
		return true;
	}

	@Override
	public String toString() {
		return "FieldLookupCompiledOperation [fieldIndex=" + fieldIndex + ", extractor=" + extractor + ", dictionarized="
				+ dictionarized + ", limit=" + limit + ", physicalType=" + physicalType + "]";
	}

}
