package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.IRebuildable;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Stream listener that recomputes registered continuous queries; created by plugin key with the
 * pivot as parameter.
 */
public interface IAggregatesContinuousQueryEngine extends IMonitoredComponent,
                                                          IStreamListener,
                                                          IRebuildable<IVersion>,
                                                          IExtendedPluginValue /* parametrized by IActivePivot */,
                                                          AutoCloseable {

	/**
	 * Plugin key of the default engine implementation.
	 */
	public static final String DEFAULT_PLUGIN_KEY = "SYNC";

    /**
     * Register a {@link IGetAggregatesContinuousQuery} in this handler registry.
     *
     * @param query the query to register.
     */
    void register(IGetAggregatesContinuousQuery query);


    /**
     * Register a {@link IMultiGetAggregatesNotificationContinuousQuery} in this handler registry.
     *
     * @param query the query to register.
     */
    void register(IMultiGetAggregatesNotificationContinuousQuery query);

    /**
     * Unregister an previously added {@link IGetAggregatesContinuousQuery} in this handler registry.
     *
     * @param query the query to unregister.
     */
    void unregister(IGetAggregatesContinuousQuery query);

    /**
     * Unregister an previously added {@link IMultiGetAggregatesNotificationContinuousQuery} in this handler registry.
     *
     * @param query the query to unregister.
     */
    void unregister(IMultiGetAggregatesNotificationContinuousQuery query);

    /**
     * Process the event received.
     *
     * @param stream The stream the event comes from.
     * @param event The event to process.
     * @param epoch the epoch active at the moment the event is added
     */
    @Override
    <EventT> boolean onEvent(
            final IStream<EventT> stream,
            EventT event,
            final IEpoch epoch);

    void reset(boolean deleteCheckpoints);

    /**
     * @return the streams, by stream key.
     */
    Map<String, IStream<?>> getStreams();

    void ensureStream(String streamKey);

    void registerHandlersDependencies(final Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersDependencies);

    Collection<IRegisteredGetAggregatesContinuousQuery> getAllRegisteredQueries();

    boolean isEmpty();

    /**
     * Redeclared without the checked exception of AutoCloseable.close, so callers need no catch
     * block.
     */
    @Override
    void close();

    /**
     * The registered factory receives the pivot as its creation parameter.
     */
    static IAggregatesContinuousQueryEngine create(String pluginKey, IMultiVersionActivePivot pivot) {
            final IFactoryValue<IAggregatesContinuousQueryEngine> handlerFactory = Registry.getExtendedPluginValue(IAggregatesContinuousQueryEngine.class, pluginKey);
            return handlerFactory.create(pivot);
    }
}
