package com.selsaren.index;

import com.selsaren.dic.IWritableDictionary;

import java.util.function.BiConsumer;

/**
 * Base of a record index. A copy bound to another dictionary can be spawned from it, and changes
 * to that copy are reported to the yield point store as pairs of int arrays.
 */
public interface IRecordIndexBase {

	/**
	 * Spawns a new index base from the current one, the given {@code dictionary}, and the given {@code yieldPointStore}.
	 * <p>
	 * Any changes made to the returned index base must be added to the {@code yieldPointStore}, so that they can later be replicated on the index
	 * containing the remapped version of the original dictionary.
	 * </p>
	 * <p>
	 * Dependencies of the returned index base should not be added to the {@code yieldPointStore}, since only the remapped version of the original
	 * dictionary is to be updated.
	 *
	 * @param dictionary      dictionary for the base implementation
	 * @param yieldPointStore store yielding locations
	 *
	 * @return the spawned index base
	 */
	IRecordIndexBase spawnWithNewDictionary(final IWritableDictionary<?> dictionary, final BiConsumer<int[], int[]> yieldPointStore);
}
