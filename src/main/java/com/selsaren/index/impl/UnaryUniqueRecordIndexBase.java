/*
 * Finds the row for a single key field by two lookups: the dictionary turns the field value into a
 * key position, and the mapping array turns that position into a row. Lookups from a record, a
 * one-element point or a raw key all end in that same mapping step. A position of -1 means the
 * value is absent and gives Integer.MAX_VALUE as the "no row" result. The two spawn methods build
 * a new base with the same id and field layout, one with a new mapping tree and one with a new
 * dictionary.
 */
package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IIntegerArray;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * {@link AUniqueRecordIndexBase} implementation dedicated to unary indexes.
 */
public class UnaryUniqueRecordIndexBase
		extends AUniqueRecordIndexBase<Integer>
		implements IMultiVersionTreeRewriting<UnaryUniqueRecordIndexBase> {

	public UnaryUniqueRecordIndexBase(long indexId, int[] fieldPosition,
			List<String> fieldName,
			IWritableDictionary<Integer> dictionary,
			MultiVersionIntegerArray mapping) {
		super(indexId, fieldPosition, fieldName, dictionary, mapping);
	}

	@Override
	protected int getRow(IRecordReader record, IIntegerArray indexData) {
		// Only the first configured field position is read, since a unary index has one key field.
		return this.getRowFromKeyField(record.readInt(this.fieldPositions[0]), indexData);
	}

	@Override
	protected int getRow(int[] point, IIntegerArray indexData) {
		// Only point[0] is used, so with assertions disabled any extra coordinates are silently
		// ignored.
		assert point.length == 1;
		return this.getRowFromKeyField(point[0], indexData);
	}

	@Override
	protected int getRow(int key, IIntegerArray indexData) {
		// For example, key -1 returns Integer.MAX_VALUE, while key 3 returns whatever row the
		// mapping holds at position 3.
		return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
	}

	protected int getRowFromKeyField(int keyFieldValue, IIntegerArray indexData) {
		// The field value must first become a dictionary position, because the mapping array is
		// indexed by position and not by raw value.
		final int key = this.getKey(keyFieldValue);
		return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
	}

	@Override
	protected void fetchRow(int[] point, Supplier<IBitmap> result, IIntegerArray indexData) {
		final int row = getRow(point, indexData);
		// The supplier is called only on a hit, so a miss never asks for a result bitmap.
		if (row != Integer.MAX_VALUE) {
			result.get().set(row);
		}
	}

	@Override
	protected int mapValue(int[] point) {
		return this.mapValue(point[0]);
	}

	protected int mapValue(int point) {
		// Unlike getKey, this goes through the dictionary's map method rather than getPosition.
		return this.dictionary.map(point);
	}

	@Override
	protected int getKey(int[] point) {
		return this.getKey(point[0]);
	}

	protected int getKey(int point) {
		return this.dictionary.getPosition(point);
	}

	@Override
	public UnaryUniqueRecordIndexBase spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
		// The mapping is spawned first so that the new base can be built around it; the dictionary
		// instance is shared, not spawned.
		MultiVersionIntegerArray newMapping = this.mapping.spawnMultiVersionTree(baseConsumer);
		UnaryUniqueRecordIndexBase newBase = new UnaryUniqueRecordIndexBase(this.indexId, this.fieldPositions, this.fieldNames, this.dictionary, newMapping);
		// The consumer receives the old and new base as a pair, the same way the mapping spawn
		// reports its own pair.
		baseConsumer.accept(this, newBase);
		return newBase;
	}

	@Override
	public UnaryUniqueRecordIndexBase spawnWithNewDictionary(IWritableDictionary<?> newDictionary, BiConsumer<int[], int[]> transformer) {
		@SuppressWarnings("unchecked")
		final var typedNewDictionary = (IWritableDictionary<Integer>) newDictionary;
		// With a null transformer, the new dictionary is used as given and no entries are copied
		// into it; the mapping array is shared either way.
		if (null != transformer) {
			RecordIndexUtil.rebuildDictionary(this.dictionary, typedNewDictionary, transformer);
		}
		return new UnaryUniqueRecordIndexBase(this.indexId, this.fieldPositions, this.fieldNames, typedNewDictionary, this.mapping);
	}
}
