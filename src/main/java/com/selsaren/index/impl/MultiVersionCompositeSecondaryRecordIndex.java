/*
 * Builds a multi-version secondary record index keyed on two or more fields. The public
 * constructor gives it a composite base holding a fresh id, the dictionary and a non-transient
 * lazy-delete linked index. The protected constructor wraps an existing base.
 */
package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Multi-version secondary record index on several fields.
 *
 */
public class MultiVersionCompositeSecondaryRecordIndex extends AMultiVersionSecondaryRecordIndex<CompositeSecondaryRecordIndexBase> {

	public MultiVersionCompositeSecondaryRecordIndex(int[] fieldPositions, List<String> fieldNames, IWritableDictionary<int[]> dictionary, int chunkSize) {
		super(new CompositeSecondaryRecordIndexBase(ID_GENERATOR.getAsLong(), fieldPositions, fieldNames, dictionary, new MultiVersionLazyDeleteLinkedIndex(chunkSize, false)));
		// These asserts require at least two fields and a dictionary, but they run only after the
		// base is built and only with assertions enabled.
		assert fieldPositions.length > 1;
		assert fieldNames.size() > 1;
		assert null != dictionary;
	}

	protected MultiVersionCompositeSecondaryRecordIndex(CompositeSecondaryRecordIndexBase base) {
		super(base);
	}

	@Override
	public MultiVersionCompositeSecondaryRecordIndex spawnMultiVersionTree(BiConsumer<Object,Object>  baseConsumer) {
		// Spawns a new tree from the base and wraps it in this same index type.
		return new MultiVersionCompositeSecondaryRecordIndex(base.spawnMultiVersionTree(baseConsumer));
	}


}
