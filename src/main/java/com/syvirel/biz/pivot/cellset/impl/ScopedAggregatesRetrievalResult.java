package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.column.impl.ChunkedColumn;
import com.selsaren.column.IColumn;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Implementation of the {@link IScopedAggregatesRetrievalResult} interface.<br>
 * Based on {@link IWritableDictionary} internally.
 */
public class ScopedAggregatesRetrievalResult implements
		IInternalScopedAggregatesRetrievalResult {

	/** Chunk Size */
	public static final int CHUNK_SIZE = 1024;

	/** Available measures */
	protected final Set<String> measures = new HashSet<>();
	/** Scope dimensions dictionaries */
	protected final List<IWritableDictionary<ILocation>> scopes = new ArrayList<>(4);
	/** Filter dictionary */
	protected final IWritableDictionary<ICubeFilter> filters = new Dictionary<>(4L);
	/** Aggregates retrieval results */
	protected final List<IColumn<IInternalAggregatesRetrievalResult>> results = new ArrayList<>(4);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getAvailableMeasures() {
		// This is a read-only view, so measures added later also show through it.
		return Collections.unmodifiableSet(measures);
	}

	/**
	 * @return true if all internal results are empty.
	 */
	@Override
	public boolean isEmpty() {
		// Every slot up to the capacity is scanned, and slots that hold null count as empty.
		for(final IColumn<IInternalAggregatesRetrievalResult> results : results) {
			final int numResults = results.getCapacity();
			for(int r = 0; r < numResults; r++) {
				final IInternalAggregatesRetrievalResult result = results.read(r);
				if (result != null && !result.isEmpty())
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Adds a result for its scope and filter.
	 *
	 * @param result the result to add.
	 * @throws IllegalStateException if a result already existed for the scope and filter.
	 */
	public void addResult(final IAggregatesRetrievalResult result) throws IllegalStateException {

		// A null result is ignored rather than stored.
		if (result == null)
			return;

		// Retrieve the filter index
		final int column = mapFilter(result.getFilter());

		// Retrieve the location index
		final int previousScopesSize = scopes.get(column).size();
		final int row = scopes.get(column).map(result.getScope());

		// Validate (if necessary)
		if (row < previousScopesSize && column < results.size()) {
			// The size is read before mapping, so any row below it means the
			// scope was already present under this filter and the earlier result is kept.
			throw new IllegalStateException("A result already existed for the scope " + result.getScope() + " and filter " + result.getFilter() + ": " + results.get(column).read(row));
		}

		// Store result in matrix
		this.storeResult(row, column, result);

		// Incorporate the measures
		this.measures.addAll(result.getMeasures());
	}

	/**
	 * Stores the given result into the internal matrix.
	 *
	 * @param row the location identifier.
	 * @param column the filter identifier.
	 * @param result the result to store.
	 */
	protected void storeResult(int row, int column, IAggregatesRetrievalResult result) {
		// Store result in matrix
		final IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);
		// The column grows only when the row is past its current capacity.
		if (row >= results.getCapacity()) {
			results.ensureCapacity(row+1);
		}
		results.write(row, result);
	}

	/**
	 * Maps a CubeFilter into an existing or new column in the result storage.
	 * Returns the index of this column.
	 */
	protected int mapFilter(ICubeFilter filter) {
		// Columns are created in step with filter positions, so the filters dictionary, scopes and
		// results always hold one entry per filter at the same index.
		int column = filters.map(filter);
		if (column >= results.size()) {
			results.add(new ChunkedColumn<>(CHUNK_SIZE, true, null));
			scopes.add(new Dictionary<>());
		}

		return column;
	}

	/**
	 * Incorporates a result, merging it with the result already stored for the same scope and filter.
	 *
	 * @param resultToIncorporate the result to incorporate.
	 */
	public void incorporateResult(IAggregatesRetrievalResult resultToIncorporate) throws IllegalStateException {
		if (resultToIncorporate == null) {
			return;
		}

		// Map the scope and filter to a potentially new position
		int column = mapFilter(resultToIncorporate.getFilter());
		// The size is read before mapping so that a row below it can only be a scope that already
		// existed.
		int previousScopesSize = scopes.get(column).size();

		ILocation scopeToIncorporate = resultToIncorporate.getScope();
		int row = scopes.get(column).map(scopeToIncorporate);

		if (row < previousScopesSize) {
			// The scope existed previously! Merge the results
			IInternalAggregatesRetrievalResult oldResult = results.get(column).read(row);

			// The merged copy replaces the stored entry; the previously stored result is not
			// modified.
			IInternalAggregatesRetrievalResult combinedResult = oldResult.mergeByCopying(resultToIncorporate);

			results.get(column).write(row, combinedResult);
		} else {
			// The scope did not exist before so just store the new values
			this.storeResult(row, column, resultToIncorporate);
		}

		// Incorporate the measures
		this.measures.addAll(resultToIncorporate.getMeasures());
	}

	/**
	 * Incorporates all the results of the given scoped result.
	 *
	 * @param resultsToIncorporate the results to incorporate.
	 */
	public void incorporateResults(IScopedAggregatesRetrievalResult resultsToIncorporate) {
		if (resultsToIncorporate != null) {
			resultsToIncorporate.forEachResult(new IForEachResultProcedure() {
				@Override
				public void execute(IAggregatesRetrievalResult result) {
					incorporateResult(result);
				}
			});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IScopedCellSet toCellSet(IMeasuresProvider measuresProvider) {
		// Compute the chunk size for the aggregate store.
		// - Chunk size has to be a power 2
		int chunkSize = CHUNK_SIZE;
		int numFilters = filters.size();
		for (int column = 0; column < numFilters; column++) {
			IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);
			// Every mapped row is read, so each mapped scope must hold a result.
			int numScopes = scopes.get(column).size();
			for (int row = 0; row < numScopes; row++) {
				// Chunk size has to be > numRows in result (can be derived from rowId upper bound)
				chunkSize = Math.max(chunkSize, results.read(row).getRowIdUpperBound() << 1);
			}
		}

		// Measure names unknown to the provider or not aggregated are left out of the store.
		List<IAggregatedMeasure<?, ?>> measures = new ArrayList<>(this.measures.size());
		for (String measure : this.measures) {
			IMeasureMember measureMember = measuresProvider.getMeasure(measure);
			if (measureMember instanceof IAggregatedMeasure<?, ?>) {
				// Only populate aggregate store with aggregated measures.
				measures.add((IAggregatedMeasure<?, ?>) measureMember);
			}
		}
		IAggregateStore store = new AggregateStore(measures, chunkSize, true, Vectors.DEFAULT_BLOCK_SIZE);
		IScopedCellSet cellSet = new ScopedCellSet(store);

		// The measures provider might already contain more measures than the ones to retrieve.
		// We therefore need to restrict the regrouping to the actual measures to avoid violating
		// the strict mode.
		Collection<String> allMeasureNames = measuresProvider.getAllMeasureNames();
		// This array holds every measure name from the provider, and each result is restricted to
		// it before being copied.
		final String[] restrictedMeasureNames = allMeasureNames.toArray(new String[allMeasureNames.size()]);

		// Copy internal result into the cell set
		numFilters = filters.size();
		for (int column = 0; column < numFilters; column++) {
			IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);
			int numScopes = scopes.get(column).size();
			for (int i = 0; i < numScopes; i++) {
				results.read(i)
						.restrictToMeasures(restrictedMeasureNames) // restrict to allowed measures
						.copyInCellSet(cellSet); // copy in cellset
			}
		}

		return cellSet;
	}

	/**
	 * @return The internal aggregates retrieval result for the given scope and filter.
	 */
	@Override
	public IInternalAggregatesRetrievalResult getResult(ILocation scope, ICubeFilter filter) {
		if (filters.size() == 0) {
			return null;
		}
		// Returns null when no result was stored for the filter or the scope.
		int column = filters.getPosition(filter);
		if (column < 0) {
			return null;
		}

		// Cannot catch case 'rows < columns' (see getResults below)
		int scopeSize = scopes.size();
		if (column >= scopeSize) {
			throw new IllegalStateException("Filters without scopes: " + column + " >= " + scopeSize + " (" + scopes.size() + ")");
		}

		int locIdx = scopes.get(column).getPosition(scope);
		return locIdx >= 0 ? results.get(column).read(locIdx) : null;
	}

	/**
	 *{@inheritDoc}
	 */
	@Override
	public ScopedAggregatesRetrievalResult getResults(Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions) {
		return getResults(retrievalDescriptions, ((filter) -> {
			int filterIdx = filters.getPosition(filter);
			if (filterIdx >= 0) {
				return ((location) -> (measures) -> {
					int locIdx = scopes.get(filterIdx).getPosition(location);
					// The capacity check keeps the read within the column; an unknown filter or
					// location yields null, and the static getResults skips it.
					if (locIdx >= 0 && locIdx < results.get(filterIdx).getCapacity()) {
						return results
								.get(filterIdx)
								.read(locIdx)
								.restrictToMeasures(measures);
					} else {
						return null;
					}
				});
			} else {
				return null;
			}
		}));
	}
	
	/**
	 * Returns the subset of the result for the given scopes.
	 * 
	 * @param retrievalDescriptions The scopes for the wanted result.
	 * @param resultSupplier Supplies the result for a filter, a location and measures.
	 * 
	 * @return Scoped subset of the result 
	 */
	public static ScopedAggregatesRetrievalResult getResults(
			Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions, 
			Function<ICubeFilter, Function<ILocation, Function<Collection<? extends IMeasureMember>, IAggregatesRetrievalResult>>> resultSupplier) {
		
		if (retrievalDescriptions.isEmpty()) {
			return new ScopedAggregatesRetrievalResult();
		}
		
		// Aggregate descriptions into input for collection results:
		// - use the same loop order (column then row);
		// - do not reorganize the measures.
		IWritableDictionary<ICubeFilter> filters = new Dictionary<>(4L);
		// Descriptions are grouped by filter, then by location, with the same column-then-row
		// layout as the stored results.
		List<IWritableDictionary<ILocation>> locations = new ArrayList<>();
		List<IColumn<Set<IMeasureMember>>> measures = new ArrayList<>();
		for (IAggregatesRetrievalDescription desc : retrievalDescriptions) {
			int column = filters.map(desc.getFilter());
			if (column >= locations.size()) {
				locations.add(new Dictionary<>((long) CHUNK_SIZE));
				measures.add(new ChunkedColumn<>(CHUNK_SIZE, true, null));
			}
			int row = locations.get(column).map(desc.getLocation());
			if (row >= measures.get(column).getCapacity()) {
				measures.get(column).ensureCapacity(row + 1);
			}
			Set<IMeasureMember> locMeasures = measures.get(column).read(row);
			if (locMeasures == null) {
				locMeasures = new HashSet<>();
				measures.get(column).write(row, locMeasures);
			}
			// Descriptions sharing a filter and location merge their measures, so the supplier is
			// called once per pair.
			locMeasures.addAll(desc.getMeasures());
		}
		
		ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();
		
		// Collect results
		final int numFilters = filters.getSize();
		for (int column = 0; column < numFilters; column++) {
			ICubeFilter filter = filters.read(column);
			Function<ILocation, Function<Collection<? extends IMeasureMember>, IAggregatesRetrievalResult>> filterResultSupplier = resultSupplier.apply(filter);
			// A null supplier skips every location of that filter.
			if (filterResultSupplier != null) { // Do not fail on null filter result supplier.
					int numLocations = locations.get(column).size();
				for (int row = 0; row < numLocations; row++) {
					ILocation location = locations.get(column).read(row);
					Set<IMeasureMember> locMeasures = measures.get(column).read(row);
					IAggregatesRetrievalResult retrResult = filterResultSupplier.apply(location).apply(locMeasures);
					// A result is dropped when its cleansed scope is already stored under any
					// filter, so the first result collected for a scope wins and addResult never
					// meets it twice.
					if (retrResult != null && scopedResult.scopes.stream().noneMatch(dic -> dic.getPosition(retrResult.getScope().getCleansedLocation()) >= 0)) {
						// The supplied result is restricted again to the measures requested for
						// this location.
						scopedResult.addResult(retrResult.restrictToMeasures(locMeasures));
					}
				}
			}
		}
		
		return scopedResult;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void forEachResult(final IForEachResultProcedure procedure) {
		final int numFilters = filters.size();
		// Results are visited filter by filter in mapping order, then scope by scope in mapping
		// order.
		for (int column = 0; column < numFilters; column++) {
			IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);
			int numScopes = scopes.get(column).size();
			for (int row = 0; row < numScopes; row++) {
				procedure.execute(results.read(row));
			}
		}
	}

	@Override
	public void forEachInternalResult(IInternalScopedAggregatesRetrievalResult.IForEachInternalResultProcedure procedure) {
		final int numFilters = filters.size();
		for (int column = 0; column < numFilters; column++) {
			IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);
			int numScopes = scopes.get(column).size();
			for (int row = 0; row < numScopes; row++) {
				procedure.execute(results.read(row));
			}
		}
	}

	@Override
	public String toString() {
		// With no filter mapped, no result has ever been stored.
		if (this.filters.size() == 0) {
			return "EMPTY";
		}

		StringBuilder b = new StringBuilder();

		int nbrFilters = filters.size();
		for (int column = 0; column < nbrFilters; column++) {
			int size = this.scopes.get(column).size();
			IWritableDictionary<ILocation> scopes = this.scopes.get(column);
			IColumn<IInternalAggregatesRetrievalResult> results = this.results.get(column);
			b.append("For Filter:").append(this.filters.read(column)).append("\n");

			for (int row = 0; row < size; row++) {
				ILocation location = scopes.read(row);
				IAggregatesRetrievalResult retrievalResult = results.read(row);

				b.append("Scope=").append(location).append(" : {\n");
				b.append(retrievalResult);
				b.append('}');
				if (row < size - 1) {
					b.append('\n');
				}
			}
		}

		return b.toString();
	}

}
