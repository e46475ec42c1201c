/*
 * Filters records by comparing two fields of the same record. Index 0 is the left field and index
 * 1 the right one. Dictionaries given through onDictionary are stored per index, and evaluate
 * reads both values, decoding them when a dictionary is set, then applies the comparator.
 */
package com.selsaren.condition.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.datastore.condition.ICustomCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

import java.util.List;

/**
 * Condition accepting the records whose left field value is greater than (or, if not strict,
 * equal to) their right field value.
 */
public class FieldComparisonCondition implements ICustomCondition {

	protected final boolean strict;
	protected final List<FieldPath> evaluationFields;
	protected IDictionary<Object> leftDic;
	protected IDictionary<Object> rightDic;
	protected final IComparator<Object> comparator;

	/**
	 * Constructor using the natural order
	 */
	public FieldComparisonCondition(FieldPath leftField, FieldPath rightField, boolean strict) {
		this(leftField, rightField, strict, new NaturalOrderComparator());
	}

	/**
	 * Constructor
	 *
	 * @param leftField
	 * @param rightField
	 * @param strict
	 * @param comparator
	 */
	public FieldComparisonCondition(FieldPath leftField, FieldPath rightField, boolean strict, IComparator<Object> comparator) {
		// List.of rejects null elements, so both fields must be non-null. The order fixes left at
		// index 0 and right at index 1, as onDictionary and read expect.
		this.evaluationFields = List.of(leftField, rightField);
		this.strict = strict;
		this.comparator = comparator;
	}

	@Override
	public List<FieldPath> getFieldPaths() {
		return this.evaluationFields;
	}

	@Override
	public void onDictionary(int field, IDictionary<Object> dic) {
		// Any index other than 0 is taken as the right field.
		if (field == 0) {
			this.leftDic = dic;
		} else {
			this.rightDic = dic;
		}
	}

	@Override
	public boolean evaluate(IRecordReader r) {
		Object left = read(r, 0, this.leftDic);
		Object right = read(r, 1, this.rightDic);

		int c = this.comparator.compare(left, right);

		// If compare returns 0, the record is accepted when strict is false and rejected when it
		// is true.
		return c > 0 || (c == 0 && !this.strict);
	}

	protected Object read(IRecordReader r, int fieldIndex, IDictionary<Object> dic) {
		// With a dictionary, the record holds an int code at that index, which the dictionary
		// turns back into the value.
		if (dic != null) {
			return dic.read(r.readInt(fieldIndex));
		}
		return r.read(fieldIndex);
	}

	@Override
	public String toString() {
		return "FieldComparisonCondition [strict=" + this.strict + ", evaluationFields="
				+ this.evaluationFields + ", comparator=" + this.comparator + "]";
	}
}
