package com.syvirel.biz.pivot.contribution.impl;

import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.agg.ITimestamp;
import com.selsaren.chunk.IArray;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.array.impl.ChunkArray;
import com.selsaren.chunk.impl.ChunkDictionary;
import com.selsaren.chunk.impl.ChunkSingleTimestamp;
import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IPointList;
import com.selsaren.store.impl.ChunkSetRecordBlock;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.contribution.IFactContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAdvancedAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IBasicAggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A helper class that wraps around contributions and their {@link ITimestamp timestamp}.
 */
public class GlobalContributionHolder implements IGlobalContributionHolder {

	/**
	 * The mapping that was used to get the contributions list.
	 */
	protected final IHierarchicalMapping mapping;

	/**
	 * The initial contribution.
	 */
	protected final IRecordBlock<? extends IRecordReader> contributions;

	/**
	 * The Id of the partition being contributed.
	 */
	protected final int partitionId;

	/**
	 * The timestamp associated to the contribution.
	 */
	protected final ITimestamp timestamp;

	/**
	 * The aggregated measures whose fields are extracted from this contribution.
	 */
	protected final IAggregatedMeasure<?, ?>[] aggregatedMeasures;

	/**
	 * The list that contains, for each wrapper, a list of field indexes representing a tuple of fields that are dropped when one of their values is null.
	 */
	protected final List<int[]> dropConditionsFields;

	/** Registry of dictionaries for field contributions */
	private final Map<String, IDictionary<Object>> measureDictionaries;

	/**
	 * Constructor.
	 *
	 * @param mapping                 Hierarchical mapping
	 * @param measureDictionaries     The registry of dictionaries for all Chunk-Based Contributions.
	 * @param contributions           The contributed data
	 * @param dropConditionsFields    The field positions that must be not null in order to perform the contribution
	 * @param partitionId             Id of the partition
	 * @param timestamp               Timestamp associated to data version
	 */
	public GlobalContributionHolder(IHierarchicalMapping mapping,
									Map<String, IDictionary<Object>> measureDictionaries,
									IRecordBlock<? extends IRecordReader> contributions,
									List<int[]> dropConditionsFields,
									int partitionId,
									ITimestamp timestamp) {
		this.mapping = mapping;
		this.measureDictionaries = measureDictionaries;
		this.contributions = contributions;
		this.partitionId = partitionId;
		this.timestamp = timestamp;
		this.dropConditionsFields = dropConditionsFields;

		// Multiple aggregated measures can reference the same underlying field.
		// Only add fields which are not already present.
		final Set<String> filteredMeasures = new HashSet<>();

		// Add columns which behaviour is used under the hood (e.g. contributors and update columns)
		filteredMeasures.add("contributors");
		// "update" is reserved because the timestamp column of that name is appended at the end of
		// extractMeasureStore. Measures whose field is "contributors" or "update" are never kept
		// here.
		filteredMeasures.add("update");

		final List<IAggregatedMeasure<?, ?>> measureList = new ArrayList<>();

		for (final IAggregatedMeasure<?, ?> member : mapping.getAggregatedMeasureMembers()) {
			// Add measure field if not already present
			if (member instanceof IBasicAggregatedMeasure) {
				// Join measures are skipped before the field is claimed, so they never keep a
				// later basic measure on the same field out, and they are never kept themselves.
				if (!(member instanceof IJoinMeasure)
						&& filteredMeasures.add(((IBasicAggregatedMeasure) member).getFieldName())) {
					measureList.add(member);
				}
			} else if (member instanceof IAdvancedAggregatedMeasure) {
				// addAll is true as soon as one field is new, so an advanced measure is kept even
				// if some of its fields were already claimed. extractMeasureStore removes those
				// repeated columns again.
				if (filteredMeasures.addAll(member.getFieldNames())) {
					measureList.add(member);
				}
			}
		}
		// Measures keep the iteration order of the mapping members, which fixes the column order
		// of the measure store.
		this.aggregatedMeasures = measureList.toArray(new IAggregatedMeasure[0]);
	}

	@Override
	public int getPartitionId() {
		return partitionId;
	}

	@Override
	public IRecordBlock<? extends IRecordReader> getContributions() {
		return contributions;
	}

	@Override
	public ITimestamp getTimestamp() {
		return timestamp;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return mapping;
	}

	@Override
	public int size() {
		return contributions.size();
	}

	@Override
	public IFactContributionHolder convertContributions() {

		final IPointList points = this.convertToPoints(this.contributions);
		final IColumnarTable measureStore = this.createMeasureStore(this.contributions, this.timestamp);

		return new FactContributionHolder(
				this.partitionId,
				points,
				measureStore,
				this.mapping);
	}

