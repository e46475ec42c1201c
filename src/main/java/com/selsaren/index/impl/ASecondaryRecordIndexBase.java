package com.selsaren.index.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IIndex;
import com.selsaren.index.IRecordIndexBase;
import com.selsaren.memory.ICompressible;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.function.Supplier;

/**
 * Contains the dictionary and mapping of a record index.
 * Specialized for secondary indexes where points can be associated with multiple records.
 * The dictionary is used to map the field values returned by a reader to integers, which is used by the mapping.
 * The mapping is used to find the possible records associated to a point.
 *
 * @param <PointT> The type of point objects used by the dictionary and {@link IRecordIndexBase#getRows(int[])}
 */
public abstract class ASecondaryRecordIndexBase<PointT> implements IRecordIndexBase, ICompressible {
	protected static final int MAXIMAL_BATCH_SIZE = 65536;

	protected final long indexId;
	protected final int[] fieldPositions;
	protected final List<String> fieldNames;
	protected final IWritableDictionary<PointT> dictionary;
	protected final MultiVersionLazyDeleteLinkedIndex mapping;

	protected ASecondaryRecordIndexBase(long indexId, int[] fieldPositions, List<String> fieldNames, IWritableDictionary<PointT> dictionary, MultiVersionLazyDeleteLinkedIndex mapping) {
		this.indexId = indexId;
		this.fieldNames = fieldNames;
		this.fieldPositions = fieldPositions;
		this.dictionary = dictionary;
		this.mapping = mapping;
	}

	/**
	 * Only the mapping is dropped; the dictionary is left as is.
	 */
	public void drop() {
		this.mapping.drop();
	}

	/**
	 * Combines the mapping and dictionary destroyers into one Runnable for the caller.
	 */
	public Runnable destroy() {
		return ActiveCollector.merge(
				this.mapping.destroy(),
				RecordIndexUtil.destroyer(this.dictionary)
		);
	}

	protected abstract IBitmap getRows(final IIndex index, final int[] fieldValues);
	protected abstract void fetchRows(final IIndex index, final int[] fieldValues, final Supplier<IClearableBitmap> resultBitmap);
	protected abstract void fetchRows(final IIndex linkedIndex, final List<int[]> points, final Supplier<IClearableBitmap> result);

	protected abstract int mapValue(final IRecordReader record);
	protected abstract int getKey(final IRecordReader reader);

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		// Dictionary tasks are merged into the mapping's task object, which is then returned.
		ATasksPerNumaNode mappingTasks = this.mapping.compress(destroyOnly);
		mappingTasks.merge(this.dictionary.compress(destroyOnly));
		return mappingTasks;
	}

	/**
	 * A null version reports the full mapping; otherwise only that version's mapping is reported.
	 */
	protected IMemoryStatistic getMemoryStatistic(SecondaryRecordIndexVersion<?> version) {
		return RecordIndexUtil.createMemoryStatistic(
				this.indexId,
				this.getClass(),
				this.fieldNames,
				this.dictionary,
				version == null ? this.mapping : version.mappingVersion
		);
	}

	/**
	 * Getters return the fields themselves; the array and list are not copied.
	 */
	public long getIndexId() { return indexId; }
	public int[] getFieldPositions() { return fieldPositions; }
	public List<String> getFieldNames() { return fieldNames; }
	public IWritableDictionary<PointT> getDictionary() { return dictionary; }
	public MultiVersionLazyDeleteLinkedIndex getMapping() { return mapping; }
}
