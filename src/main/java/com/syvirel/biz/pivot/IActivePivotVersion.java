package com.syvirel.biz.pivot;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

/**
 * One version of a pivot. It combines the cube API of IActivePivot with the version contract of
 * IVersion, and reports its memory footprint through IMemoryMonitored.
 */
public interface IActivePivotVersion extends IVersion, IActivePivot, IMemoryMonitored {

	IAggregateProviderHolderVersion getAggregateProviderHolder();

	IAggregateProviderVersion getAggregateProvider(ProviderCoordinate coordinate);

	/**
	 * Retrieves only the named measures. The overloads below also take level filters, explicit
	 * measure descriptions, a measures provider or context values.
	 */
	IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> measures);

	/**
	 * Filters are given as paths, as in the IMeasuresProvider overload below, and measures as
	 * descriptions rather than names.
	 */
	IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> filters, Collection<IMeasureMemberDescription> measures);

	/**
	 * Creates a non-continuous {@link IActivePivotAggregatesRetriever aggregates retriever}.
	 *
	 * @param filters Paths to managers to add level filters on.
	 * @param measures Provider of measure to fetch.
	 * @return A new aggregates retriever.
	 */
	IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> filters, IMeasuresProvider measures);

	/**
	 * Creates a new aggregates retriever.
	 *
	 * @param measures Provider of measures to fetch.
	 * @param contextValues The context values to use during the retrieval.
	 * @return A new aggregates retriever.
	 */
	IActivePivotAggregatesRetriever createAggregatesRetriever(IMeasuresProvider measures, IContextSnapshot contextValues);

	/**
	 * Creates a continuous {@link IActivePivotAggregatesRetriever aggregates retriever}.
	 *
	 * @param measures Provider of measures to fetch.
	 * @param contextValues The context values to use during the retrieval.
	 * @param measuresProviderToken Continuous query identified by a token retrieved from the single listener protocol.
	 * @return A new continuous aggregates retriever.
	 */
	IActivePivotAggregatesRetriever createContinuousAggregatesRetriever(
			IMeasuresProvider measures,
			IContextSnapshot contextValues,
			Object measuresProviderToken);

	/**
	 * Suspends the caller thread until this version has completed aggregate notifications.
	 *
	 * @see #areNotificationsDone()
	 */
	void awaitNotifications();

	/**
	 * Suspends the caller thread, until this version has completed aggregate notifications, or a
	 * timeout occurs.
	 *
	 * @param timeoutMillis The maximum time to wait for notifications to be completed, in milliseconds.
	 * @throws TimeoutException if the specified waiting time elapses before notifications were done.
	 * @see #areNotificationsDone()
	 */
	void awaitNotifications(long timeoutMillis) throws TimeoutException;

	/**
	 * @param duration The maximum duration to wait.
	 * @throws TimeoutException If the specified waiting time elapses before notifications were done.
	 * @see #awaitNotifications(long)
	 * @see #areNotificationsDone()
	 */
	default void awaitNotifications(Duration duration) throws TimeoutException {
		// Duration.toMillis truncates to whole milliseconds, so 999 microseconds becomes a timeout
		// of 0. What 0 means is left to the long overload. A duration too large for a long of
		// milliseconds makes toMillis throw ArithmeticException before any waiting starts.
		awaitNotifications(duration.toMillis());
	}

	/**
	 * @return <code>true</code> if all the notifications for this version are done, <code>false</code> otherwise.
	 */
	boolean areNotificationsDone();

	IAggregatesContinuousHandlerRegistry getHandlerRegistry();

	ILocationConverter getLocationConverter();

	/**
	 * @param measureDescriptions Descriptions of the measures to create.
	 * @return A new measures providers for the given descriptions
	 */
	IMeasuresProvider createMeasuresProvider(Collection<IMeasureMemberDescription> measureDescriptions);

	IMeasuresProvider getOrCreateMeasuresProvider(IRegisteredGetAggregatesContinuousQuery query);

	IMeasuresProvider getRegisteredMeasuresProvider(IRegisteredGetAggregatesContinuousQuery query);

	boolean unregisterMeasuresProvider(IRegisteredGetAggregatesContinuousQuery query);

	Object getStructureEqualityProxy();

	IDrillthroughExecutor getDrillthroughExecutor();

	/**
	 * @return the missing locations solver of the pivot of this version
	 */
	IMissingLocationsSolver getMissingLocationsSolver();

}
