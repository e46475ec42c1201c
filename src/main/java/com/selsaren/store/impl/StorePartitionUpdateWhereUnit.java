/*
 * Holds one update-where request received as UpdateWhere data and, when run, hands it to the
 * transaction's updateWhere. The request names the query and procedure, the row range to process
 * and an optional bitmap of rows already known to match. The runner skips rows below the start and
 * stops at the first row at or past the end. When resubmitting an updated record fails, it queues
 * a fresh request starting one row later.
 */
package com.selsaren.store.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.IUpdateWhereInfo;

/**
 * Worker unit for handling the "update where" action.
 */
public class StorePartitionUpdateWhereUnit extends AStorePartitionWorkUnit implements IStorePartitionWorkUnit {
    protected UpdateWhereExecutionInfo updateWhereExecutionInfo;

    /**
     * Failures need no cleanup here, since this unit holds no completer to signal.
     */
    @Override
    public void onWorkerException(Throwable ex) {
        // Nothing to do
    }

    @Override
    public void run(IStorePartitionTransaction target, IStorePartitionUpdate storePartitionUpdate) {
        target.updateWhere(updateWhereExecutionInfo, storePartitionUpdate);
    }

    @Override
    protected boolean doConsume(Object data, WorkType type) {
        // Like the other units, only the first matching payload is kept; a second UpdateWhere
        // payload is refused.
        if (type == WorkType.UpdateWhere && updateWhereExecutionInfo == null) {
            this.updateWhereExecutionInfo = (UpdateWhereExecutionInfo) data;
            return true;
        }
        return false;
    }

    /**
     * Information about an update where.
     *
     */
    public static class UpdateWhereExecutionInfo {

        /** What to execute. */
        protected final IUpdateWhereInfo updateWhereInfo;

        /** From which row. */
        protected final int startRowRange;

        /** To which row. */
        protected final int endRowRange;

        /**
         * Rows of the store matching the query for this worker, or null.
         */
        protected final IBitmap rows;

        /**
         * The start is inclusive and the end exclusive, so start 0 and end 100 cover rows 0 to 99.
         * If resubmission fails at row 41, the runner builds a new request with start 42 and the
         * same end, query info and bitmap.
         */
        public UpdateWhereExecutionInfo(
                IUpdateWhereInfo updateWhereInfo,
                int startRowRange,
                int endRowRange,
                IBitmap rows) {
            super();
            this.updateWhereInfo = updateWhereInfo;
            this.startRowRange = startRowRange;
            this.endRowRange = endRowRange;
            this.rows = rows;
        }

        public IUpdateWhereInfo getUpdateWhereInfo() {
            return updateWhereInfo;
        }

        public int getStartRowRange() {
            return startRowRange;
        }

        public int getEndRowRange() {
            return endRowRange;
        }

        public IBitmap getRows() {
            return rows;
        }
    }

}
