/*
 * Builds an empty AggregateQueryResult sized for a resolved result model, ready to be filled with
 * points and aggregates. The aggregated elements become the measures of an AggregateStore, and the
 * selection fields are read three times in the same list order. Their count sets the length of
 * each point in the point dictionary, their aliases and dictionaries form a map, and their aliases
 * and types form the coordinates format. Because of this shared order, position i in a point, in
 * the coordinates format and in the store all refer to the same selection field. IntArrayReader
 * exposes one stored int point as a never-null array reader.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.commons.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.commons.internal.query.resolution.IResultModel;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.database.internal.query.ICoordinatesFormat;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 *
 * Util class to convert a {@link IResultModel} to a {@link IPointAggregateStore}.
 *
 */
public class ResultToPointAggregateStoreConversionUtil {
	
	private ResultToPointAggregateStoreConversionUtil() {
		// Util class
	}
	
	/**
	 * Returns a new {@link AggregateQueryResult}.
	 */
	public static AggregateQueryResult createNewAggregateQueryResult(
			final IResultModel<? extends IResolvedSelectionField, ?extends IResolvedAggregatedElement> resultModel,
			final int resultChunkSize,
			final Supplier<? extends IRetrievalResultTracker> trackerSupplier) {
		
		// Only the underlying aggregated elements are kept, in model order, so the store's measure
		// order follows getAggregatedElements.
		final List<? extends IAggregatedElement> aggregatedElements = 
				resultModel.getAggregatedElements()
						.stream()
						.map(IResolvedAggregatedElement::getAggregatedElement)
						.collect(Collectors.toUnmodifiableList());
		// resultChunkSize is passed through as the store's chunk size, with the default vector
		// block size.
		final IAggregateStore aggregateStore = new AggregateStore(
				aggregatedElements, 
				resultChunkSize, 
				true,
				Vectors.DEFAULT_BLOCK_SIZE);
		
		final List<? extends IResolvedSelectionField> selectionFields = resultModel.getSelectionFields();
		final int selectionSize = selectionFields.size();
		// Each point is a fixed-length int array with one slot per selection field, so 3 selection
		// fields give 3-int points.
		final IFixedLengthIntegerArrayDictionary pointList = new IntegerArrayDictionaryWithHash(selectionSize);
		final Map<String, IDictionary<Object>> dictionaries = selectionFieldsToDictionaries(selectionFields);
		final ICoordinatesFormat coordinatesFormat = selectionFieldsToCoordinatesFormat(selectionFields);
		
		// The tracker supplier is called once, so each new result gets its own tracker instance.
		return new AggregateQueryResult(
				new PointAggregateStore(pointList, aggregateStore, trackerSupplier.get()), 
				dictionaries, 
				coordinatesFormat);
	}
	
	/**
	 * Returns the dictionaries from selection fields.
	 */
	private static Map<String, IDictionary<Object>> selectionFieldsToDictionaries(
			final List<? extends IResolvedSelectionField> selectionFields) {
		// Collectors.toUnmodifiableMap throws on two fields with the same alias and on a null
		// dictionary, so aliases must be unique and every selection field must return a dictionary
		// here.
		return selectionFields
				.stream()
				.collect(
						Collectors.toUnmodifiableMap(
								IResolvedSelectionField::getFieldAlias,
								IResolvedSelectionField::getDictionary));
	}
	
	/**
	 * Returns the point coordinates format from selection fields.
	 */
	private static ICoordinatesFormat selectionFieldsToCoordinatesFormat(
			final List<? extends IResolvedSelectionField> selectionFields) {
		// Names and types come from two separate passes over the same list, so entry i of each
		// list describes the same field.
		return
				new CoordinatesFormat(
						selectionFields
								.stream()
								.map(IResolvedSelectionField::getFieldAlias)
								.collect(Collectors.toUnmodifiableList()),
						selectionFields
								.stream()
								.map(IResolvedSelectionField::getType)
								.collect(Collectors.toUnmodifiableList()));
	}
	
	
	/**
	 * Reader for the point index internal storage format which is an integer array.
	 */
	@SuppressFBWarnings(
			value = "EI_EXPOSE_REP2",
			justification = "Array is exposed on purpose."
	)
	public static class IntArrayReader implements IArrayReader {
		
		/** The point values. */
		private final int[] values;
		
		@Override
		public boolean isNull(final int position) {
			// Point slots always hold a dictionary position, so no slot is reported as null.
			return false;
		}

		@Override
		public int readInt(final int position) {
			return values[position];
		}

		@Override
		public Object read(final int position) {
			// The int is boxed, so read returns an Integer position and never a decoded value.
			return readInt(position);
		}

		/**
		 * Constructor for a {@link IntArrayReader}.
		 * @param values the point values
		 */
		public IntArrayReader(final int[] values) {
			// The caller's array is kept as given, so later writes to it change what this reader
			// returns.
			this.values = values;
		}
		
	}
}
