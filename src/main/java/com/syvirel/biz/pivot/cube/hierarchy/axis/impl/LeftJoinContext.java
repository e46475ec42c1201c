/*
 * Runs a left join. Rows found through an inner join context go to the consumer unchanged, and a
 * location with no row is reported through noMatch with default values in the returned range
 * coordinates. An optional existence result acts as an exclusion list: when it has a row for the
 * location, nothing is reported. Both inner contexts are built with acceptAllLocations false, so
 * only this class decides when noMatch is called.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.Map;

/**
 * Context used while executing an inner/left join
 * 
 *
 */
public class LeftJoinContext implements IJoinContext {

	protected final InnerJoinContext joinContext;
	protected final boolean emptyJoinContext;
	protected final InnerJoinContext existenceContext;
	/**
	 * Default for each returned field, aligned by index with the join context's returnedFields and
	 * returnedFieldRangeIdxs; a field absent from defaultValueMapping gets null.
	 */
	protected final Object[] returnedFieldDefaultValues;

	public LeftJoinContext(IScopeLocation targetScope,
			IScopeLocation primitiveRetrievalScope,
			IDatabaseRetrievalResult externalResult,
			IDatabaseRetrievalResult existenceResult,
			TIntSet underlyingLevelCoordinates,
			TObjectIntMap<FieldPath> fieldMappingIdxs,
			Map<FieldPath, Object> defaultValueMapping) {
		final InnerJoinContext ctx = new InnerJoinContext(
				targetScope,
				primitiveRetrievalScope,
				externalResult,
				underlyingLevelCoordinates,
				fieldMappingIdxs,
				false);
		this.joinContext = ctx;
		// externalResult is dereferenced here, so unlike in InnerJoinContext it must not be null.
		this.emptyJoinContext = externalResult.isEmpty();
		if (null != this.joinContext.returnedFields) {
			this.returnedFieldDefaultValues = Arrays.stream(this.joinContext.returnedFields)
					.map(defaultValueMapping::get)
					.toArray();
		} else {
			this.returnedFieldDefaultValues = null;
		}
		// Built only for a non-empty existence result, so its query is never null in forEach.
		this.existenceContext = null != existenceResult && !existenceResult.isEmpty() ? new InnerJoinContext(
				targetScope,
				primitiveRetrievalScope,
				existenceResult,
				underlyingLevelCoordinates,
				fieldMappingIdxs,
				false) : null;

	}

	@Override
	public void forEach(IPointLocationReader primitiveRetrievalLocation,
			IPointLocationBuilder targetLocationBuilder,
			IAnalysisAggregationProcedure.ResultConsumer consumer) {
		// The wrapper records whether the inner context reported anything, so a matched location
		// ends here.
		if (!this.emptyJoinContext) {
			final LeftJoinConsumer c = new LeftJoinConsumer(consumer);
			this.joinContext.forEach(primitiveRetrievalLocation, targetLocationBuilder, c);
			if (c.hasMatched) {
				return;
			}
		}
		if (null != this.existenceContext) {
			// Only the slots taken from the retrieval location are refreshed before the existence
			// query runs.
			for (final InnerJoinContext.JoinMapping mapping : this.existenceContext.primitiveScopeFieldIdxs) {
				this.existenceContext.parameters[mapping.fieldIdx] = primitiveRetrievalLocation
						.getDictionarizedCoordinate(mapping.mappingIdx);
			}
			final boolean[] hasMatched = new boolean[1];
			// Only whether a row exists matters; the row data is ignored.
			this.existenceContext.query.forEach(this.existenceContext.parameters, (result, rowId, fields) -> {
				hasMatched[0] = true;
				return false;
			});
			if (hasMatched[0]) {
				// matched in the "exclusions" -> don't add the given point
				return;
			}
		}

		if (null != this.returnedFieldDefaultValues) {
			final int[] returnedFieldRangeIdxs = this.joinContext.returnedFieldRangeIdxs;
			for (int i = 0; i < returnedFieldRangeIdxs.length; i++) {
				// Default values are raw coordinates, so setCoordinate is used here rather than
				// the dictionarized setter used for matched rows.
				targetLocationBuilder.setCoordinate(returnedFieldRangeIdxs[i], this.returnedFieldDefaultValues[i]);
			}
		}
		consumer.noMatch(targetLocationBuilder);
	}

	/**
	 * Wraps the caller's consumer to note whether the inner join reported the location.
	 */
	protected static class LeftJoinConsumer implements IAnalysisAggregationProcedure.ResultConsumer {
		protected final IAnalysisAggregationProcedure.ResultConsumer underlying;
		protected boolean hasMatched = false;

		public LeftJoinConsumer(final IAnalysisAggregationProcedure.ResultConsumer underlying) {
			this.underlying = underlying;
		}

		@Override
		public void accept(IPointLocationBuilder builder, int matchingLine) {
			hasMatched = true;
			underlying.accept(builder, matchingLine);
		}

		@Override
		public void noMatch(IPointLocationBuilder builder) {
			// The inner context is built with acceptAllLocations false, so it does not call
			// noMatch; if it did, the location would count as handled and the outer default row
			// would be skipped.
			hasMatched = true; // do not add it!
			underlying.noMatch(builder);
		}
	}
}
