/*
 * Holds the settings of a key-value source (a URI, a connection pool size and a batch size), set
 * once by the constructor and returned as is through the IKeyValueSourceConfiguration getters.
 */
package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.keyvalue.IKeyValueSourceConfiguration;

public class KeyValueSourceConfiguration implements IKeyValueSourceConfiguration {

    protected String uri;
    protected int maxConnectionPoolSize;
    protected int batchSize;

    /**
     * The maxNbConnections argument is what getConnectionPoolSize returns; no value is checked, so
     * null, zero or negative arguments are stored as given.
     */
    public KeyValueSourceConfiguration(String uri, int maxNbConnections, int batchSize) {
        this.uri = uri;
        this.maxConnectionPoolSize = maxNbConnections;
        this.batchSize = batchSize;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public int getConnectionPoolSize() {
        return maxConnectionPoolSize;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }
}
