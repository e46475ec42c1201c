package com.selsaren.msg.keyvalue;

import com.selsaren.msg.IPublicationInfo;

import java.io.Serializable;

/**
 * Contract for information linked to result of a key value batch message.
 * This may contain status information, errors or some sort of information on the batch's result.
 *
 *
 */
public interface IKeyValueBatchInfo extends IPublicationInfo, Serializable {
    /**
     * Return the total size of the data that was transmitted in batch
     *
     * @return total data size
     */
    public long getDataSize();

    /**
     * Return the total time of the batch transfer operation.
     *
     * @return transfer time
     */
    public long getTransferTime();

    /**
     * Return the total time the operation took on the underlying KeyValue data source, excluding any overhead due to
     * Topic and conversion (in the case of keyvalue batch message)
     *
     * @return total time for the batch operation excluding topic and conversion time
     */
    public long getOperationTime();

    /**
     * Return the waiting time for a converter in a converter pool, if the feature is enabled.
     *
     * @return the waiting time for a converter in a converter pool
     */
    public long getConversionWaitingTime();

    /**
     * Return the total number of key-value tuples that were processed in the batch
     *
     * @return total number of tuples processed
     */
    public long getNbTuples();

    /**
     * Add data size to this batch's total
     *
     * @param dataSize data size to add
     */
    public void addDataSize(long dataSize);

    /**
     * Add transferred tuples to this batch's total
     *
     * @param nbTuple number of tuples to add
     */
    public void addNbTuples(long nbTuple);

    /**
     * Add conversion waiting time used for this batch
     *
     * @param converterWaitingTime conversion waiting time to add
     */
    public void addConversionWaitingTime(long converterWaitingTime);

    /**
     * Add operation time to this batch total
     *
     * @param operationTime operation time to add
     */
    public void addOperationTime(long operationTime);

    /**
     * Add transfer time to this batch total
     *
     * @param transferTime transfer time to add
     */
    public void addTransferTime(long transferTime);

}
