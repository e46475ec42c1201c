package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.IIntegerArrayTransition;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TIntIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A version in a chain that shares one base. The newest version has no transition and reads the
 * base directly. An older version's transition holds, in its delta, the values this version had at
 * indexes that a newer version overwrote. A lookup walks the transitions toward the newest version
 * until some delta has the index, and falls back to the base if none does.
 */
public class IntegerArrayVersion
		extends ATransactionalVersion<IntegerArrayVersion, AIntegerArray, IntegerArrayTransaction>
		implements ISquashableIntegerArrayVersion {

	/** Size of the array. */
	protected final int size;

	/** Constructor. */
	public IntegerArrayVersion(
			IEpoch epoch,
			AIntegerArray base,
			int size
	) {
		super(epoch, base);
		this.size = size;
	}

	/**
	 * Applies a key mapping on a whole delta map and returns the modified delta map.
	 * 
	 * @param oldDelta      The delta to convert
	 * @param keyMapping    Mapping with the keys to convert, i.e a map of [sourceKeyId:targetKeyId]
	 * 
	 * @return The converted delta
	 */
	protected static TIntIntMap mapDelta(TIntIntMap oldDelta, TIntIntMap keyMapping) {
		if (null == oldDelta) {
			// no delta to convert
			return null;
		}

		// Every key of oldDelta must be in keyMapping (asserted only). If two keys map to the same
		// target, the entry visited last wins.
		final TIntIntMap newDelta = createEmptyDelta(oldDelta.size());

		oldDelta.forEachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int index, int value) {
				assert keyMapping.containsKey(index) : "keyMapping should contain index " + index;
				newDelta.put(keyMapping.get(index), value);
				return true;
			}
		});
		return newDelta;
	}

	/** Creates an empty delta map with the correct parameters */
	protected static TIntIntMap createEmptyDelta(int initialSize) {
		// 2147483646 is used both as no-entry key and no-entry value
		return new TIntIntHashMap(initialSize, 0.5f, 2147483646, 2147483646);
	}

	/**
	 * Creates a new chain version of the specified one, using the specified base and the specified
	 * index mapping.
	 * <p>
	 * All the versions between the current on and the latest must be regenerated with no
	 * modifications at all (resp. the mapping would have been applied,) except when transitioning
	 * to the next in the list. This is required to correctly keep track of what happened in the
	 * previous version.
	 * </p>
	 * 
	 * @param oldestVersion
	 *            The version to copy in the new list
	 * @param newBase
	 *            The new base
	 * @param indexesMapping
	 *            Every source index of the previous deltas must be contained in this mapping. Coordinates in deltas are then converted to the mapped coordinate.
	 * 
	 * @return The oldest version of the new chain.
	 */
	public static IntegerArrayVersion createNewVersionsByChangingBase(
			IntegerArrayVersion oldestVersion,
			AIntegerArray newBase,
			final TIntIntMap indexesMapping
	) {
		IntegerArrayVersion newOldestVersion = null;
		IntegerArrayVersion newVersion = null;

		IntegerArrayVersion prevVersion = null;
		IntegerArrayVersion prevNewVersion = null;

		// Walks the old chain from oldest to newest; the newest version has no transition, which
		// ends the loop.
		for (IntegerArrayVersion version = oldestVersion; version != null; version = null == version.getTransition()
				? null
				: version.getTransition().getVersion()) {
			// Find the highest valid mapped index in current version
			final int highestMappedIndex = getHighestMappedKey(version.size(), indexesMapping);

			// The new size is one past the mapped target of the highest mapped index below the old
			// size. Example: old size 5 and mapping {0:0, 3:1} give highest key 3 and new size 2.
			// If no index below the old size is mapped, the size is 0.
			final int newSize = highestMappedIndex == -1 ? 0 : indexesMapping.get(highestMappedIndex) + 1;
			newVersion = new IntegerArrayVersion(version.epoch, newBase, newSize);

			// A transition points to the next version, so the previous new version gets its
			// transition only once its successor exists. When sizes match, the old delta map
			// object is reused as is, so both chains share it.
			if (null != prevNewVersion) {
				// Save the transition to the previous version if it was known
				// If the size is the same it means no value have been added due to this version
				// meaning that mapping was identity. We can simply take previous delta
				final TIntIntMap newPrevVersionDelta = prevNewVersion.size() == prevVersion.size()
						? prevVersion.getTransition().getDelta()
						: mapDelta(prevVersion.getTransition().getDelta(), indexesMapping);

				prevNewVersion.setTransition(new IntegerArrayTransition(newVersion, newPrevVersionDelta));
			} else {
				// Only the first iteration has no previous new version.
				assert (version == oldestVersion) : "Expected oldest version (" + oldestVersion + "), was " + version;
				assert (null == newOldestVersion) : "Expected null, was " + newOldestVersion;
				newOldestVersion = newVersion;
			}

			prevVersion = version;
			prevNewVersion = newVersion;
		}

		// The last new version keeps no transition and so becomes the newest of the new chain.
		return newOldestVersion;
	}

	/**
	 * Gets the highest mapped key of a version.
	 * 
	 * @param limit
	 *            The size of the current version.
	 * @param mapping
	 *            The mapping for the current version
	 * @return The highest index that has an entry in the mapping, taking only values under
	 *         {@code limit} into account
	 */
	protected static int getHighestMappedKey(int limit, final TIntIntMap mapping) {
		// Decreasing search of keys < limit present in the mapping
		for (int key = limit - 1; key >= 0; key--) {
			// Costs up to limit lookups; -1 means no key below limit is mapped.
			if (mapping.containsKey(key)) {
				// Stop on the first found candidate. The search is in decreasing order so it is the correct key.
				return key;
			}
		}

		return -1;
	}

	@Override
	public int getValue(int index) {
		ActiveCollector.needsFencing(true);
		// Indexes at or past this version's size read as empty even if the base, grown by newer
		// versions, holds a value there.
		if (index >= this.size) {
			// Be consistent between the latest version and a squashed version that may have been
			// lazily squashed
			return getEmptyValue();
		}
		// The base is read and then the transition is checked again. If a transition appeared in
		// between, the base may already hold a newer value, so the read is redone through the
		// chain.
		if (null == this.getTransition()) {
			// No transitions, no need to do acquire the version tree modifications lock,
			// accessing this version of the tree will be safe
			final int value = this.base.getValue(index);
			if (null == this.getTransition()) {
				return value;
			}
		}
		// Else go down the transitions to read the value
		return getVersionedValue(index);
	}

	@Override
	public void transferValues(int[] indexes, int[] values, int numIndexes) {
		ActiveCollector.needsFencing(true);
		if (null == this.getTransition()) {
			// No transitions, no need to do acquire the version tree modifications lock,
			// accessing this version of the tree will be safe
			base.transferValuesInLimits(indexes, values, numIndexes, size);
			// Same recheck as in getValue: values copied from the base count only if this version
			// is still the newest afterwards.
			if (null == this.getTransition()) {
				return;
			}
		}
		// Else go down the transitions to read the value
		transferVersionedValues(indexes, values, numIndexes);
	}

	/**
	 * Transfers the values of several indexes, following the version chain.
	 * <p>
	 * This algorithm works by keeping the set of indexes still missing a value in a bit set.
	 * Indexes beyond the size of this version are removed from the beginning and the set
	 * progressively shrinks with each loop.
	 * <p>
	 * This method uses {@link TIntIntMap#forEachEntry(TIntIntProcedure)} when a loop has 
	 * more remaining indexes than the delta has entries.
	 * 
	 * @param indexes
	 * 			Input. An indexes array. Must be sorted to enable the binary search. Must not be null.
	 * @param values
	 * 			Input and output. A values array. Once values has been retrieved, they are added in this array.
	 * @param numIndexes
	 * 			The actual number of indexes inside the indexes.
	 */
	protected void transferVersionedValues(final int[] indexes, final int[] values, final int numIndexes) {

		// Bit i stays set while values[i] still lacks a value for this version.
		final BitSet remaining = new BitSet(numIndexes);
		remaining.set(0, numIndexes);
		final int emptyValue = getEmptyValue();

		final int visibleSize = this.size;
		for (int i = 0; i < numIndexes; i++) {
			if (indexes[i] >= visibleSize) {
				remaining.set(i, false);
				values[i] = emptyValue;
			}
		}

		TIntIntMap delta;
		int firstBit = 0;
		IIntegerArrayTransition t;
		ISquashableIntegerArrayVersion v = this;
		ISquashableIntegerArrayVersion currentversion;
		boolean endedOnLatest;
		// For each delta, set the values and remove the index from the stack
		// - Find the first one missing
		// - Go the next delta
		// - Until no index has been inspected
next:
		while (true) {
			t = v.getTransition();
			currentversion = v;
			// Check if latest and get base values
			if (null == t) {
				endedOnLatest = true;
				// firstBit moves to the lowest unresolved position, so later scans and the binary
				// search start there.
				for (int i = firstBit = remaining.nextSetBit(firstBit); i >= 0; i = remaining.nextSetBit(i + 1)) {
					final int value = base.getValue(indexes[i]);
					// Checked after every base read. If a transition appeared, this value may be
					// newer than this version, so it is not stored, and the new transition's delta
					// is consulted instead.
					if (null != (t = currentversion.getTransition())) {
						endedOnLatest = false;
						break;
					}
					values[i] = value;
					remaining.set(i, false);
				}
				if (endedOnLatest) {
					break next;
				}
			}
			// t is non-null here, either from the start or because it appeared during the base
			// read.
			delta = t.getDelta();
			// The cheaper side is iterated. Example: 3 unresolved indexes against a 1000-entry
			// delta cost 3 hash lookups, instead of 1000 binary searches.
			if (remaining.cardinality() <= delta.size()) {
				// Use a set bit loop, faster if the remaining number of index is below
				// the number of distinct indexes in the transition
				int value;
				for (int i = firstBit = remaining.nextSetBit(firstBit); i >= 0; i = remaining.nextSetBit(i + 1)) {
					value = delta.get(indexes[i]);
					// 2147483646 is the no-entry value from createEmptyDelta, so a stored value
					// equal to it reads as absent.
					if (value != 2147483646) {
						values[i] = value;
						remaining.set(i, false);
					}
				}
			} else {
				// Use a binary search loop, faster if the remaining number of index is above
				// the number of distinct indexes in the transition
				final int fb = firstBit;
				delta.forEachEntry(new TIntIntProcedure() {
					@Override
					public boolean execute(int index, int value) {
						// Requires indexes to be sorted from fb to numIndexes; all positions below
						// fb are already resolved.
						final int i = Arrays.binarySearch(indexes, fb, numIndexes, index);
						if ((i >= 0) && remaining.get(i)) {
							values[i] = value;
							remaining.set(i, false);
						}
						return true;
					}
				});
			}
			// Otherwise the next newer version's delta or the base supplies what is left.
			if (remaining.isEmpty()) {
				break next;
			}
			v = t.getVersion();
		}
	}

	/**
	 * Finds the value in an version that has been modified at least once.
	 * 
	 * @param index
	 *            The index of the value we want
	 * @return The value matching the delta chain
	 */
	protected int getVersionedValue(final int index) {
		IIntegerArrayTransition t;
		ISquashableIntegerArrayVersion v = this;

		while (true) {

			t = v.getTransition();

			// Same read-then-recheck as in getValue, so a base value is returned only if no
			// transition appeared meanwhile.
			if (null == t) {
				final int value = base.getValue(index);
				t = v.getTransition();
				if (null == t) {
					return value;
				}
			}

			final int value = t.getDelta().get(index);
			// An index absent from this delta was not overwritten at this step, so the next newer
			// version is asked.
			if (value != 2147483646) {
				// this version
				return value;
			}
			// go down to the next version
			v = t.getVersion();

		}
	}

	/**
	 * Merges the deltas of the specified versions chain.
	 * 
	 * @param versionBefore
	 *            The version before the modification sequence.
	 * @param versionAfter
	 *            The version after the modification sequence.
	 * @return The updated delta
	 */
	protected static TIntIntMap mergeDeltas(
			IntegerArrayVersion versionBefore,
			IntegerArrayVersion versionAfter
	) {
		TIntIntMap mergedDelta = null;

		final int sizeVersionBefore = versionBefore.size;
		IntegerArrayTransition t;
		// Deltas are merged oldest first and earlier entries win, so each index keeps the value
		// visible at versionBefore. versionAfter must be reachable through transitions, or t is
		// null.
		for (IntegerArrayVersion current = versionBefore; current != versionAfter; current = t.getVersion()) {
			t = current.getTransition();
			assert null != t : versionBefore + " " + versionAfter;

			// here mergeDelta is a bit excessive,
			// but we don't know if the mergedDelta's values are from other deltas.
			// If the merged delta is still null, then the current delta is the first known,
			// and we can safely copy it.
			mergedDelta = mergeDeltas(mergedDelta, t.getDelta(), sizeVersionBefore);
		}

		// cleaning it of all unnecessary values
		cleanDelta(mergedDelta, versionAfter);

		return mergedDelta;
	}

	/**
	 * Adds the entries of nextDelta to mergedDelta. Values already in mergedDelta have priority over the ones in nextDelta.
	 *
	 * @param mergedDelta
	 *            A delta that could reference objects not anymore in this version
	 * @param nextDelta
	 *            A delta to merge to mergedDelta
	 * @param viewSize
	 *            The size of the version, only indexes below it are kept
	 * @return The updated merged delta
	 */
	protected static TIntIntMap mergeDeltas(TIntIntMap mergedDelta, TIntIntMap nextDelta, final int viewSize) {
		// A null nextDelta leaves mergedDelta unchanged, which may still be null.
		if (null == nextDelta) {
			return mergedDelta;
		} else if (null == mergedDelta) {
			// Create a defensive copy
			final TIntIntMap result = createEmptyDelta(10);
			nextDelta.forEachEntry(new TIntIntProcedure() {

				@Override
				public boolean execute(int index, int value) {
					if (index < viewSize) {
						result.put(index, value);
					}

					return true;
				}

			});
			return result;
		}

		nextDelta.forEachEntry(new TIntIntProcedure() {

			@Override
			public boolean execute(int index, int value) {
				if (index < viewSize) {
					// An entry already present came from an older delta and holds the earlier
					// value, so it is kept.
					if (!mergedDelta.containsKey(index)) {
						mergedDelta.put(index, value);
					}
				}

				return true;
			}

		});
		return mergedDelta;
	}

	/**
	 * Removes from {@code delta} the {@code <key, value>} couple that are exactly present in {@code nextVersion}, at the same index value.
	 *
	 * @param delta
	 *            (out) The old version chain delta, will only be modified
	 * @param nextVersion
	 *            the next version in the chain where the {@code delta} is set, will not be modified
	 */
	protected static void cleanDelta(final TIntIntMap delta, final IntegerArrayVersion nextVersion) {
		delta.forEachEntry(new TIntIntProcedure() {

			@Override
			public boolean execute(int index, int value) {
				// An entry equal to what nextVersion shows is not needed, since the lookup falls
				// through to the same value.
				if (nextVersion.getValue(index) == value) {
					delta.remove(index);
				}
				return true;
			}
		});
	}

	@Override
	protected ATransactionalVersion.Transition<IntegerArrayVersion> createTransition(
			IntegerArrayVersion v,
			IntegerArrayTransaction transaction
	) {
		// The transaction's delta map is stored without copying.
		return new IntegerArrayTransition(v, transaction.getDelta());
	}

	@Override
	public IntegerArrayTransition getTransition() {
		return (IntegerArrayTransition) super.getTransition();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int getEmptyValue() {
		return this.base.getEmptyValue();
	}

	@Override
	public String toString() {
		return "IntegerArrayVersion @"
				+ this.epoch.getId()
				+ " #"
				+ Integer.toHexString(this.hashCode())
				+ " with size "
				+ this.size;
	}

	@Override
	public void squash(ISquashableIntegerArrayVersion before, Set<ISquashableIntegerArrayVersion> forcefullyDiscardedVersions) {
		// With before null, every version older than this one is discarded. Otherwise the versions
		// strictly between before and this are folded into a single transition from before to
		// this.
		final IntegerArrayVersion versionBefore = (IntegerArrayVersion) before;
		final IntegerArrayVersion oldestToDelete;

		if (null == versionBefore) {
			// Discard the whole chain
			oldestToDelete = this.base.getOldestVersion();
			// This is already the oldest version, so there is nothing to discard.
			if (oldestToDelete == this) {
				return;
			}

			this.base.discardAllBefore(oldestToDelete, this);

			// Chain the new criteria as we roll out !
			updateAfterSquash(null, null);
		} else {
			// Discard a specific subchain
			if (before.getBase() != this.base) {
				// fall back to a full discard and starts it back from this version
				before.squashAllAfter();
				// The other chain is first cut back to end at before; then this chain drops
				// everything older than this version.
				squash(null, forcefullyDiscardedVersions);
				return;
			}

			// The following version is exclusive from the subchain to discard and
			// must be kept, just after this one
			oldestToDelete = versionBefore.getTransition().getVersion();
			// versionBefore must have a transition here. If it leads straight to this version, no
			// version lies between them.
			if (oldestToDelete == this) {
				// Nothing to do between those versions
				return;
			}

			// Discard all versions in between
			final TIntIntMap mergedDelta = mergeDeltas(versionBefore, this);
			// The merged delta was built and cleaned by reading through the chain, so that reading
			// has to happen before the intermediate versions are discarded.
			this.base.discardBetween(versionBefore, this, mergedDelta);

			// Chain the new criteria as we roll out !
			updateAfterSquash(
					versionBefore,
					new IntegerArrayTransition(this, mergedDelta));
		}

		// Old versions become tombstones only when ActiveCollector runs this task, not at once;
		// afterwards reading their delta or next version throws DiscardedEpochException.
		ActiveCollector.INSTANCE.register(new Runnable() {

			final IntegerArrayVersion lastVersion = IntegerArrayVersion.this;

			@Override
			public void run() {
				IntegerArrayVersion currentVersion = oldestToDelete;
				while (
						currentVersion.getEpochId() != this.lastVersion.getEpochId()) {
					// The next link is read before the tombstone replaces it, because the
					// tombstone's getVersion throws.
					final IntegerArrayTransition transition = currentVersion.getTransition();
					currentVersion.setTransition(new TombStoneIntegerArrayTransition(currentVersion));
					currentVersion = transition.getVersion();
				}

			}
		});

	}

	/**
	 * Removes all version after this one in the version chain, and makes this version the latest one.
	 */
	@Override
	public void squashAllAfter() {
		// Already the newest version, so the base holds exactly its values.
		if (null == this.getTransition()) {
			return;
		}

		final IMultiVersionIntegerArray.IDiscardProcedure discardProc = this.base.discardProcedure;

		final int emptyValue = getEmptyValue();
		final int versionSize = size;
		final TIntSet keys = new TIntHashSet();

		// For each delta, replace the values in the base, if the index has not already been handled.
		// The first delta found for an index holds the value of this version,
		// the values of the following deltas for that index are discarded
		IIntegerArrayTransition t = getTransition();
		while (null != t) {
			t.getDelta().forEachEntry(new TIntIntProcedure() {

				@Override
				public boolean execute(final int index, final int value) {

					// This version cannot see these indexes, so their values are only handed to
					// the discard procedure.
					if (index >= versionSize) {
						// Should always be empty value
						if (null != discardProc && value != emptyValue) {
							discardProc.execute(value);
						}
					} else {
						if (keys.contains(index)) {
							// Only one value per key is expected here so discard all older values
							if (null != discardProc && value != emptyValue) {
								discardProc.execute(value);
							}
						} else {
							if (null != discardProc) {
								// Discard the old value from the base if present
								final int latestValue = IntegerArrayVersion.this.base.getValue(index);
								if (latestValue != emptyValue) {
									discardProc.execute(latestValue);
								}
							}

							base.quickSet(index, value);
							keys.add(index);
						}
					}

					return true;
				}

			});

			t = t.getVersion().getTransition();
		}

		// The head's size must be read while the chain still exists, before setTransition(null)
		// below.
		if (null != discardProc) {
			// Also discard all values that are now out of range
			final ISquashableIntegerArrayVersion latestVersion = SquashUtil.getHead(this);
			for (int index = versionSize; index < latestVersion.size(); ++index) {
				final int latestValue = this.base.getValue(index);
				if (latestValue != emptyValue) {
					discardProc.execute(latestValue);
				}
			}
		}

		// Set the base size to the size of this version
		this.base.setSize(versionSize);

		// Delete the deltas reference
		setTransition(null);
	}

	/** Tombstone for transition. */
	protected static class TombStoneIntegerArrayTransition extends IntegerArrayTransition {

		/**
		 * Constructor.
		 * 
		 * @param version
		 */
		public TombStoneIntegerArrayTransition(IntegerArrayVersion version) {
			// A null delta is never read, since both getters throw.
			super(version, null);
		}

		@Override
		public TIntIntMap getDelta() {
			throw new DiscardedEpochException(this.version.getEpoch());
		}

		@Override
		public IntegerArrayVersion getVersion() {
			throw new DiscardedEpochException(this.version.getEpoch());
		}

	}

	/** To transition for the versions. */
	public static class IntegerArrayTransition extends ATransactionalVersion.Transition<IntegerArrayVersion> implements
			IIntegerArrayTransition {

		/** The delta stored in this transition */
		protected final TIntIntMap delta;

		/**
		 * Constructor.
		 * 
		 * @param next
		 * @param delta
		 */
		public IntegerArrayTransition(IntegerArrayVersion next, TIntIntMap delta) {
			super(next);
			this.delta = delta;
		}

		/**
		 * @return The delta.
		 */
		@Override
		public TIntIntMap getDelta() {
			return this.delta;
		}

		@SuppressWarnings("boxing")
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Next: ").append(this.version);
			sb.append(", Delta: {");

			if (null != this.delta) {
				// At most 10 entries are printed; returning false once the count reaches zero
				// stops the iteration.
				final int[] count = new int[] { 10 };
				this.delta.forEachEntry(new TIntIntProcedure() {

					@Override
					public boolean execute(int key, int value) {
						sb.append(key).append(":").append(value).append(", ");
						count[0]--;
						return count[0] > 0;
					}
				});
			}
			sb.append("}");
			return sb.toString();
		}

	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.base.getMemoryStatistic(this);
	}

	/**
	 * Gets the memory statistic specifically taken by the {@link IIntegerArrayTransition} of this class, not taking anything from the base into account. It shall be used when walking the versions.
	 *
	 * @return The statistic for the transition.
	 */
	protected IMemoryStatistic getTransitionMemoryStatistic() {
		long onHeapMemory = 0L;
		IIntegerArrayTransition transition = getTransition();
		while (null != transition) {
			final TIntIntMap delta = transition.getDelta();
			// An estimate of 64 bytes per map plus two ints per entry. Example: 100 entries give
			// 64 + 800 = 864 bytes. It is summed over every transition from this version to the
			// newest.
			onHeapMemory += (long) (64 + delta.size() * Integer.BYTES * 2);
			transition = transition.getVersion().getTransition();
		}

		return new DefaultMemoryStatistic.Builder()
				.withName("Transition")
				.withCreatorClasses(this.getClass())
				.withMemoryFootPrint(0L, onHeapMemory).withAttribute("usedByVersion", true)
				.build();
	}

	@Override
	public ISquashableIntegerArrayVersion rewrite(
			IEpoch newEpoch,
			IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext
	) {
		// Same size on the rewritten base. The transition points to the rewritten next version but
		// shares the same delta map object.
		final IntegerArrayVersion newVersion = new IntegerArrayVersion(newEpoch, rewriteContext.getRewrittenBase(base), size);

		final IntegerArrayTransition currentTransition = getTransition();
		if (null != currentTransition) {
			final IntegerArrayVersion nextVersion = rewriteContext.getRewrittenVersionForTransition(currentTransition.getVersion());
			newVersion.setTransition(new IntegerArrayTransition(nextVersion, currentTransition.getDelta()));
		}

		newVersion.markAsOldestVersion();
		return newVersion;
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		baseConsumer.accept(this.base);
	}

}
