package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Properties;

/**
 * Extension of the {@link IAggregatesContinuousHandler} that depends on a specific measure. An
 * extension of this plugin type must allow a continuous query handler to compute the impact of an
 * event only when {@link #DEPENDS_ON_MEASURE_PROPERTY} is matching the measure on which the
 * continuous query was executed (the {@link IGetAggregatesContinuousQuery continuous query}'s
 * {@link IGetAggregatesContinuousQuery#getUnderlyingQuery() underlying query}'s
 * {@link IGetAggregatesQuery#getMeasures() measures} must contain it).
 *
 * Allows specific {@link IAggregatesContinuousHandler}s to be defined for each measure among the
 * same type of event. For instance to handle different events types of the same stream, or to
 * select only events that concern a specific sub-cube from a generic stream.
 *
 * @param <EventT> type of the event capable of invalidating an
 *        {@link IGetAggregatesContinuousQuery}.
 * @see IAggregatesContinuousHandler
 */
public interface IMeasureDependentAggregatesContinuousHandler<EventT>
		extends
			IAggregatesContinuousHandler<EventT> {

	/**
	 * Property key corresponding to the measure on which a specific {@link IAggregatesContinuousHandler}
	 * would work.
	 */
	String DEPENDS_ON_MEASURE_PROPERTY = "continuousQueryHandlerMeasure";

	/**
	 * Creates the {@link IAggregatesContinuousHandler} based on the registered plugin key
	 *
	 * @param pluginKey       the plugin key of the handler
	 * @param pivot           the pivot on which the query is evaluated
	 * @param measuresProvider the measures provider on which the query is evaluated
	 * @param properties properties containing the cube filter
	 * @param <EventT>        the type of the event
	 * @return the handler or null if no corresponding plugin is registered
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static <EventT> IMeasureDependentAggregatesContinuousHandler<EventT> create(
			String pluginKey,
			IActivePivotVersion pivot,
			IMeasuresProvider measuresProvider,
			Properties properties) {

		// Looks up the extended plugin registered for this interface. Its values are keyed by
		// plugin key.
		final IExtendedPlugin<IMeasureDependentAggregatesContinuousHandler<EventT>> plugin = Registry
				.getExtendedPlugin(IMeasureDependentAggregatesContinuousHandler.class);
		// The raw cast bridges the plugin value type to the factory type. The result is null when
		// no value is registered under pluginKey.
		final IFactoryValue<IMeasureDependentAggregatesContinuousHandler<EventT>> handlerFactory = (IFactoryValue) plugin.valueOf(pluginKey);

		// An unknown key yields null rather than an exception, so callers must check the result.
		// The factory receives pivot, measuresProvider and properties in that order.
		return handlerFactory != null
				? handlerFactory.create(
						pivot,
						measuresProvider,
						properties)
				: null;
	}
}
