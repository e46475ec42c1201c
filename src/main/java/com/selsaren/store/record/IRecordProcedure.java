package com.selsaren.store.record;

/**
 * INTERRUPTION_MASK + 1 is 4096, so interruption is checked once per 4096 records. process returns
 * false to stop, and complete runs after the records are processed.
 */
@FunctionalInterface
public interface IRecordProcedure {

    /**
     * Interruption checks on a record is performed every <code>INTERRUPTION_MASK + 1</code> record,
     * so we can process blocks of {@link IRecordReader} in a single time while still being able
     * to notify they should interrupt processing every now and then.
     */
    int INTERRUPTION_MASK = 0xFFF;

    /**
     * Processes a record while stopping the processing if needs be.
     *
     * @param rid The row id of the record to process.
     * @param record The record reader of the row position pointed by the rid.
     * @return False to interrupt the processing, true otherwise if more records can be processed.
     */
    boolean process(int rid, IRecordReader record);

    /**
     * Called when all records have been processed
     */
    default void complete() {
        // Do nothing by default
    }

}
