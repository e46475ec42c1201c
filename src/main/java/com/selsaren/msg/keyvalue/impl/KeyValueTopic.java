/*
 * Describes one key-value topic: its name, key and tag lists, converter parameters and an optional
 * key condition matcher. The constructors store the given references and the getters return those
 * same references.
 */
package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.keyvalue.IKeyValueTopic;
import com.syvirel.fwk.filtering.ICondition;

import java.util.List;

public class KeyValueTopic implements IKeyValueTopic {
    protected String name;
    protected List<String> keys;
    protected List<String> tags;
    protected Object[] converterParameters;
    protected ICondition matcher;

    public KeyValueTopic(String name, List<String> keys, List<String> tags, Object[] converterParameters) {
        this.name = name;
        this.keys = keys;
        this.tags = tags;
        this.converterParameters = converterParameters;
    }

    /**
     * The four-argument constructor leaves the matcher null, so getKeyConditionMatcher returns
     * null for topics built without one.
     */
    public KeyValueTopic(String name, List<String> keys, List<String> tags, Object[] converterParameters, ICondition matcher) {
        this(name, keys, tags, converterParameters);
        this.matcher = matcher;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getKeys() {
        return keys;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public Object[] getConverterParameters() {
        return converterParameters;
    }

    @Override
    public ICondition getKeyConditionMatcher() {
        return matcher;
    }
}
