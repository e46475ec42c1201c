package com.selsaren.store.part;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.store.part.impl.APartitioningVisitorFactory;
import com.selsaren.store.part.impl.PartiallyKnownPartitioning;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.util.IIntIntMultiMap;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.io.Serializable;

/**
 * Describes the way a manager can be partitioned.
 * <p>
 * This class provides several methods to describe the partitioning.
 * These methods are used by {@link MultiVersionRecordProvider} and {@link IPartition},
 * and must be consistent with one another.
 *
 * @implNote Do not implement this interface directly. Use {@link APartitioning} instead.
 */
public interface IPartitioning extends Serializable, IMemoryMonitored {

	/**
	 * Negative sentinel returned by getCardinality when the number of partition ids is not known;
	 * it cannot clash with a real count.
	 */
	public static final int UNKNOWN_CARDINALITY = -999;

	/**
	 * @return The maximum partition ID
	 *
	 * @deprecated since 6.0.3. Removed in 6.1.0
	 */
	@Deprecated(since = "6.0.3", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "May lead to data races. Use PartitioningSnapshot#getMaxPartitionId instead.")
	int getMaxPartitionId();

	/**
	 * @return The total number of partitions. If {@link #getMaxPartitionId()} is defined (i.e. > 0) then this returned
	 * value is the cardinality of the partitioning. Otherwise this returns the number of different partition
	 * IDs existing in this partitioning instance or {@link #UNKNOWN_CARDINALITY} if this number is unknown.
	 */
	int getCardinality();

	/**
	 * Applies the given visitor to this object.
	 *
	 * @param <T>
	 * @param visitor
	 * @return The visitor return
	 * @see IPartitioningVisitor#visitOthers(IPartitioning)
	 */
	<T> T accept(IPartitioningVisitor<T> visitor);

	/**
	 * Returns true if an RecordProvider partitioned using this partitioning instance<br>
	 * implies that another RecordProvider is partitioned using the other partitioning instance.<br>
	 * <p>
	 * E.g.:<br>
	 * this = [Positions|Books|.Sub.Name][Quantity|INT] (2 level partitioning, 2 fields)<br>
	 * other = [Books|.Name][Line|SimpleInput|INT] (1 level partitioning, 2 fields)<br>
	 * fieldsMapping = {3:3, 0:1, 4:2}<br>
	 * Then other.isImpliedBy(this, fieldsMapping) returns true.<br>
	 * <p>
	 * BEWARE : this does not mean that every partition id from {@link #getOriginalPartitionIds(IPartitioning, int)}<br>
	 * implies the partition id translated by {@link #getPartitionId(IPartitioning, TIntIntMap, int)} !
	 * (e.g. for CartesianProductPartitioning)
	 *
	 * @param other
	 * @param translation mapping of fields ids : {ids in this partitioning:ids in other partitioning}
	 * @return true if other is implied by this
	 */
	default boolean isImpliedBy(final IPartitioning other, final TIntIntMap translation) {
		// Two-step dispatch: this.accept picks a visitor built for this implementation, and
		// other.accept applies it to the other one, so every pair of implementation types is
		// handled without instanceof. The translation maps this partitioning's field ids to the
		// other's.
		return other.accept(this.accept(new APartitioningVisitorFactory.PartitioningImplicationCheckerFactory(translation))).booleanValue();
	}

	default int getPartitionId(final IPartitioning other, final TIntIntMap translation, final int otherPartitionId) {
		// Same two-step dispatch, carrying otherPartitionId and the field translation into the
		// visitor that computes the matching id.
		return other.accept(this.accept(new APartitioningVisitorFactory.ImpliedPartitionRetrieverFactory(translation, otherPartitionId))).intValue();
	}

	/**
	 * Returns the partitionId used by the given datastore.
	 *
	 * @param source A datastore containing the partitioning fields
	 * @return The partition id assigned to the underlying record
	 */
	int getPartitionId(IArrayReader source);

