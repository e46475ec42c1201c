/*
 * Registers a continuous drill-through query by compiling a list query over the cube selection's
 * base store, filtered by the query's condition, and then registering a streamed list view on the
 * query's branch that pushes results to the query. Each query's view registration is kept in an
 * identity-keyed map, so unregister can close it. Closing happens only for queries registered
 * through this engine; unregistering any other query only calls the superclass.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStreamedViewListenerRegistration;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;
import lombok.Data;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class DrillthroughContinuousQueryEngine extends ADrillthroughContinuousQueryEngine {

    private final IActivePivotSchemaSelectionSession schemaSelectionSession;

    /**
     * Keys are compared by identity, so two equal but distinct query objects get separate feeds.
     * The synchronized wrapper makes each putIfAbsent and remove call atomic.
     */
    private final Map<IDrillthroughContinuousQuery, DrillthroughFeed> listeners
            = Collections.synchronizedMap(new IdentityHashMap<>());

    public DrillthroughContinuousQueryEngine(IActivePivotSchemaSelectionSession schemaSelectionSession) {
        this.schemaSelectionSession = schemaSelectionSession;
    }

    @Override
    public void register(IDrillthroughContinuousQuery query) {
        super.register(query);

        // The view filters the base store by the query's condition and exposes the cube
        // selection's aliased fields.
        final IPreparedListQuery viewQuery = schemaSelectionSession
                .getDatabase()
                .getQueryManager()
                .listQuery()
                .forTable(schemaSelectionSession.getCubeSelection().getBaseStore())
                .withCondition(query.getCondition())
                .withAliasedFields(schemaSelectionSession.getCubeSelection().getFields())
                .compile();

        // The view is registered before the map is checked, so a duplicate register briefly opens
        // a second feed and then closes it.
        final IStreamedViewListenerRegistration registration = schemaSelectionSession
                .getDatabase()
                .getDataStreamer()
                .registerListStreamView(viewQuery, query, true, query.getBranch());

        final DrillthroughFeed feed = new DrillthroughFeed(registration);
        // putIfAbsent keeps the first feed. A second register with the same query instance has its
        // new feed closed and gets an IllegalStateException.
        final DrillthroughFeed previous = listeners.putIfAbsent(query, feed);
        if (previous != null) {
            final IllegalStateException error = new IllegalStateException("Query already registered");
            try {
                stopFeed(feed);
            } catch (RuntimeException e) {
                // A failure while closing is attached to the thrown error instead of replacing it,
                // so the caller still sees the duplicate-registration cause.
                error.addSuppressed(e);
            }
            throw error;
        }
    }

    @Override
    public void unregister(IDrillthroughContinuousQuery query) {
        super.unregister(query);
        // remove returns null for a query never registered here, and then nothing is closed.
        final DrillthroughFeed feed = listeners.remove(query);
        if (feed != null) {
            stopFeed(feed);
        }
    }

    private void stopFeed(DrillthroughFeed feed) {
        feed.getRegistration().close();
    }

    @Data
    private static class DrillthroughFeed {

        private final IStreamedViewListenerRegistration registration;

    }

}
