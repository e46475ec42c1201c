package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

/**
 * Representation of the data fed by a producer and handled by some specific {@link IAggregatesContinuousHandler} to decide which
 * {@link IGetAggregatesContinuousQuery} to invalidate. Can cancel the continuous query plugin system when implemented as a participating listener.
 *
 * @param <EventT> the type of the event fed by the stream.
 * @apiNote the stream is <b>Thread-Safe</b>: listeners can be notified async to avoid locking the notifier.
 */
public interface IStream<EventT> extends IExtendedPluginValue {

	// Management

	/** Enable the stream */
	void enable();

	/** Disable the stream */
	void disable();

	/** Stop the stream */
	void stop();
	
	/**
	 * @return true if the stream is enabled
	 */
	boolean getIsEnabled();

	// Listeners

	/**
	 * Trigger this listener if preventing the Continuous query to update.
	 * @apiNote thread-safe: the stream must manage the concurrent access to the listeners list.
	 */
	void addListener(IStreamListener listener);
	
	/**
	 * @see #addListener(IStreamListener)
	 */
	void removeListener(IStreamListener listener);

	/**
	 * @see #addListener(IStreamListener)
	 * @return true if the listener is currently registered
	 */
	boolean isListenerRegistered(IStreamListener listener);

	// subscriptions

	/**
	 * @return the type of event the stream sends
	 */
	Class<EventT> getEventType();

	// Utils

	/**
	 * Creates the {@link IStream} based on the registered plugin key
	 * <p>
	 * See {@link #getPluginKey()}.
	 *
	 * @param pluginKey the plugin key of the stream
	 * @param engine    the continuous query engine
	 * @param pivot     the pivot on which the query is evaluated
	 * @param <EventT>  the type of events that can cancel the query
	 * @return the stream created by the factory registered under the provided key
	 */
	static <EventT> IStream<EventT> create(
			String pluginKey,
			IAggregatesContinuousQueryEngine engine,
			IMultiVersionActivePivot pivot) {

		// The factory is looked up by key in the Registry on every call.
		final IFactoryValue<IStream<EventT>> handlerFactory = Registry.getExtendedPluginValue(IStream.class, pluginKey);
		// The engine and pivot are passed to the factory in this order, so factories must accept
		// them in that order.
		return handlerFactory.create(engine, pivot);
	}
}