	/**
	 * @return The list of fields involved in this partitioning.<br>
	 * BEWARE : Must be ordered according to {@link TableMemoryRecord#getData(int fieldIndex)} and {@link TableMemoryRecord#setData(int fieldIndex, Object value)}<br>
	 * Must be sorted in a qfs store.
	 */
	int[] getPartitioningFields();

	/**
	 * Returns <code>true</code> if a record with the specified field values <em>cannot be</em> in any
	 * of the partitions managed by a partition, and <code>false</code> otherwise.
	 * <p>
	 * If this method returns <code>true</code>, then no tuple with the given field values can ever be added to
	 * any of the partitions of an associated record provider.
	 *
	 * @param fieldValues the field values to checks.
	 * @return <code>true</code> if a record with the specified field values <em>cannot be</em> in any
	 * of the partitions managed by a partition, and <code>false</code> otherwise.
	 */
	boolean canSkipPartitions(int[] fieldValues);

	/**
	 * <p>
	 * An <em>value-partitioning PID</em> is a partition identifier that is:
	 * <ul>
	 * <li>equal to the represented field value within the dictionary
	 * (i.e. if the field represented by <code>fieldIndex</code> is represented within
	 * the dictionary by the number <code>5</code>,
	 * this same number <code>5</code> is used to represent the PID),</li>
	 * <li>unique and specific to one specific value of the field to partition on
	 * (i.e. this value does not change across partitions).</li>
	 * </ul>
	 *
	 * @param fieldIndex the index of a field
	 * @return <code>true</code> if the partitioning implementation applies value-partitioning on the specified field
	 */
	boolean isPartitionedByValue(int fieldIndex);

	/**
	 * @param partitionId
	 * @return a map which has partitioned-by-value fields as keys and theirs ids as values
	 */
	TIntIntMap getPartitionedByValueMap(int partitionId);

	/**
	 * @param partitionId
	 * @return all the partitioning fields ids which are partitioning by value for given partitionId
	 */
	default TIntCollection getPartitionedByValueFields(int partitionId) {
		// The result depends only on the partitioning fields, so every partition id gives the same
		// list, in the order of getPartitioningFields.
		TIntList result = new TIntArrayList();
		for (int fid : getPartitioningFields()) {
			if (isPartitionedByValue(fid)) {
				result.add(fid);
			}
		}
		return result;
	}

	/**
	 * Check if passed field values can be deleted using partitions.
	 * <p/>
	 * A partitioning can drop partitions if all conditions fields are used for partitioning
	 *
	 * @param removeCondition
	 * @return true if fields can be deleted
	 */
	default boolean canDropPartition(IIntIntMultiMap<TIntList> removeCondition){
		// Each key of the remove condition is a field id tested with isPartitionedByValue; the
		// condition values themselves are not consulted.
		return removeCondition.forEachKey(this::isPartitionedByValue);
	}

	/**
	 * Returns the set of partition IDs which match the values of the passed fields.<br>
	 * All the scope is explored, even sub branches of tree partitioning.<br><br>
	 * Used to determine on which partitions data is removed, so should include complete path for
	 * hierarchical partitionings.
	 * <p>
	 * An empty result is interpreted as "no constraint" (all the partitions will be considered).
	 *
	 * @param fields     Ordered fields (internal id)
	 * @param fieldsIds  Their ids in the partitioning
	 * @return The concerned partition identifiers.
	 */
	TIntSet getPossiblePartitionIds(int[] fields, int[] fieldsIds);

	/**
	 * Returns the set of partition IDs which are reduced to the passed one in a {@link #createReducedPartitioning(int[])}.<br>
	 * This is the inverse function of {@link #getPartitionId(IArrayReader)}.<br>
	 * Only one level for hierarchical partitionings.
	 *
	 * @param reducedPartitioning the reduced partitioning
	 * @param partitionId
	 * @return The set of partition identifiers matching the given one.
	 */
	default TIntSet getOriginalPartitionIds(IPartitioning reducedPartitioning, int partitionId){
		// Same dispatch pattern: the visitor chosen for this partitioning is applied to the
		// reduced one to list the ids that map to partitionId.
		return reducedPartitioning.accept(this.accept(new APartitioningVisitorFactory.OriginalPartitionRetrieverFactory(partitionId)));
	}

