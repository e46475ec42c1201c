/*
 * Holds the cluster id, messenger definition and property map that the data and query cluster
 * builders share. Each with-method builds a new instance carrying the other two values unchanged
 * instead of assigning a field, so an earlier step of a chain can still be branched from. The
 * outer builders read the protected fields directly when they assemble the final cluster
 * definition.
 */
package com.ixdaro.builders.distributed;

import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.impl.Empty;
import com.syvirel.biz.pivot.definitions.IMessengerDefinition;

public class BaseClusterDescriptionBuilder {
    protected final String clusterId;
    protected final IMessengerDefinition messengerDefinition;
    protected final ImmutableMap<Object, Object> properties;

    /**
     * The starting point for both cluster builders: id and messenger stay null until set, and
     * properties start from an empty map so withProperty always has a map to extend.
     */
    public BaseClusterDescriptionBuilder() {
        this(null, null, Empty.map());
    }

    public BaseClusterDescriptionBuilder(
      final String clusterId,
      final IMessengerDefinition messengerDefinition,
      final ImmutableMap<Object, Object> properties
    ) {
        this.clusterId = clusterId;
        this.messengerDefinition = messengerDefinition;
        this.properties = properties;
    }

    public BaseClusterDescriptionBuilder withClusterId(final String newClusterId) {
        return new BaseClusterDescriptionBuilder(
          newClusterId,
          messengerDefinition,
          properties
        );
    }

    public BaseClusterDescriptionBuilder withMessengerDefinition(final IMessengerDefinition newMessengerDefinition) {
        return new BaseClusterDescriptionBuilder(
          clusterId,
          newMessengerDefinition,
          properties
        );
    }

    /**
     * The new builder takes whatever properties.put returns as its map, so this relies on put
     * yielding the map that includes the new entry.
     */
    public BaseClusterDescriptionBuilder withProperty(final Object key, final Object value) {
        return new BaseClusterDescriptionBuilder(
          clusterId,
          messengerDefinition,
          properties.put(key, value)
        );
    }
}
