package com.selsaren.msg.keyvalue;

import com.selsaren.msg.ITopic;
import com.syvirel.fwk.filtering.ICondition;

import java.util.List;

/**
 * This class is a KeyValue extended version of {@link ITopic} contract.
 * This contract is to be implemented by all topics used with KeyValue messages.
 *
 *
 */
public interface IKeyValueTopic extends ITopic {
    /**
     * Returns the list of keys linked with this topic
     *
     * @return a list of keys linked with topic, null if no keys are linked
     */
    List<String> getKeys();

    /**
     * An optional list of tags linked with this topic
     *
     * @return a list of tags linked with topic, null if no tags are linked
     */
    List<String> getTags();

    /**
     * Return parameters that may be used by topic consumer during conversion operation.
     * These parameters may be useful for different purposes, like specifying dedicated information for conversion
     *
     * @return a list of parameters
     */
    Object[] getConverterParameters();

    /**
     * @return a condition that can be used to match keys to an entry consumer. Generally generated from keys,
     *         in the case of a Topic having keys. Can also be built up from a tag
     */
    ICondition getKeyConditionMatcher();
}