	/**
	 * Creates a new {@link IPartitioning} using only the given partition fields in this one.
	 * Assuming this partitioning instance can be reduced.
	 *
	 * @param partitionFields (id)
	 * @return a reduced version of this partitioning instance.
	 */
	IPartitioning createReducedPartitioning(int[] partitionFields);

	/**
	 * @param sortedFields
	 * @return null if no common fields. A new Set with common fields if it is possible to create it.
	 */
	default int[] canBeReduced(int[] sortedFields){

		// An empty request returns null, the same answer as no shared field, so callers need only
		// one check.
		if(sortedFields.length == 0){
			return null;
		}

		final int[] parts = this.getPartitioningFields();

		final TIntArrayList inter = new TIntArrayList(sortedFields.length);

		// The output keeps the order of sortedFields and any repeats in it. For example,
		// partitioning fields {1, 3, 5} and sortedFields {0, 1, 5} give {1, 5}.
		for(int i = 0, len = sortedFields.length; i< len; i++){
			if(QfsArrays.contains(parts, sortedFields[i])){
				inter.add(sortedFields[i]);
			}
		}

		// An empty array is never returned; no overlap yields null.
		return inter.isEmpty() ? null : inter.toArray();
	}

	/**
	 * @param fieldTranslation how to translate this partitioning into a new represented one
	 * @return the new partitioning with field values and fields translated
	 */
	IPartitioning translate(TIntIntMap fieldTranslation);

	/**
	 * @param fieldTranslation how to translate this partitioning into a new represented one
	 * @return the new partitioning with field translated but not partition IDs.
	 * Limited usage because partition values will not match partition IDs, see {@link PartiallyKnownPartitioning}.
	 */
	default PartiallyKnownPartitioning translateAndHide(TIntIntMap fieldTranslation) {
		return PartiallyKnownPartitioning.from(this, fieldTranslation);
	}

	/**
	 * Returns a <em>human-readable</em> representation of the partitioning.
	 *
	 * @param fieldNameSupplier A mapping from a field index to a human-readable name
	 */
	String toHumanString(IFieldNameSupplier fieldNameSupplier);

	/**
	 * For internal use only.
	 * Allow to shortcut accept mechanism when trying to retrieve sub partition when a partitioning
	 * has the concept of nested/sub-partitioning.
	 *
	 */
	public interface IPartitioningWithMultipleSubPartitionings extends IPartitioning {

		/**
		 * Used to build nested/sub-partitioning preferred over accept mechanism.
		 * For internal use only.
		 * Returned value should be coherent with {@link IPartitioning#getPartitioningFields()}.
		 * Must return an array length of {@link IPartitioning#getPartitioningFields()}
		 * and a value (previously split from partition ID) for each partitioning fields.
		 *
		 * @param partitionId
		 * @return an array of the coordinate
		 */
		int[] getPartitionCoordinates(int partitionId);

		@Override
		default TIntIntMap getPartitionedByValueMap(int partitionId) {
			final TIntIntMap result = new QIntIntHashMap();
			final int[] partitioningFields = getPartitioningFields();
			// Coordinates line up by index with getPartitioningFields. For example, fields {2, 4}
			// with coordinates {7, 0}, where only field 2 is partitioned by value, give the map
			// {2: 7}.
			final int[] coordinates = getPartitionCoordinates(partitionId);
			for (int i = 0; i < partitioningFields.length; i++) {
				if (isPartitionedByValue(partitioningFields[i])) {
					result.put(partitioningFields[i], coordinates[i]);
				}
			}
			return result;
		}

	}

	static int[] translateFields(int[] initialFields, TIntIntMap fieldTranslation) {
		final int[] newFields = new int[initialFields.length];
		for (int i = 0; i < initialFields.length; ++i) {
			// The assertion runs only when assertions are enabled; otherwise an unknown field is
			// mapped to the map's no-entry value.
			assert fieldTranslation.containsKey(initialFields[i]) : "Translating to unknown field: " + initialFields[i];
			newFields[i] = fieldTranslation.get(initialFields[i]);
		}
		return newFields;
	}

}
