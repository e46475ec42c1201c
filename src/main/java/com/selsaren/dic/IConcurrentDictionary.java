package com.selsaren.dic;

/**
 * Dictionary that can be modified concurrently
 *
 */
public interface IConcurrentDictionary<K> extends IWritableDictionary<K> {
	/** Callback performed at the position of a key in the dictionary. */
	public interface IDictionaryAction<K> {

		/**
		 * Executes this action for the key at given position in the dictionary.
		 *
		 * @param key      the key
		 * @param position the position
		 * @param newKey   {@code 1} if the {@code position} corresponds to a newly mapped value and {@code 0} otherwise
		 */
		void execute(final K key, final int position, final int newKey);
	}

	/**
	 * value indicating that the {@link #map(Object, IDictionaryAction, IDictionaryAction) operation} completed with a new
	 * mapping
	 */
	public static final long NEW_MAPPING = 1L << 32;

	/**
	 * Is the dictionary supporting concurrent reads.
	 *
	 * @return Whether the dictionary supports concurrent reads.
	 */
	@Override
	default boolean supportConcurrentReads(){
		// Any concurrent dictionary reports concurrent reads unless it overrides this. The map
		// contract below still forbids a write running alongside a read on the same object.
		return true;
	}

	/**
	 * Concurrent writes are what this interface adds: map(Object, IDictionaryAction,
	 * IDictionaryAction) is documented as atomic, so several threads may map keys at once.
	 */
	@Override
	default boolean supportConcurrentWrites(){
		return true;
	}

	/**
	 * Maps the given {@code key} to a new or existing position in the dictionary, atomically.
	 *
	 * <p>
	 * This (and all dictionaries) allow <b>concurrent writes</b> but write <b>cannot be concurrent with reading on the same
	 * object</b>.
	 *
	 * @param key       the key <i>e.g.</i> data to be mapped
	 * @param onOp      the {@link IDictionaryAction action} to perform at given dictionary position with the given mapped
	 *                  object, if the user wants to make sure that it is done atomically. Can be {@code null} if not.
	 * @param onGetOp   the {@link IDictionaryAction action} to perform at given dictionary position, if the object already
	 *                  existed in the dictionary, if the user wants to make sure that it is done atomically. Can be
	 *                  {@code null} if not.
	 * @return the 64 bits long encoding a boolean flag (if the data was actually copied to the dictionary) plus the
	 * position in the dictionary where the data is at the bits 0-32
	 */
	long map(K key, IDictionaryAction<K> onOp, IDictionaryAction<K> onGetOp);
}
