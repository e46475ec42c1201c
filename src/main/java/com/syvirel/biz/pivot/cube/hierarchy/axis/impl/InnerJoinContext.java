/*
 * Joins pivot locations against an external retrieval result through a query compiled once in the
 * constructor and run for each location in forEach. The constructor sorts each field of the result
 * into one of three kinds: a fixed filter value, a filter slot filled on each call from the
 * retrieval location or the target builder, or a returned field written back into a range
 * coordinate of the target builder. forEach reuses the parameters array on every call and
 * overwrites its per-call slots in place. Matching rows go to the consumer's accept; when no row
 * matches and acceptAllLocations is set, noMatch is called instead.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IDictionary;
import com.selsaren.trove.impl.QIntArrayList;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Context used while executing an inner join
 * 
 *
 */
public class InnerJoinContext implements IJoinContext {
	/**
	 * Null when the external result is null or empty; forEach then runs no query.
	 */
	protected final IDatabaseRetrievalResult.ICompiledQuery query;
	/**
	 * Parameter slots whose value is read from the primitive retrieval location on each forEach
	 * call.
	 */
	protected final List<JoinMapping> primitiveScopeFieldIdxs;
	/**
	 * Parameter slots whose value is read from the target location builder on each forEach call;
	 * these hold ranged coordinates of underlying levels.
	 */
	protected final List<JoinMapping> targetLocationFieldIdxs;
	/**
	 * Range coordinate index in the target builder for each returned field, in the same order as
	 * returnedFields, so query field i is written to index i here.
	 */
	protected final int[] returnedFieldRangeIdxs;
	protected final FieldPath[] returnedFields;
	/**
	 * Dictionary positions, one per parameter field; fixed points hold their position and per-call
	 * slots hold -1 until forEach overwrites them. Example: fields A (point in the retrieval
	 * scope), B (range in the retrieval scope) and C (range on an underlying level) give [posA,
	 * -1, -1], with B mapped to slot 1 and C to slot 2.
	 */
	protected final int[] parameters;
	/**
	 * When true, a location with no matching row is still reported through noMatch.
	 */
	protected final boolean acceptAllLocations;

	public InnerJoinContext(
			IScopeLocation targetScope,
			IScopeLocation primitiveRetrievalScope,
			IDatabaseRetrievalResult externalResult,
			TIntSet underlyingLevelCoordinates,
			TObjectIntMap<FieldPath> fieldMappingIdxs,
			boolean acceptAllLocations) {
		final IHierarchicalMapping mapping = targetScope.getHierarchicalMapping();
		this.primitiveScopeFieldIdxs = new ArrayList<>();
		this.targetLocationFieldIdxs = new ArrayList<>();

		final QIntArrayList returnedFieldRangeIdxs = new QIntArrayList(-1);
		final List<FieldPath> parameterFieldsList = new ArrayList<>();
		final List<FieldPath> returnedFieldsList = new ArrayList<>();
		final TIntArrayList parametersList = new QIntArrayList(-1);

		this.acceptAllLocations = acceptAllLocations;

		// A null result leaves every list empty, so the context compiles no query.
		if (externalResult != null) {
			for (final String fieldExpression : externalResult.getFields()) {
				final FieldPath field = DeprecatedDatabaseApi.toPath(fieldExpression);
				// Maps the field to a coordinate of the hierarchical mapping and splits it into
				// hierarchy and level indexes; the scopes below are addressed with hierarchyIdx -
				// 1.
				final int coordinate = fieldMappingIdxs.get(field);
				final int hierarchyIdx = mapping.getHierarchyIndex(coordinate);
				final int levelIdx = mapping.getLevelIndex(coordinate);
				final int mappingIndex = mapping.getCoordinate(hierarchyIdx, levelIdx);
				final IDictionary<Object> dictionary = mapping.getDictionaries()[mapping.getCoordinate(
						hierarchyIdx,
						levelIdx)];

				// Parameters are passed as dictionary positions, so the level and the field must
				// share the very same dictionary instance, compared by reference.
				if (dictionary != externalResult.getFieldDictionary(fieldExpression)) {
					throw new IxdaRoRuntimeException(String.format(
							"The level '%s' should share its dictionary with the field '%s'",
							mapping.getLevelInfo(coordinate).getName(),
							field));
				}

				// Turns a coordinate value into its dictionary position and fails on a value the
				// dictionary does not hold, so no negative position reaches the query.
				final ToIntFunction<Object> dictionarizor = coordinateValue -> {
					final int position = dictionary.getPosition(coordinateValue);
					if (position < 0) {
						throw new RuntimeException("Unknown coordinate: " + coordinateValue);
					}
					return position;
				};

				// The retrieval scope is expressed down to this level, so the field becomes a
				// query parameter.
				if (primitiveRetrievalScope.getLevelDepth(hierarchyIdx - 1) > levelIdx) {
					// the retrieved coordinates should match
					parameterFieldsList.add(field);

					final Object value = primitiveRetrievalScope.getCoordinate(hierarchyIdx - 1, levelIdx);
					if (!LocationUtil.isRangeMember(value)) {
						// given point -> the query can directly be executed without
						// looking at the target locations
						parametersList.add(dictionarizor.applyAsInt(value));
					} else {
						// Placeholder that forEach fills from the retrieval location through
						// mappingIndex.
						parametersList.add(-1);
						// given range -> this is one of the fields that can be used
						// to assemble the location
						this.primitiveScopeFieldIdxs.add(new JoinMapping(
								parametersList.size()
										- 1,
								hierarchyIdx - 1,
								levelIdx,
								mappingIndex));
					}
				} else {
					// A negative index means the target scope holds a point, not a range, at this
					// coordinate.
					final int rangeIdx = targetScope.getRangeCoordIndex(coordinate);
					if (rangeIdx < 0) {
						// point -> use it as a filter if it is deeper than the location
						final int hierarchyDepth = targetScope.getLevelDepth(hierarchyIdx - 1);
						// When the target location does not reach this level, the field is
						// dropped: it is neither a parameter nor returned.
						if (hierarchyDepth > levelIdx) {
							parameterFieldsList.add(field);

							final Object value = targetScope.getCoordinate(hierarchyIdx - 1, levelIdx);
							parametersList.add(dictionarizor.applyAsInt(value));
						}
					} else {
						if (underlyingLevelCoordinates.contains(mappingIndex)) {
							// given range that refers to an underlying level -> it needs to be matched
							parameterFieldsList.add(field);
							parametersList.add(-1);
							this.targetLocationFieldIdxs.add(new JoinMapping(
									parametersList.size()
											- 1,
									hierarchyIdx - 1,
									levelIdx,
									mappingIndex));
						} else {
							// given range -> this is one of the fields that will be
							// returned by the query
							returnedFieldsList.add(field);
							// Keeps the target range index at the same position as its field in
							// returnedFieldsList.
							returnedFieldRangeIdxs.add(rangeIdx);
						}
					}
				}
			}
		}

		this.returnedFields = returnedFieldsList
				.toArray(new FieldPath[0]);
		// An empty result yields no query, so forEach goes straight to the no-match check.
		if (externalResult != null && !externalResult.isEmpty()) {
			final String[] parameterFieldsExpressions = parameterFieldsList.stream()
					.map(DeprecatedDatabaseApi::getExpression)
					.toArray(String[]::new);
			final String[] returnedFieldsExpressions = Arrays.stream(this.returnedFields)
					.map(DeprecatedDatabaseApi::getExpression)
					.toArray(String[]::new);
			// Parameter order matches parametersList, and returned field order matches
			// returnedFieldRangeIdxs.
			this.query = externalResult.compileQuery(parameterFieldsExpressions, returnedFieldsExpressions);
		} else {
			this.query = null;
		}
		this.parameters = parametersList.toArray();
		this.returnedFieldRangeIdxs = returnedFieldRangeIdxs.toArray();

		// A context that accepts all locations must return no fields.
		assert !acceptAllLocations || returnedFieldRangeIdxs.isEmpty() : targetScope;
	}

