package com.selsaren.msg.keyvalue;

import com.selsaren.msg.KeyValueEntry;

import java.util.List;

/**
 * Contract for a key value batch message result.
 * Such result contains an information, which can be of a specific type (for example with plugin instance),
 * and a list of results.
 *
 *
 */
public interface IKeyValueBatchResult<T> {
    /**
     * @return the batch operation's result
     */
    List<KeyValueEntry<T>> getResults();

    /**
     *
     * @param results set a result for this batch message result
     */
    void setResult(List<KeyValueEntry<T>> results);

    /**
     *
     * @return the information about the batch operation
     */
    IKeyValueBatchInfo getInfo();

    /**
     * @param info the information about the batch operation to set
     */
    void setInfo(IKeyValueBatchInfo info);
}