	/**
	 * Converts contributions to coordinates by extracting the fields mapped to coordinates.
	 * Creates a point list wrapping the source contribution column values.
	 *
	 * @param contributions The input contributions.
	 * @return The contributed points.
	 */
	protected IPointList convertToPoints(IRecordBlock<? extends IRecordReader> contributions) {
		// deducing the hierarchical coordinates from the records
		final int numCoordinates = this.mapping.getStandardCoordinateCount();
		final List<IFieldFromSelection> fieldsFromSelection = this.mapping.getFactSelectionFields();
		final IArray[] columns = new IArray[numCoordinates];
		// The first numCoordinates entries of the fact selection fields are taken as the
		// coordinates, in order. The list must hold at least that many entries.
		for (int c = 0; c < numCoordinates; c++) {
			final IFieldFromSelection fieldFromSelection = fieldsFromSelection.get(c);
			final int columnIdx = fieldFromSelection.getPosition();
			columns[c] = contributions.getColumn(columnIdx);
		}

		// The record block's columns are wrapped directly, so the point list reads whatever the
		// block holds.
		return new ColumnWrappingPointList(columns, contributions.size());
	}

	/** Creates the measure storage, depending on the kind of record block that is wrapped. */
	protected IColumnarTable createMeasureStore(
			IRecordBlock<?> contributions,
			ITimestamp timestamp) {
		// Chunk-set blocks expose whole column chunks, which are reused as they are. Any other
		// block goes through a record-based store.
		if (contributions instanceof ChunkSetRecordBlock) {
			return this.extractMeasureStore((ChunkSetRecordBlock) contributions, timestamp);
		} else {
			return new RecordBlockMeasureStore(contributions, timestamp, this.aggregatedMeasures, this.measureDictionaries);
		}
	}

	/**
	 * Get fact column storage to use for later computation.
	 * <p>
	 * Properly map the fields to measures depending on measure configurations.
	 *
	 * @param contributions the chunk-based contributions.
	 * @param timestamp the timestamp of the contribution.
	 * @return the fact column storage with properly named fields.
	 */
	protected IColumnarTable extractMeasureStore(
			final ChunkSetRecordBlock contributions,
			final ITimestamp timestamp
	) {

		//number of column to map
		int nbColumns = 0;
		for (IAggregatedMeasure<?, ?> aggregatedMeasure : this.aggregatedMeasures) {
			nbColumns += aggregatedMeasure.getFieldNames().size();
		}

		//initialization of the chunks and metadata
		final IChunk<?>[] fieldColumns = new IChunk[nbColumns + 1];
		final String[] fieldNames = new String[nbColumns + 1];

		int pos = 0;

		//map each measureStore column from the field array
		for (final IAggregatedMeasure<?, ?> measure : aggregatedMeasures) {
			final int internalMeasureSize = measure.getFieldNames().size();
			for (int j = 0; j < internalMeasureSize; j++) {
				final String columnName = measure.getFieldNames().get(j);
				fieldColumns[pos] = mapInitialContributionsAtPosition(columnName, contributions);
				fieldNames[pos] = columnName;

				pos++;
			}
		}

		//add the constant chunk corresponding to the update column
		fieldColumns[nbColumns] = new ChunkSingleTimestamp(timestamp);
		fieldNames[nbColumns] = "update";

		// Multiple aggregated measures can reference the same underlying field.
		// Only add fields which are not already present.
		final Map<String, IChunk<?>> mappingWithoutDuplicatedColumns = new LinkedHashMap<>();
		// putIfAbsent keeps the first chunk for each name, and LinkedHashMap keeps first-seen
		// order. For example, measures with fields (x, y) and (y, z) fill 5 slots but yield x, y,
		// z, update.
		for (int j = 0; j < fieldColumns.length; j++) {
			mappingWithoutDuplicatedColumns.putIfAbsent(fieldNames[j], fieldColumns[j]);
		}

		return new ChunkArray(
				mappingWithoutDuplicatedColumns.values().toArray(new IChunk[0]),
				mappingWithoutDuplicatedColumns.keySet().toArray(new String[0]));
	}

	/**
	 * A column with a registered dictionary stores integer keys. It is wrapped so that it reads
	 * back the decoded objects, and the cast requires that column to be an integer chunk.
	 */
	private IChunk<?> mapInitialContributionsAtPosition(String columnName, final ChunkSetRecordBlock contributionsToMap) {
		int columnIndex = contributionsToMap.getColumnIndex(columnName);

		final IDictionary<Object> columnDictionary = this.measureDictionaries.get(columnName);

		if (columnDictionary != null) {
			return new ChunkDictionary<>(columnDictionary, (IChunkInteger) contributionsToMap.getColumn(columnIndex));
		}
		return contributionsToMap.getColumn(columnIndex);
	}

	@Override
	public List<int[]> getDropConditionsFields() {
		return this.dropConditionsFields;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{partitionId: " + this.partitionId + ", contribution size: " + this.contributions.size() + "}";
	}

	@Override
	public Map<String, IDictionary<Object>> getMeasureDictionaries() {
		return measureDictionaries;
	}


}
