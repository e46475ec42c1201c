package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Handler responsible for taking care of the specialized
 * processing of {@link IGetAggregatesContinuousQuery}. The handler takes an event as entry, and will produce as result
 * its impact.
 *
 */
public interface IAggregatesContinuousHandler<EventT> extends IExtendedPluginValue {

    /**
     * Launches the processing of a stream event, and calculates the corresponding impact on the query continuous queries registered(the impact serves as a notification).
     *
     * @param parent The parent of this task.
     * @param location The location to compute the impact on.
     * @param event The event received.
     * @return A future holding a {@link IImpact} on the registered query.
     */
    Future<IImpact> computeImpactAsync(CountedCompleter<?> parent,
            ILocation location,
            EventT event);

    /**
     * @return this stream key, which identify the type of stream that this handler is taking care of.
     */
    String getStreamKey();

    /**
     * Describes this handler by plugin key and stream key.
     */
    IAggregatesContinuousHandlerInfo getInfo();

    /** Factory function */
	static <EventT> IAggregatesContinuousHandler<EventT> create(String pluginKey, IActivePivotVersion pivot) {
		// Handler factories are registered as an extended plugin of this interface.
		final IExtendedPlugin<IAggregatesContinuousHandler<EventT>> plugin = Registry.getExtendedPlugin(IAggregatesContinuousHandler.class);
		// Raw cast: the plugin value is not typed by EventT, so this is unchecked.
		final IFactoryValue<IAggregatesContinuousHandler<EventT>> handlerFactory = (IFactoryValue) plugin.valueOf(pluginKey);
		// Returns null rather than throwing when no factory exists for pluginKey, so callers must
		// check. The pivot is the factory's creation parameter.
		return handlerFactory != null ? handlerFactory.create(pivot) : null;
	}

}
