package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.index.IMultiVersionLongArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.ILongArrayTransition;
import com.selsaren.multiversion.squash.ISquashableLongArrayVersion;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.procedure.TIntLongProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Version of an {@link ALongArray}.
 */
public class LongArrayVersion
		extends ATransactionalVersion<LongArrayVersion, ALongArray, LongArrayTransaction>
		implements ISquashableLongArrayVersion {

	/**
	 * Ids at or above this size always read as the empty value, even when the shared base holds
	 * data there for a newer version.
	 */
	protected final int size;

	public LongArrayVersion(IEpoch epoch, ALongArray array, int size) {
		super(epoch, array);
		this.size = size;

	}

	/**
	 * Fill a new delta with the data from the old one using the key mapping.
	 *
	 * @param oldDelta   the delta to remap, may be null
	 * @param keyMapping the mapping from old indexes to new indexes
	 * @return the remapped delta, or null if the old delta is null
	 */
	protected static TIntLongMap mapDelta(final TIntLongMap oldDelta, final TIntIntMap keyMapping) {
		if (null == oldDelta) {
			return null;
		}

		// Each old entry yields exactly one new entry, so the old size is the right capacity. If
		// two old keys map to the same new key, only one of their values survives.
		final TIntLongMap newDelta = createEmptyDelta(oldDelta.size());
		oldDelta.forEachEntry(new TIntLongProcedure() {
			@Override
			public boolean execute(int index, long value) {
				// Every key of the delta must be present in the mapping.
				assert keyMapping.containsKey(index) : "keyMapping should contain index " + index;
				newDelta.put(keyMapping.get(index), value);
				return true;
			}
		});
		return newDelta;
	}

	/**
	 * Creates an empty delta map whose missing keys and values are reported by the reset markers.
	 *
	 * @param initialSize the initial capacity of the map
	 * @return the new empty delta
	 */
	protected static TIntLongMap createEmptyDelta(int initialSize) {
		// The last two arguments are the no-entry key and no-entry value. get() returns the
		// no-entry value for an absent key, and readers compare against that same constant to tell
		// "not in this delta".
		return new TIntLongHashMap(
				initialSize,
				0.5f,
				2147483646,
				9223372036854775806L);
	}

	/**
	 * Creates new versions starting from the oldestVersion. Version content
	 * will be automatically remapped using the keyMapping.
	 * All the versions will use the provided new base.
	 *
	 * @return the new oldest version
	 */
	public static LongArrayVersion createNewVersionsByChangingBase(
			LongArrayVersion oldestVersion,
			ALongArray newBase,
			TIntIntMap keyMapping) {
		LongArrayVersion newOldestVersion = null;
		LongArrayVersion newVersion = null;
		LongArrayVersion prevVersion = null;
		LongArrayVersion prevNewVersion = null;
		// Walks the old chain from oldest to newest by following transitions, building a parallel
		// chain on the new base.
		for (LongArrayVersion version = oldestVersion;
				version != null;
				version = null == version.getTransition() ? null : version.getTransition().getVersion()) {
			// Finds the highest key still visible in the old version that survives the mapping.
			int highiestMappedIndex = getHighestMappedKey(version.size(), keyMapping);
			// Example: old size 5, key 3 is the highest mapped and maps to 7, so the new size is
			// 8. If no visible key is mapped, the new size is 0.
			final int newSize = highiestMappedIndex == -1 ? 0 : keyMapping.get(highiestMappedIndex) + 1;

			// create a new version based on the new base
			newVersion = new LongArrayVersion(version.epoch, newBase, newSize);
			// A new version only gets its transition once its successor exists, so the newest new
			// version keeps none.
			if (null != prevNewVersion) {
				// Equal sizes are taken to mean the delta keys are unchanged, so the old delta
				// object is reused as is rather than remapped.
				TIntLongMap newPrevVersionDelta = prevNewVersion.size() == prevVersion.size() ?
						prevVersion.getTransition().getDelta() :
						mapDelta(prevVersion.getTransition().getDelta(), keyMapping);

				// reset there transition to link with this version
				// if the size is different, we have to remap the values.
				// for now we assume that it is only appending values.
				prevNewVersion.setTransition(new LongArrayTransition(newVersion, newPrevVersionDelta));
			} else {
				// Only the first iteration has no previous new version.
				assert version == oldestVersion : "Expected oldest version (" + oldestVersion + "), was " + version;
				assert null == newOldestVersion : "Expected null, was " + newOldestVersion;
				newOldestVersion = newVersion;
			}

			prevVersion = version;
			prevNewVersion = newVersion;
		}
		return newOldestVersion;
	}

	/**
	 * Returns the highest key below the limit that is a key in mapping.
	 *
	 * @param limit   the exclusive upper bound of the keys to check
	 * @param mapping the map where to find the value
	 * @return the highest key, or -1 if none is in the mapping
	 */
	protected static int getHighestMappedKey(int limit, TIntIntMap mapping) {
		// Linear scan downward, bounded by the limit. A limit of 0 or less returns -1.
		for (int key = limit - 1; key >= 0; key--) {
			if (mapping.containsKey(key)) {
				return key;
			}
		}
		return -1;
	}

	@Override
	public long getValue(int id) {
		ActiveCollector.needsFencing(true);
		// The base may be longer than this version when newer versions appended to it.
		if (id >= this.size) {
			return getEmptyValue();
		}

		// Optimistic read: the base value is only valid if no transition appeared while reading.
		// Otherwise a newer commit may have overwritten it, and the versioned path takes over.
		if (null == getTransition()) {
			final long value = this.base.getValue(id);
			if (null == getTransition()) {
				return value;
			}
		}

		return getVersionedValue(id);
	}

	@Override
	public void transferValues(final int[] indices, final long[] values, final int numIndices) {
		ActiveCollector.needsFencing(true);
		if (null == getTransition()) {
			/* queries should always use the internal array restricted by its size, not by the size of the index */
			base.transferValuesInLimits(indices, values, numIndices, size);
			/* doing this afterward, will ensure no transaction on going, inserting at the same time  */
			if (null == getTransition()) {
				return;
			}
		}

		transferVersionedValues(indices, values, numIndices);
	}

	protected void transferVersionedValues(final int[] indices, final long[] values, final int numIndices) {
		// Set bits mark positions of indices whose value is still unresolved.
		final BitSet remaining = new BitSet(numIndices);
		remaining.set(0, numIndices);
		final long emptyValue = getEmptyValue();
		int visibleSize = size;

		/* in versioned mode, the values not found revert to either their first appearance in versions or their appearance in the latest base,
		 * but if their index are above the base size, we will return the empty value */
		for (int i = 0; i < numIndices; ++i) {
			// Indices beyond this version's size resolve to the empty value without any lookup.
			if (indices[i] >= visibleSize) {
				remaining.set(i, false);
				values[i] = emptyValue;
			}
		}

		// Lowest position that may still be unresolved; later scans start from it.
		int firstBit = 0;
		ISquashableLongArrayVersion v = this;
		while (true) {
			ILongArrayTransition t = v.getTransition();
			ISquashableLongArrayVersion currentversion = v;
			// Reached the newest version: read from the base, re-checking after each read. If a
			// transition appears, the value just read is dropped and the walk continues through
			// the new delta.
			if (null == t) {
				boolean endedOnLatest = true;
				for (int i = firstBit = remaining.nextSetBit(firstBit);
						i >= 0;
						i = remaining.nextSetBit(i + 1)) {
					final long value = base.getValue(indices[i]);
					if (null != (t = currentversion.getTransition())) {
						/* there is a new transition, do not boost the first bit */
						endedOnLatest = false;
						break;
					}
					values[i] = value;
					remaining.set(i, false);
				}
				if (endedOnLatest) {
					return;
				}
			}
			// t is non-null here, either from the start or because a transition appeared during
			// the base scan.
			final TIntLongMap delta = t.getDelta();
			// Picks the cheaper side: probe the delta per remaining index, or iterate the delta
			// when it is the smaller set.
			if (remaining.cardinality() <= delta.size()) {
				for (int i = firstBit = remaining.nextSetBit(firstBit);
						i >= 0;
						i = remaining.nextSetBit(i + 1)) {
					final long value = delta.get(indices[i]);
					// The no-entry marker means this delta does not hold the index.
					if (value != 9223372036854775806L) {
						values[i] = value;
						remaining.set(i, false);
					}
				}
			} else {
				final int fb = firstBit;
				delta.forEachEntry(new TIntLongProcedure() {
					@Override
					public boolean execute(int index, long value) {
						// This branch requires indices to be sorted ascending from fb to
						// numIndices.
						int i = Arrays.binarySearch(indices, fb, numIndices, index);
						// The first delta met, the closest to this version, decides the value.
						// Later deltas must not override it.
						if (i >= 0 && remaining.get(i)) {
							values[i] = value;
							remaining.set(i, false);
						}
						return true;
					}
				});
			}
			if (remaining.isEmpty()) {
				return;
			}
			v = t.getVersion();
		}
	}

	protected long getVersionedValue(int id) {
		ISquashableLongArrayVersion v = this;
		while (true) {
			ILongArrayTransition t = v.getTransition();
			if (null == t) {
				final long value = this.base.getValue(id);
				if (null == (t = v.getTransition())) {
					return value;
				}
			}
			// As in the bulk read, the nearest delta holding the id wins.
			final long value = t.getDelta().get(id);
			if (value != 9223372036854775806L) {
				return value;
			}
			v = t.getVersion();
		}
	}

	/**
	 * Merges the deltas from versionBefore.
	 *
	 * @param versionBefore The version before the range.
	 * @param versionAfter  The version after the range.
	 * @return the merged deltas between the 2 versions included.
	 */
	protected static TIntLongMap mergeDeltas(
			LongArrayVersion versionBefore,
			LongArrayVersion versionAfter) {
		TIntLongMap mergedDelta = null;
		final int sizeVersionBefore = versionBefore.size;
		// Merges the deltas of every transition from versionBefore up to, but excluding,
		// versionAfter. Entries from earlier deltas take precedence.
		for (LongArrayVersion currentvV = versionBefore;
				currentvV != versionAfter;
				currentvV = currentvV.getTransition().getVersion()) {
			ILongArrayTransition t = currentvV.getTransition();
			assert null != t : versionBefore + " " + versionAfter;
			mergedDelta = mergeDeltas(mergedDelta, t.getDelta(), sizeVersionBefore);
		}

		// Entries that versionAfter already reads identically carry no information and are
		// dropped.
		cleanDelta(mergedDelta, versionAfter);
		return mergedDelta;
	}

	/**
	 * Merge 2 deltas together:
	 *
	 * @param mergedDelta The first delta which will be modified to get the result.
	 * @param nextDelta   The delta to push on the first one.
	 * @return first delta updated with second one.
	 */
	protected static TIntLongMap mergeDeltas(
			TIntLongMap mergedDelta,
			TIntLongMap nextDelta,
			final int viewSize) {
		if (null == nextDelta) {
			// nothing to add
			return mergedDelta;
		}

		// The first delta is copied into a fresh map, so the transition's own map is never
		// modified.
		if (null == mergedDelta) {
			// new map to return
			final TIntLongMap result = createEmptyDelta(10);
			// we add the values from the next only if they are in the limits of the view size
			nextDelta.forEachEntry(new TIntLongProcedure() {
				@Override
				public boolean execute(int index, long value) {
					// Keys at or above the older version's size are invisible to it and are
					// dropped.
					if (index < viewSize) {
						result.put(index, value);
					}
					return true;
				}
			});

			return result;
		}

		nextDelta.forEachEntry(new TIntLongProcedure() {
			@Override
			public boolean execute(int index, long value) {
				// we add only entries if the view size allows it, and if they are not already added
				if (index < viewSize && !mergedDelta.containsKey(index)) {
					mergedDelta.put(index, value);
				}
				return true;
			}
		});
		return mergedDelta;
	}

	/**
	 * Remove from the delta all the entries whose key already has the same value in the nextVersion.
	 *
	 * @param delta       the delta to clean
	 * @param nextVersion the following version.
	 */
	protected static void cleanDelta(TIntLongMap delta, final LongArrayVersion nextVersion) {
		delta.forEachEntry(new TIntLongProcedure() {
			@Override
			public boolean execute(int index, long value) {
				if (nextVersion.getValue(index) == value) {
					delta.remove(index);
				}
				return true;
			}
		});
	}

	@Override
	protected Transition<LongArrayVersion> createTransition(
			LongArrayVersion v,
			LongArrayTransaction transaction) {
		return new LongArrayTransition(v, transaction.getDelta());
	}

	@Override
	public LongArrayTransition getTransition() {
		return (LongArrayTransition) super.getTransition();
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public long getEmptyValue() {
		return base.getEmptyValue();
	}

	@Override
	public String toString() {
		return "LongArrayVersion @" + this.epoch.getId() + " #" + Integer.toHexString(hashCode()) + " with size " + this.size;
	}

	@Override
	public void squash(ISquashableLongArrayVersion before, Set<ISquashableLongArrayVersion> forcefullyDiscardedVersions) {
		LongArrayVersion versionBefore = (LongArrayVersion) before;
		/* taking in account forceful discards */
		final LongArrayVersion oldestToDelete;
		// A null predecessor means everything older than this version is discarded.
		if (null == versionBefore) {
			oldestToDelete = base.getOldestVersion();
			if (oldestToDelete == this) {
				// no cleaning to do, we are already at the oldest
				return;
			}
			base.discardAllBefore(oldestToDelete, this);
			// warning: the size of this version is not updated, the delta is lost even if some
			// old versions may need it to compute their values
			updateAfterSquash(null, null);
		} else {
			// reinit before if forcefully discarded after: new transactions are in the after void
			if (before.getBase() != base) {
				// The predecessor is flattened onto its own base, then squashing restarts as if it
				// had no predecessor.
				before.squashAllAfter();
				this.squash(null, forcefullyDiscardedVersions);
				return;
			}
			// First version after the predecessor; it and all versions up to this one are removed
			// from the chain.
			oldestToDelete = versionBefore.getTransition().getVersion();
			if (oldestToDelete == this) {
				// no cleaning to do, we are already at the oldest
				return;
			}
			// The merged delta lets the predecessor read the same values once the intermediate
			// versions are bypassed.
			TIntLongMap mergedDelta = mergeDeltas(versionBefore, this);
			base.discardBetween(
					versionBefore,
					this,
					mergedDelta);
			// The predecessor now links directly to this version.
			updateAfterSquash(versionBefore, new LongArrayTransition(this, mergedDelta));
		}

		// register the cleaning procedure to avoid race condition with concurrently running queries
		ActiveCollector.INSTANCE.register(new Runnable() {
			final LongArrayVersion lastVersion = LongArrayVersion.this;

			@Override
			public void run() {
				LongArrayTransition transition;
				// Stops on epoch id equality, not identity. Each removed version is tombstoned, so
				// any later read through it throws DiscardedEpochException.
				for (LongArrayVersion currentVersion = oldestToDelete;
						currentVersion.getEpochId() != lastVersion.getEpochId();
						currentVersion = transition.getVersion()
						) {
					// keep the real transition to move forward once the tombstone is set
					transition = currentVersion.getTransition();
					currentVersion.setTransition(new TombStoneLongArrayTransition(currentVersion));
				}
			}
		});
	}

	/**
	 * Flatten each versions into this new version.
	 */
	@Override
	public void squashAllAfter() {
		if (null == getTransition()) {
			// this version is the most recent, no need to do anything
			return;
		}

		final IMultiVersionLongArray.IDiscardProcedure discardProc = base.discardProcedure;
		final long emptyValue = getEmptyValue();
		final int versionSize = this.size;
		// Indices already written to the base. Walking forward, the first delta met wins, matching
		// the read path.
		final TIntSet keys = new TIntHashSet();
		for (ILongArrayTransition t = getTransition();
				null != t;
				t = t.getVersion().getTransition()) {
			t.getDelta().forEachEntry(new TIntLongProcedure() {
				@Override
				public boolean execute(int index, long value) {

					// Entries beyond this version's size are dropped. Their non-empty values are
					// handed to the discard procedure.
					if (index >= versionSize) {
						if (null != discardProc && value != emptyValue) {
							discardProc.execute(value);
						}
					} else if (keys.contains(index)) {
						// We might see the same index multiple times when going down the archipelago.
						// If we are a newest transaction, we already overridden the value, so callback.
						if (null != discardProc && value != emptyValue) {
							discardProc.execute(value);
						}
					} else {
						/* we have a transaction modifying the base while committing:
						 * we flatten on top of possible base modifications.
						 * so we keep the base value for the key: */
						if (null != discardProc) {

							long latestValue = base.getValue(index);
							if (latestValue != emptyValue) {
								// The latest value will be overridden by this transition value
								// but we give the developer a chance to clean if he wishes.
								discardProc.execute(latestValue);
							}
						}
						base.quickSet(index, value);
						keys.add(index);
					}
					return true;
				}
			});
		}

		if (null != discardProc) {
			// We also might flatten a version (versionId = v) that is shorter than a longer version from a concurrent transaction (v' > v).
			// The longer version has add entries from indexes between v and its length.
			ISquashableLongArrayVersion latestVersion = SquashUtil.getHead(this);
			// Base slots between this size and the head's size are cut off by setSize below, so
			// their non-empty values are handed to the discard procedure first.
			for (int index = versionSize; index < latestVersion.size(); index++) {
				long latestValue = base.getValue(index);
				if (latestValue != emptyValue) {
					// The latest value will be overridden by this transition value
					// but we give the developer a chance to clean if he wishes.
					discardProc.execute(latestValue);
				}
			}
		}

		// Be careful: the size of the base might be higher than the size it should have for this version
		// Specifically when the version has been obtain at a latest epochId where another new version has been modified
		base.setSize(versionSize);
		// This version becomes the newest, reading only from the base.
		setTransition(null);
	}

	/**
	 * Marks a discarded version. Any attempt to read its delta or move past it throws.
	 */
	protected static class TombStoneLongArrayTransition extends LongArrayTransition {

		public TombStoneLongArrayTransition(LongArrayVersion version) {
			super(version, null);
		}

		@Override
		public TIntLongMap getDelta() {
			throw new DiscardedEpochException(this.version.getEpoch());
		}

		@Override
		public LongArrayVersion getVersion() {
			throw new DiscardedEpochException(this.version.getEpoch());
		}
	}

	/**
	 * Basic implementation of a {@link Transition} for an {@link LongArrayVersion}.
	 */
	public static class LongArrayTransition extends Transition<LongArrayVersion> implements ILongArrayTransition {

		protected final TIntLongMap delta;

		public LongArrayTransition(LongArrayVersion next, TIntLongMap delta) {
			super(next);
			this.delta = delta;
		}

		@Override
		public TIntLongMap getDelta() {
			return delta;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Next: ").append(this.version);
			sb.append(", Delta: {");
			if (null != this.delta) {
				// Prints at most 10 entries. The counter is held in an array so the anonymous
				// procedure can decrement it.
				final int[] count = new int[]{10};
				delta.forEachEntry(new TIntLongProcedure() {
					@Override
					public boolean execute(int key, long value) {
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

	protected IMemoryStatistic getTransitionMemoryStatistic() {
		long onHeapMemory = 0;
		for (ILongArrayTransition transition = getTransition();
				null != transition;
				transition = transition.getVersion().getTransition()
				) {
			final TIntLongMap delta = transition.getDelta();
			// estimated footprint of the delta map
			onHeapMemory += (long) (64 + delta.size() * 12);

		}
		return new DefaultMemoryStatistic.Builder()
				.withName("Transition")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0L, onHeapMemory)
				.withAttribute("usedByVersion", true)
				.build();
	}

	@Override
	public ISquashableLongArrayVersion rewrite(IEpoch newEpoch,
			IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
		// Same size on the rewritten base. The transition's delta map is shared with the new
		// version, not copied.
		LongArrayVersion newVersion = new LongArrayVersion(newEpoch, rewriteContext.getRewrittenBase(this.base), this.size);
		LongArrayTransition currentTransition = this.getTransition();
		if (null != currentTransition) {
			LongArrayVersion nextVersion = rewriteContext.getRewrittenVersionForTransition(currentTransition.getVersion());
			newVersion.setTransition(new LongArrayTransition(nextVersion, currentTransition.getDelta()));
		}

		// keep it as the oldest and unlock it
		newVersion.markAsOldestVersion();
		return newVersion;
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		baseConsumer.accept(base);
	}

}
