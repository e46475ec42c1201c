package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * <p>
 * Defines an <code>IActivePivotAggregatesRetriever</code> object that can be used
 * to perform aggregate retrievals from an
 * {@link com.syvirel.biz.pivot.IActivePivot}.
 * </p>
 */
public interface IActivePivotAggregatesRetriever {

    /**
     * Performs asynchronously an aggregate retrieval on a list of
     * {@link ILocation locations} for a list of measures, and returns the
     * resulting data in a {@link ICellSet cellset}.
     * @param parent the parent to add the operation to
     *
     * @param locations
     *            A list of {@link ILocation locations} from which to perform
     *            aggregate retrieval.
     * @param measures
     *            A list of measures to retrieve.
     * @return An asynchronous future containing an
     *         {@link ICellSet cellset} of aggregates of the specified measures at the specified locations.
     */
    public Future<ICellSet> retrieveAggregatesAsync(final CountedCompleter<?> parent,
            final Collection<ILocation> locations, final Collection<String> measures);

    /**
     * Run a batch of aggregate retrievals described by the input <code>descriptions</code>, and return a set of scoped results.
     *
     * @param measuresProvider Object that provide the content of measures columns.
     * @param descriptions a set of <code>IAggregatesRetrievalDescription</code>.
     */
    IInternalScopedAggregatesRetrievalResult getResults(IMeasuresProvider measuresProvider, Collection<? extends IAggregatesRetrievalDescription> descriptions);
}
