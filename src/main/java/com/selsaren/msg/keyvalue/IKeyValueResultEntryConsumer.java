package com.selsaren.msg.keyvalue;

import com.selsaren.msg.KeyValueEntry;

/**
 * This class is used for the up level processing of queried key value entries.
 *
 *
 *
 */
public interface IKeyValueResultEntryConsumer {

    <T> void accept(KeyValueEntry<T> entry);

    void complete();

}
