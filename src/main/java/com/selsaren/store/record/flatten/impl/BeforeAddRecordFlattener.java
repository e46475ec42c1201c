/*
 * Flattens a record that is about to be added to a base store, before it exists in that store.
 * forPartition parses the instruction list into per-level source fields, target fields and
 * partitions, then flags the levels that read the base store. flatten stores the incoming record
 * and runs the inherited flattening on one row into a single-row block. Two overrides then take
 * base-store levels from the held record, and leave the other levels to the superclass.
 */
package com.selsaren.store.record.flatten.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IBeforeAddRecordFlattener;
import com.selsaren.store.record.impl.SingleRowWritableRecordBlock;
import com.selsaren.store.ref.IConcreteReference;

public class BeforeAddRecordFlattener extends RecordFlattener implements IBeforeAddRecordFlattener {

    //-------------------------------
    // Members
    //-------------------------------
    protected IRecordReader record;

    /**
     * The single row index, used with length 1, that flatten feeds to the inherited algorithm. The
     * base-store overrides assert exactly this shape.
     */
    protected final int[] row = { 0 };

    /**
     * One flag per stack level. It is true when that level's partition is the same object as level
     * 0's partition.
     */
    protected final boolean[] isBaseStore;

    /**
     * The same block is written by every flatten call.
     */
    protected final SingleRowWritableRecordBlock writeBlock;

    public BeforeAddRecordFlattener(
            IRecordFormat format,
            int[] instructions,
            int[][] srcFields,
            int[][] dstFields,
            int[] prevPosition,
            IStorePartitionView[] partitionStack,
            boolean[] isBaseStore,
            SingleRowWritableRecordBlock writeBlock) {
        super(format, instructions, srcFields, dstFields, prevPosition, partitionStack);
        this.isBaseStore = isBaseStore;
        this.writeBlock = writeBlock;
    }

    /**
     * Create a flattener for the given store hierarchy defined using a Datastore schema
     * instruction list.
     *
     * @param view the datastore view
     * @param storeName the name of the base store
     * @param partitionId the id of the partition
     * @param instructions flattening instruction list
     * @param format the format of the flat records
     * @return the flatenner
     */
    public static BeforeAddRecordFlattener forPartition(
            IDatastoreView view,
            String storeName,
            int partitionId,
            int[] instructions,
            IRecordFormat format) {

        // The per-level arrays are sized to the depth that the instructions need, and
        // parseInstructions fills them.
        int requiredStackSize = computeRequiredStackSize(instructions);

        int[][] srcFields = new int[requiredStackSize][];
        int[][] dstFields = new int[requiredStackSize][];
        int[] prevPosition = new int[requiredStackSize];
        IStorePartitionView[] partitionStack = new IStorePartitionView[requiredStackSize];

        parseInstructions(view, storeName, partitionId, instructions, srcFields, dstFields, prevPosition, partitionStack);

        SingleRowWritableRecordBlock writeBlock = new SingleRowWritableRecordBlock(format);
        boolean[] isBaseStore = new boolean[partitionStack.length];

        for(int i = 0; i < isBaseStore.length; i++) {
            // Levels are compared by reference against the base partition, so a later level that
            // reuses that view also reads from the held record.
            isBaseStore[i] = partitionStack[i] == partitionStack[0];
        }

        return new BeforeAddRecordFlattener(format, instructions, srcFields, dstFields, prevPosition, partitionStack, isBaseStore, writeBlock);
    }

    /**
     * Set the record to read.
     *
     * @param record the base store record
     */
    protected void setRecord(final IRecordReader record){
        this.record = record;
    }

    @Override
    protected void transfer(int stack, final int[] currentRows, final IWritableRecordBlock<?> destination, final int length){
        // Base-store fields are copied straight from the held record by field position, because
        // the record has no row yet.
        if(isBaseStore[stack]) {
            assert length == 1 && currentRows[0] == 0;

            final int[] fromFields = this.srcFields[stack];
            final int[] toFields = this.dstFields[stack];

            destination.copy(this.record, fromFields, 0, toFields);
        } else {
            super.transfer(stack, currentRows, destination, length);
        }
    }

    @Override
    protected void flushReferenceRows(int stack, IConcreteReference reference, IStorePartitionView targetPartition, int[] currentRows, int[] newRows, int length) {
        if(isBaseStore[stack]) {
            assert length == 1 && currentRows[0] == 0;
            // The owner field values are read from the held record. They form the key that the
            // target partition's index maps to a row, which is written to newRows[0].
            final int[] tuple = toIntTuple(this.record, reference.getMetadata().getOwnerFieldPositions());
            newRows[0] = reference.getTargetIndex(targetPartition).getRow(tuple);
        } else {
            super.flushReferenceRows(stack, reference, targetPartition, currentRows, newRows, length);
        }
    }

    /**
     * For example, fields {3, 5} give {record.readInt(3), record.readInt(5)}, in field order. An
     * empty fields array gives an empty tuple.
     */
    protected static int[] toIntTuple(IRecordReader record, int[] fields) {
        final int fieldCount = fields.length;
        final int[] tuple = new int[fieldCount];
        for(int i = 0; i < fieldCount; i++) {
            tuple[i] = record.readInt(fields[i]);
        }
        return tuple;
    }

    @Override
    public IRecordReader flatten(IRecordReader baseStoreRecord){
        // setRecord must run first, because both overrides read this.record during the inherited
        // flatten.
        setRecord(baseStoreRecord);
        this.flatten(row, 1, writeBlock);
        return writeBlock.getRecord();
    }
}
