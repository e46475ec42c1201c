/*
 * Holds one unique record index: its id, indexed field positions and names, a dictionary of points
 * and a multi-version integer array as mapping. Subclasses implement the row lookups, which read
 * from an IIntegerArray passed in by the caller rather than from the mapping field, so one base
 * can be queried against different versions of its data. Cleanup work (drop, destroy, compress) is
 * forwarded to the mapping and, except for drop, also to the dictionary, with the results merged.
 * The nested view exposes only key lookups against a fixed master-branch array.
 */
package com.selsaren.index.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IRecordIndexBase;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.memory.ICompressible;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.function.Supplier;

/**
 * Contains the dictionary and mapping of a record index.
 * The dictionary is used to map the field values returned by a reader to integers, which is used by the mapping.
 * The mapping is used to find the possible records associated to a point.
 *
 * @param <PointT> The type of point objects used by the dictionary, {@link IUniqueRecordIndexTransaction#getRow(int[])}
 *                 and {@link IUniqueRecordIndexTransaction#getRow(IRecordReader)}.
 */
public abstract class AUniqueRecordIndexBase<PointT> implements IRecordIndexBase, ICompressible {

	protected final long indexId;
	protected final int[] fieldPositions;
	protected final List<String> fieldNames;
	protected final IWritableDictionary<PointT> dictionary;
	protected final MultiVersionIntegerArray mapping;

	protected AUniqueRecordIndexBase(long indexId, int[] fieldPositions, List<String> fieldNames, IWritableDictionary<PointT> dictionary, MultiVersionIntegerArray mapping) {
		this.indexId = indexId;
		this.fieldNames = fieldNames;
		this.fieldPositions = fieldPositions;
		this.dictionary = dictionary;
		this.mapping = mapping;
	}

	public void drop() {
		this.mapping.drop();
	}

	/**
	 * Nothing is freed here: the mapping's and the dictionary's destroyers are merged into one
	 * Runnable that the caller must run.
	 */
	public Runnable destroy() {
		return ActiveCollector.merge(
				this.mapping.destroy(),
				RecordIndexUtil.destroyer(this.dictionary)
		);
	}

	/**
	 * Each lookup takes the array to search as a parameter, so a transaction can pass its own
	 * mapping transaction and a view can pass the master-branch data.
	 */
	protected abstract int getRow(final IRecordReader reader, final IIntegerArray indexData);
	protected abstract int getRow(final int[] point, final IIntegerArray indexData);
	protected abstract int getRow(int key, IIntegerArray indexData);
	protected abstract void fetchRow(int[] point, Supplier<IBitmap> result, IIntegerArray masterBranchVersion);

	protected abstract int mapValue(final int[] point);

	protected abstract int getKey(final int[] point);

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		// The dictionary's tasks are merged into the mapping's task object, and that single object
		// is returned, so the caller schedules both in one pass.
		ATasksPerNumaNode mappingTasks = this.mapping.compress(destroyOnly);
		mappingTasks.merge(this.dictionary.compress(destroyOnly));
		return mappingTasks;
	}

	/**
	 * With a null version the statistic covers the whole multi-version mapping; otherwise only
	 * that version's mapping is measured.
	 */
	protected IMemoryStatistic getMemoryStatistic(UniqueRecordIndexVersion<?> version) {
		return RecordIndexUtil.createMemoryStatistic(
				this.indexId,
				this.getClass(),
				this.fieldNames,
				this.dictionary,
				version == null ? this.mapping : version.getMapping()
		);
	}

	public long getIndexId() { return indexId; }
	public int[] getFieldPositions() { return fieldPositions; }
	public List<String> getFieldNames() { return fieldNames; }
	public IWritableDictionary<PointT> getDictionary() { return dictionary; }
	public MultiVersionIntegerArray getMapping() { return mapping; }

	/**
	 * Only getFieldPositions and getRow(int key) are answered; the point, reader and fetch lookups
	 * throw UnsupportedOperationException.
	 */
	public static class UniqueRecordIndexStructuralTransactionView implements IUniqueRecordIndex {
		private final AUniqueRecordIndexBase<?> currentUniqueIndexBase;
		private final IIntegerArray indexDataForMasterBranch;

		@Override
		public int[] getFieldPositions() {
			return currentUniqueIndexBase.getFieldPositions();
		}

		@Override
		public int getRow(int key) {
			// The key lookup always reads the master-branch array fixed at construction, never a
			// transaction's data.
			return currentUniqueIndexBase.getRow(key, indexDataForMasterBranch);
		}

		@Override
		public int getRow(int[] point) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRow(IRecordReader record) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void fetchRow(final int[] point, Supplier<IBitmap> result) {
			throw new UnsupportedOperationException();
		}

		public UniqueRecordIndexStructuralTransactionView(AUniqueRecordIndexBase<?> currentUniqueIndexBase, IIntegerArray indexDataForMasterBranch) {
			this.currentUniqueIndexBase = currentUniqueIndexBase;
			this.indexDataForMasterBranch = indexDataForMasterBranch;
		}
	}
}