	@Override
	public void forEach(IPointLocationReader primitiveRetrievalLocation,
			IPointLocationBuilder targetLocationBuilder,
			IAnalysisAggregationProcedure.ResultConsumer consumer) {
		// Single-element array so that the row callback lambda can record a match.
		final boolean[] hasMatched = new boolean[1];
		if (this.query != null) {
			// Fills the per-call placeholders before the query runs; the fixed slots keep their
			// constructor values.
			for (final JoinMapping mapping : this.primitiveScopeFieldIdxs) {
				this.parameters[mapping.fieldIdx] = primitiveRetrievalLocation
						.getDictionarizedCoordinate(mapping.mappingIdx);
			}

			for (final JoinMapping mapping : this.targetLocationFieldIdxs) {
				this.parameters[mapping.fieldIdx] = targetLocationBuilder
						.readDictionarizedCoordinate(mapping.mappingIdx);
			}

			// Each row writes its returned values into the same builder before the consumer sees
			// it, so during accept the builder holds only the current row's values.
			this.query.forEach(this.parameters, (result, rowId, fields) -> {
				hasMatched[0] = true;
				for (int i = 0; i < this.returnedFieldRangeIdxs.length; i++) {
					targetLocationBuilder.setDictionarizedCoordinate(this.returnedFieldRangeIdxs[i], fields[i]);
				}
				consumer.accept(targetLocationBuilder, rowId);
				return true;
			});
		}

		// Also reached when query is null, so with acceptAllLocations set an empty result reports
		// every location as unmatched.
		if (!hasMatched[0] && this.acceptAllLocations) {
			consumer.noMatch(targetLocationBuilder);
		}
	}

	/**
	 * One per-call parameter: fieldIdx is its slot in parameters, mappingIdx is the coordinate
	 * read to fill it, and hierarchyIdx (already shifted by one) together with levelIdx locates it
	 * in the scope.
	 */
	protected static class JoinMapping {

		public JoinMapping(int fieldIdx, int hierarchyIdx, int levelIdx, int mappingIdx) {
			this.fieldIdx = fieldIdx;
			this.hierarchyIdx = hierarchyIdx;
			this.levelIdx = levelIdx;
			this.mappingIdx = mappingIdx;
		}

		public final int fieldIdx;
		public final int hierarchyIdx;
		public final int levelIdx;
		public final int mappingIdx;
	}
}
