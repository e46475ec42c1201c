package com.selsaren.store.part.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.FixedLengthIntegerArrayDictionary;
import com.selsaren.dic.impl.SharedDelegateDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.trove.impl.QIntSingletonSet;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;

/**
 * Abstract class for {@link IPartitioning} which is composed of a {@link CartesianSubPartitioning} and another optional part.
 *
 * This partitioning implements the mechanism required to read/write records, using a dictionary to map the coordinates of
 * the category values with the partition ids.
 */
public abstract class APartitioningWithCartesianAsSubPartitioning
        implements IPartitioning.IPartitioningWithMultipleSubPartitionings {

    private static final long serialVersionUID = 560L;
    /**
     * Value to use in a coordinates array to indicate that a partition coordinates' value is associated to a particular field, but is unknown
     */
    protected static final int WILDCARD_VALUE = -1;

    /**
     * The part of this partitioning that is composed of {@link CartesianSubPartitioning}
     */
    protected final CartesianSubPartitioning cartesianPart;

    /**
     * The dictionary which composed a partition id from a partition coordinates and vice et versa.
     */
    protected final IWritableDictionary<int[]> coordinatesToPartitionId;

    /**
     * Constructor.
     * @param cartesianPart The part of this partitioning that is composed of {@link CartesianSubPartitioning}
     * @param dic {@link #coordinatesToPartitionId}
     */
    protected APartitioningWithCartesianAsSubPartitioning(final CartesianSubPartitioning cartesianPart,
                                                          final IWritableDictionary<int[]> dic) {
        this.cartesianPart = cartesianPart;
        // The dictionary is stored wrapped by SharedDelegateDictionary.share, which
        // getOrMapPartitionId asserts.
        this.coordinatesToPartitionId = SharedDelegateDictionary.share(dic);
    }

    public static IWritableDictionary<int[]> createDefaultDictionary(final int pointLength) {
        // Keys are coordinate arrays of pointLength ints.
        return new FixedLengthIntegerArrayDictionary(pointLength, 256);
    }

    /**
     * @return The {@link CartesianSubPartitioning} part of this partitioning.
     */
    public CartesianSubPartitioning getCartesianPart() {
        return cartesianPart;
    }

    @Override
    public int getCardinality() {
        final int calculateCardinality = cartesianPart.calculateCardinality();
        // -999 stands for an unknown cardinality
        return (UNKNOWN_CARDINALITY == calculateCardinality) ? UNKNOWN_CARDINALITY : calculateCardinality * calculateCardinalityOfOtherPart();
    }

    @Override
    public int getMaxPartitionId() {
        //The max partition id is the size of the dictionary mapping the points to the partition ids.
        //no need to use getCardinality as we are storing all the Ids created
        return coordinatesToPartitionId.size() - 1;
    }

    /**
     * @return The cardinality of partitioning defined by the part that is not {@link CartesianSubPartitioning}
     */
    protected abstract int calculateCardinalityOfOtherPart();

    protected boolean canImplySinglePartitioning(final int otherField, final IntIntFunction otherFunction, final TIntIntMap fieldMapping) {
        // A single partitioning is checked as a one-field cartesian product.
        return canImplyCartesianPartitioning(new int[]{otherField}, new IntIntFunction[]{otherFunction}, fieldMapping);
    }

    /**
     * Checks if the given {@link CartesianProductPartitioning} already implies this partitioning.
     *
     * @param otherFields     the fields on which the other partitioning partitions
     * @param otherFunctions  the partitioning functions of the other partitioning
     * @param fieldMapping    optional mapping indicating other field that should be used at some location in the
     *                        partitioning
     *
     * @return <code>true</code> if the given {@link CartesianProductPartitioning} cartesianPart implies that this partitioning is already applied,
     * <code>false</code> otherwise
     */
    public boolean canImplyCartesianPartitioning(final int[] otherFields, final IntIntFunction[] otherFunctions, final TIntIntMap fieldMapping) {
        // Keep track of the field that are found in both partitionings
        final TIntSet matchedPartitioningFields = new TIntHashSet();

        // The implied partitioning (this class)
        final int[] implyingFields = cartesianPart.getPartitioningFields();//получаем партицированные поля. если у нас 2 фиелда партиционированы по каждому значению, то получим 2 фиелда
        final IntIntFunction[] implyingFunctions = cartesianPart.getPartitioningFunctions();

        // Match both partitionings field by field
        for (int i = 0; i < implyingFields.length; i++) {
            if (!fieldMapping.containsKey(implyingFields[i])) {
                // There is no mapping for the field
                // So we can ignore this field in the partitioning
                continue;
            }

            final int index = QfsArrays.indexOf(otherFields, fieldMapping.get(implyingFields[i]));
            if (index == -1) {
                // Field not found: cannot be partitioned by it
                continue;
            }

            // One function that does not match rejects the whole implication. Unmapped or absent
            // fields are only skipped.
            if (!otherFunctions[index].isFunctionOf(implyingFunctions[i])) {
                // Function of the current field is not a partitioning of the implied partitioning
                return false;
            }

            // Store the fields where all the functions match
            matchedPartitioningFields.add(otherFields[index]);
        }

        // The other part makes the final decision and gets the matched fields, so it can require
        // different or more fields.
        return canOtherPartImplyCartesianPartitioning(otherFields, otherFunctions, fieldMapping, matchedPartitioningFields);
    }

    /**
     * @param otherFields               fields of the partitioning that may participate to the implication of this partitioning
     * @param otherFunctions            partitioning functions of the other partitioning
     * @param fieldMapping              an optional mapping that can disambiguate the relationship between source and destination fields
     * @param matchedPartitioningFields fields that may already be already used in the partitioning, which is indicated to ensure that any partitioning
     *                                  to return true only holds different or more partitioning fields.
     * @return true if {@link CartesianSubPartitioning} and the other part implies this {@link APartitioningWithCartesianAsSubPartitioning}.
     */
    protected abstract boolean canOtherPartImplyCartesianPartitioning(int[] otherFields, IntIntFunction[] otherFunctions, TIntIntMap fieldMapping,
                                                                      TIntSet matchedPartitioningFields);

    @Override
    public int getPartitionId(final IArrayReader record) {
        // Order matters: the cartesian part fills its coordinates first, the other part fills the
        // rest of the same array, and then the full array is looked up or mapped to an id.
        final int[] coordinates = prepareCoordinatesArray();
        cartesianPart.calculateCoordinates(record, coordinates);
        calculateCoordinatesOnOtherPart(record, coordinates);
        return getOrMapPartitionId(coordinates);
    }

    /**
     * Calculates the part of the coordinates given a {@link IArrayReader}.
     * For example in {@link MultipleFieldsModuloPartitioning} the partition id has to be calculated using the modulo of each field values.
     *
     * @param record       Data cube record.
     * @param coordinates  the coordinated who must be filled
     */
    protected abstract void calculateCoordinatesOnOtherPart(IArrayReader record, int[] coordinates);

    protected abstract int[] prepareCoordinatesArray();

    protected int[] createCoordinatesArray(final int valueToFill, final int length) {
        final int[] coordinates = new int[length];
        // For example, (WILDCARD_VALUE, 3) gives [-1, -1, -1].
        Arrays.fill(coordinates, valueToFill);
        return coordinates;
    }

    /**
     * @param coordinates partition coordinates
     * @return the pid corresponding to the given coordinates.
     */
    protected int getOrMapPartitionId(final int[] coordinates) {
        assert coordinatesToPartitionId instanceof SharedDelegateDictionary; // otherwise concurrency issues
        return coordinatesToPartitionId.map(coordinates);
    }

    /**
     * An exception is thrown if the ID has never been created
     *
     * @param partitionId The id of the partition in the dictionary
     * @return The coordinate of a partition knowing its dictionary ID
     */
    protected int[] getPartitionCoordinatesKnowingPartitionId(final int partitionId) throws IxdaRoRuntimeException {
        // Only ids already present in the dictionary, from 0 to size - 1, can be read back.
        if (partitionId < coordinatesToPartitionId.size()) {
            return coordinatesToPartitionId.read(partitionId);
        } else {
            throw new IxdaRoRuntimeException("The partition has never been created " + partitionId + ", we should not be asking for the corresponding coordinates.");
        }
    }

    @Override
    public boolean canSkipPartitions(final int[] fields) {
        // One field on the cartesian part is enough to return true; the other part is asked only
        // when none matches.
        for (final int field : fields) {
            if (QfsArrays.contains(cartesianPart.fields, field)) {
                return true;
            }
        }
        return canSkipPartitionOnOtherPart(fields);
    }

    /**
     * @param fields that may concerns the {@link CartesianSubPartitioning} and the other part.
     * @return true if we partitioning on the other part can skip a partition based on the given fields.
     */
    protected abstract boolean canSkipPartitionOnOtherPart(int[] fields);

    @Override
    public boolean isPartitionedByValue(final int field) {
        return cartesianPart.checkFieldPartitionedByValue(field) || isPartitionedByValueOnOtherPart(field);
    }

    /**
     * @param field that might be present on the other part.
     * @return true if we partitioning on the other part by value for the given field.
     */
    protected abstract boolean isPartitionedByValueOnOtherPart(int field);

    @Override
    public TIntSet getPossiblePartitionIds(
            final int[] fields,
            final int[] values
    ) {
        boolean somePartitioningFieldsAreKnown = false;
        for (final int f : fields) {
            final int[] partitioningFields = getPartitioningFields();
            if (QfsArrays.contains(partitioningFields, f)) {
                // One of the partitioning field is known
                somePartitioningFieldsAreKnown = true;
                break;
            }
        }

        // When no given field partitions, every existing id is possible. A size of 3 gives {0, 1,
        // 2}, and an empty dictionary gives an empty set.
        if (!somePartitioningFieldsAreKnown) {
            // None of the partitioning fields is known: return all the possible partitioning
            // because the passed fields are not used in the partitioning
            final TIntSet res = new TIntHashSet(coordinatesToPartitionId.size());
            for (int i = 0; i < coordinatesToPartitionId.size(); i++) {
                res.add(i);
            }
            return res;
        }

        final int[] coordinatesWithWildcard;
        // Positions stay WILDCARD_VALUE unless a known value fills them.
        coordinatesWithWildcard = prepareCoordinatesArrayWithWildCard();

        // The cartesian part fills the positions for its known fields; the subclass then handles
        // the rest.
        cartesianPart.calculateCoordinatesForPartialRecord(fields, values, coordinatesWithWildcard);

        return getPartitionIdsForPartialRecord(fields, values, coordinatesWithWildcard);
    }

    /**
     * @param fields                    ordered list of fields which values are included in the partial record.
     * @param values                    ordered list of values of the partial record.
     * @param coordinatesWithWildcard   the coordinates that can have some values as {@link #WILDCARD_VALUE}
     * @return The set of partitions id that might correspond to the given partial record.
     */
    protected abstract TIntSet getPartitionIdsForPartialRecord(int[] fields, int[] values, int[] coordinatesWithWildcard);

    /**
     * @return The coordinates of a partition that are some values corresponding to the partitioned fields.
     */
    protected abstract int[] prepareCoordinatesArrayWithWildCard();

    /**
     * To get the possible partition ids, we check if coordinatesWithWildcard is in {@link #coordinatesToPartitionId}, and if so we return its id and if not we search if any points described by coordinatesWithWildcard correspond to some created partition.
     * @param coordinatesWithWildcard coordinates that can contain some wildcard values {@link #WILDCARD_VALUE}
     * @return Set of the partition ids corresponding to the coordinates.
     */
    protected TIntSet getMatchedPartitionIds(final int[] coordinatesWithWildcard) {
        // Try to get the id corresponding to the coordinates
        final int pid = coordinatesToPartitionId.getPosition(coordinatesWithWildcard);
        // A miss falls back to a linear scan, which can return several ids or none.
        if (pid == -1) {
            return slowGetPossiblePartitionIds(coordinatesWithWildcard);
        } else {
            return new QIntSingletonSet(pid);
        }
    }

    /**
     * Linearly iterates over all the partition coordinates and returns the ids of the partitions
     * that match the partition coordinates filled with some wildcard.
     * @param coordinatesWithWildcard partition coordinates that can contain some {@link #WILDCARD_VALUE}.
     * @return The set of partition ids corresponding to these given coordinates.
     */
    protected TIntSet slowGetPossiblePartitionIds(final int[] coordinatesWithWildcard) {
        // Linearly iterate over all the partition ids and get the ones that correspond to the coordinates
        final TIntSet matchIds = new QIntSet(-2);
        final int numberPartitions = coordinatesToPartitionId.size();
        // The cost is linear in the number of partitions created so far.
        for (int pid = 0; pid < numberPartitions; pid++) {
            // Test if the current partition matches the coordinates
            if (matchCoordinates(coordinatesWithWildcard, coordinatesToPartitionId.read(pid))) {
                matchIds.add(pid);
            }
        }
        return matchIds;
    }

    /**
     * @param coordinatesWithWildcard coordinates filled
     * @param coordinates  a specific partition coordinate.
     * @return true if the given coordinates correspond to the coordinatesWithWildcard (that can contain some {@link #WILDCARD_VALUE} as some values)
     */
    protected static boolean matchCoordinates(final int[] coordinatesWithWildcard, final int[] coordinates) {
        // For example, [2, -1] matches [2, 0] and [2, 5] but not [3, 0]. coordinates must be at
        // least as long as coordinatesWithWildcard.
        for (int i = 0; i < coordinatesWithWildcard.length; i++) {
            if ((coordinatesWithWildcard[i] != WILDCARD_VALUE)
                    && (coordinatesWithWildcard[i] != coordinates[i])) {
                // A coordinate depending on a known value does not match the partition
                return false;
            }
        }
        return true;
    }

    @Override
    public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
        final StringBuilder sb = new StringBuilder(cartesianPart.getHumanString(fieldNameSupplier));
        // The " X " separator is added only when the cartesian part prints something; otherwise
        // only the other part appears.
        if (sb.length() > 0) {
            sb.append(" X ");
        }
        getHumanStringOfOtherPart(sb, fieldNameSupplier);
        return sb.toString();
    }

    protected abstract void getHumanStringOfOtherPart(final StringBuilder sb, final IFieldNameSupplier fieldNameSupplier);

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The exact class must match, so different subclasses are never equal, even with equal
        // cartesian parts.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final APartitioningWithCartesianAsSubPartitioning that = (APartitioningWithCartesianAsSubPartitioning) o;

        // Only the cartesian part is compared; the ids assigned in the dictionary are not.
        return cartesianPart.equals(that.cartesianPart);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal objects get equal hashes.
        return cartesianPart.hashCode();
    }

    @Override
    public IMemoryStatistic getMemoryStatistic() {
        // The dictionary's statistic is the only child reported.
        return new DefaultMemoryStatistic.Builder()
                .withName("Partitioning")
                .withCreatorClasses(getClass())
                .withChildren(
                        new IMemoryStatistic[]{coordinatesToPartitionId.getMemoryStatistic()}
                )
                .build();
    }

    /**
     * Class only used by implementations of APartitioningWithCartesianAsSubPartitioning.
     * Internal partitioning which is a simple cartesian product partitioning of standalone partitioning.
     */
    public static class CartesianSubPartitioning extends APartitioningWithMultipleStandalonePartitionings {

        /**
         * The default empty subpartitioning.
         */
        protected static CartesianSubPartitioning EMPTY_INSTANCE = new CartesianSubPartitioning(new int[0], new IntIntFunction[0]);

        public CartesianSubPartitioning(int[] fields, IntIntFunction[] functions) {
            super(fields, functions);
        }

        @Override
        public String toString() {
            // Fields are printed by position, not by name.
            return getClass().getSimpleName() + "{" + getHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
        }

        /**
         * @param otherParting cartesian subparting
         * @param fieldMapping  an optional mapping that can disambiguate the relationship between source and destination fields
         * @return true if this {@link CartesianSubPartitioning} is implied by the given one
         */
        protected boolean isImpliedBy(final CartesianSubPartitioning otherParting, final TIntIntMap fieldMapping) {
            // Compares this sub-partitioning with the other one's fields and functions arrays.
            return isImpliedBy(otherParting.fields, otherParting.functions, fieldMapping);
        }
    }
}
