package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.ISubPointIntegerArrayIndex;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implementation of a compiled iteration query.
 *
 *
 */
public class CompiledDatastoreRetrievalResultQuery implements IDatabaseRetrievalResult.ICompiledQuery {

	/** Base result on which we perform the query */
	protected final IDatabaseRetrievalResult result;

	/** The dictionarized point store used in the result */
	protected final IFixedLengthIntegerArrayDictionary pointsResult;

	/** The fields used as filter/parameters in the query */
	protected final int[] parameterIndices;

	/** The dictionaries for the fields used as filter/parameters in the query */
	protected final IDictionary<Object>[] parameterDictionaries;

	/** The fields returned by the query */
	protected final int[] returnedFieldIdxs;

	/** The dictionaries for the fields returned by the query */
	protected final IDictionary<Object>[] returnedFieldDictionaries;

	/** Cache for the dictionarized parameter values of the query to avoid having to instantiate an array on each use */
	protected final int[] parameterValues;

	/** Cache for the dictionarized result values of the query to avoid having to instantiate an array on each use */
	protected final int[] returnedFieldValuesDic;

	/** Index aimed to speed up matching points */
	protected final ISubPointIntegerArrayIndex index;

	/**
	 * Constructor
	 * @param result
	 * @param internalResult
	 * @param parameterIndices
	 * @param parameterDictionaries
	 * @param returnedFieldIdxs
	 * @param returnedFieldDictionaries
	 */
	public CompiledDatastoreRetrievalResultQuery(
			final IDatabaseRetrievalResult result,
			final IPointAggregateStore internalResult,
			final int[] parameterIndices,
			final IDictionary<Object>[] parameterDictionaries,
			final int[] returnedFieldIdxs,
			final IDictionary<Object>[] returnedFieldDictionaries,
			final Map<List<Integer>, ISubPointIntegerArrayIndex> indexCache) {
		this.result = result;
		this.pointsResult = internalResult.getPoints();

		this.parameterIndices = parameterIndices;
		this.parameterDictionaries = parameterDictionaries;
		// Both value arrays are reused on every call, so one compiled query must not run forEach
		// from several threads at once.
		this.parameterValues = new int[this.parameterIndices.length];

		this.returnedFieldIdxs = returnedFieldIdxs;
		this.returnedFieldDictionaries = returnedFieldDictionaries;
		this.returnedFieldValuesDic = new int[this.returnedFieldIdxs.length];

		final List<Integer> paramList = Arrays
				.stream(parameterIndices)
				.boxed()
				.collect(Collectors.toList());
		// The index is looked up by the list of parameter field positions. It must already be in
		// the cache at this point, otherwise index is null and forEach fails.
		this.index = indexCache.get(paramList);
	}
	
	@Override
	public IDatabaseRetrievalResult getFullResult() {
		return result;
	}

	@Override
	public void forEach(final Object[] parameters, final IDatabaseRetrievalResult.ICompiledQueryProcedure procedure) {
		// Transform the values of the parameters into integers
		for (int i = 0; i < parameters.length; i++) {
			this.parameterValues[i] = this.parameterDictionaries[i].getPosition(parameters[i]);
			// A negative position means the value is absent from its dictionary. No point can
			// match, so the procedure is never called.
			if (this.parameterValues[i] < 0) {
				// One of the parameters is not present in the dictionary -> there cannot be any match
				return;
			}
		}

		forEach(this.parameterValues, procedure);
	}

	@Override
	public void forEach(final int[] parameters, final IDatabaseRetrievalResult.ICompiledQueryProcedure procedure) {
		this.index.forEachMatchingPoints(parameters, row -> {
			// returnedFieldValuesDic is overwritten for each matching row. A procedure that keeps
			// the array past its call sees later rows' values.
			this.pointsResult.transferCoordinates(row, this.returnedFieldIdxs, this.returnedFieldValuesDic);
			return procedure.accept(this.result, row, this.returnedFieldValuesDic);
		});
	}

}
