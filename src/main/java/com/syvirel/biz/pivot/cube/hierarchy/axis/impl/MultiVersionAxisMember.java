package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import static com.selsaren.util.impl.UnsafeUtil.compareAndSwapInt;
import static com.selsaren.util.impl.UnsafeUtil.compareAndSwapObject;
import static com.selsaren.util.impl.UnsafeUtil.getFieldOffset;

import com.selsaren.util.IRangeUnion.Range;
import com.selsaren.util.impl.RangeUtil;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.fwk.ordering.IComparator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.LongUnaryOperator;
import java.util.stream.Stream;

/**
 * Standard implementation of {@link IMultiVersionAxisMember}.
 *
 */
public class MultiVersionAxisMember implements IMultiVersionAxisMember {

	/**
	 * Field offset used by the compare-and-swap loops in addChild and removeChild, because
	 * incrementing the volatile count with ++ is not atomic.
	 */
	static final long CHILDREN_COUNT_OFFSET = getFieldOffset( MultiVersionAxisMember.class , "childrenCount" );

	static final long RANGES_OFFSET = getFieldOffset( MultiVersionAxisMember.class , "ranges" );

	/**
	 * Marker for a fully discarded member. tryEnsureExist detects it by a first range starting at
	 * -1 and then refuses to add a new range.
	 */
	protected static final Range OBSOLETE_RANGE = new Range(-1, -1);

	protected final IAxisMember underlying;

	protected final MultiVersionAxisMember parent;

	/** The epoch ranges in which this member exists, the latest one last */
	protected volatile Range[] ranges;

	protected final NavigableMap<Object, MultiVersionAxisMember> children;

	protected long contributorsCount = 0;

	protected volatile int childrenCount = 0;

	protected int latestChildrenCount = 0;

	/**
	 * Creates an instance of type {@link MultiVersionAxisMember}.
	 *
	 * @param discriminator See {@link IAxisMember#getDiscriminator()}.
	 * @param name See {@link IAxisMember#getName()}.
	 * @param epoch the epoch from which the member exists, see {@link #createNewRange(long, long)}
	 * @param levelInfo {@link IAxisMember#getLevelInfo()}
	 * @param parent See {@link #getParent()}
	 * @param comparator used for sorting children members
	 * @param deepestLevelOrdinal the ordinal of the deepest level in the hierarchy.
	 *   This is used for checking if this axis member will have any children,
	 *   and allocating its {@link #children} field if it will.
     */
	public MultiVersionAxisMember(
			Object discriminator,
			String name,
			long epoch,
			ILevelInfo levelInfo,
			MultiVersionAxisMember parent,
			IComparator<Object> comparator,
			int deepestLevelOrdinal
	) {
		final IAxisMember parentId = null == parent ? null : parent.getUnderlying();
		// Link underlying and parent accordingly
		this.underlying = new AxisMember(discriminator, name, levelInfo, parentId);
		this.parent = parent;

		// create the map only if the level is not the deepest one of the model
		if (underlying.getLevelInfo().getOrdinal() < deepestLevelOrdinal) {
			this.children = new ConcurrentSkipListMap<>(comparator);
		} else {
			this.children = Collections.emptyNavigableMap();
		}
		// A new member is open-ended: it exists from the given epoch up to Long.MAX_VALUE until
		// setEndEpoch closes it.
		this.ranges = new Range[] { createNewRange(epoch, Long.MAX_VALUE) };
	}

	protected Range createNewRange(long from, long to) {
		return new Range(from, to);
	}

	protected Range[] createObsoleteRanges() {
		return new Range[] { OBSOLETE_RANGE };
	}

	@Override
	public IAxisMember getUnderlying() {
		return underlying;
	}

	/**
	 * @return the {@link #parent}
	 */
	@Override
	public IMultiVersionAxisMember getParent() {
		return this.parent;
	}

	@Override
	public boolean exists(long epoch) {
		// Read the volatile array once, so every check below uses the same snapshot while other
		// threads swap it.
		final Range[] array = ranges;
		final Range latest = array[array.length - 1];
		// Ranges are ordered with the latest last, so an epoch past the latest end cannot lie in
		// any earlier range.
		if (latest.to < epoch) {
			return false;
		} else if (latest.contain(epoch)) {
			return true;
		}
		if (array.length == 1) {
			return false;
		}
		return RangeUtil.contains(array, epoch);
	}

	@Override
	public boolean exists(long fromEpoch, long toEpoch) {
		final Range[] array = ranges;
		final Range latest = array[array.length - 1];
		// If the window starts after the latest range ends, no earlier range can overlap it.
		// Otherwise the window overlaps the latest range exactly when it ends at or after that
		// range's start.
		if (fromEpoch <= latest.to) {
			if (latest.from <= toEpoch) {
				return true;
			}
			if (array.length == 1) {
				return false;
			}
			return RangeUtil.intersect(array, fromEpoch, toEpoch);
		}
		return false;
	}

	protected enum MemberState {
		ALREADY_EXISTS,
		CREATED,
		IS_OBSOLETE
	}

	protected MemberState tryEnsureExist(long epoch) {
		final Range range = getLatestRange();
		// An open latest range ends at Long.MAX_VALUE and never passes this test. A range is only
		// appended after the member was ended before the epoch.
		if (range.to < epoch) {
			Range[] array;
			Range[] newArray;
			do {
				array = ranges;
				// Checked inside the loop because discard may swap in the obsolete marker between
				// retries.
				if (-1 == array[0].from) {
					return MemberState.IS_OBSOLETE;
				}
				// Copy-on-write: a published array is never modified, and readers holding the old
				// one stay consistent.
				newArray = Arrays.copyOf(array, array.length + 1);
				newArray[array.length] = createNewRange(epoch, Long.MAX_VALUE);
			} while (!compareAndSwapRanges(this, array, newArray));
			return MemberState.CREATED;
		}

		// the member already exists
		return MemberState.ALREADY_EXISTS;
	}

	/**
	 * Ends the latest range of this member just before the given epoch.
	 *
	 * @param epoch the first epoch at which the member no longer exists
	 * @return true if the member only existed from the given epoch and has no other range left
	 */
	protected boolean setEndEpoch(long epoch) {
		Range[] array;
		Range[] newArray;
		do {
			array = ranges;
			int latestIndex = array.length - 1;
			final Range latest = array[latestIndex];
			// Example: latest [5, MAX] and epoch 9 give [5, 8]. When the epoch equals the latest
			// start, the range would be empty and is dropped instead. If it was the only range,
			// true is returned and the ranges are left unchanged.
			if (latest.from < epoch) {
				assert Long.MAX_VALUE == latest.to : this.toString() + " endEpoch=" + epoch; // no double deletion
				newArray = Arrays.copyOf(array, array.length);
				newArray[latestIndex] = createNewLatestRange(latest, latest.from, epoch - 1);
			} else {
				assert epoch == latest.from : this.toString() + " endEpoch=" + epoch;
				if (array.length == 1) {
					return true;
				}
				newArray = Arrays.copyOf(array, array.length - 1);
			}
		} while (!compareAndSwapRanges(this, array, newArray));
		return false;
	}

	protected Range createNewLatestRange(Range latestRange, long from, long to) {
		return createNewRange(from, to);
	}

	protected Range getLatestRange() {
		Range[] array = ranges;
		return array[array.length - 1];
	}

	@Override
	public IMultiVersionAxisMember getChild(Object discriminator) {
		return children.get(discriminator);
	}

	@Override
	public IMultiVersionAxisMember retrieveChild(long epoch, String name) {
		for (MultiVersionAxisMember mvChild : children.values()) {
			// Children with that name that do not exist at the epoch are skipped, and the search
			// goes on.
			if (mvChild.getUnderlying().getName().equals(name) && mvChild.exists(epoch)) {
				return mvChild;
			}
		}
		return null;
	}

	@Override
	public Collection<? extends IMultiVersionAxisMember> getChildren() {
		return children.values();
	}

	@Override
	public Iterator<? extends IMultiVersionAxisMember> getChildrenIterator() {
		return children.values().iterator();
	}

	@Override
	public Iterator<? extends IMultiVersionAxisMember> getReverseChildrenIterator() {
		return children.descendingMap().values().iterator();
	}

	@Override
	public int getChildrenCount() {
		return this.childrenCount;
	}

	@Override
	public boolean isLeaf(long epoch) {
		if (children.isEmpty())
			return true;

		for (MultiVersionAxisMember each : children.values()) {
			if (each.exists(epoch))
				return false;
		}
		return true;
	}

	/**
	 * Discards the given versions from this member and, recursively, from its children.
	 *
	 * @param deallocatedVersions the versions to discard
	 * @return true if this member no longer exists in any version
	 */
	@Override
	public boolean discard(final Range deallocatedVersions) {
		boolean discard = false;
		Range[] array;
		Range[] newArray;
		do {
			array = ranges;
			newArray = RangeUtil.discard(array, deallocatedVersions);
			// RangeUtil.discard returns the same array when nothing changes and null when nothing
			// remains. The flag is recomputed on every retry because each attempt may see a
			// different array.
			if (array == newArray) {
				break;
			}
			if (null == newArray) {
				newArray = createObsoleteRanges();
				discard = true;
			} else {
				discard = false;
			}
		} while (!compareAndSwapRanges(this, array, newArray));

		// A fully discarded member returns before visiting its children. Its parent removes it
		// from the tree.
		if (discard) {
			return true;
		}
		// Removing while iterating is allowed by the weakly consistent iterator of the concurrent
		// map.
		for (MultiVersionAxisMember each : children.values()) {
			if (each.discard(deallocatedVersions)) {
				removeChild(each);
			}
		}
		return false;
	}

	public void addChild(MultiVersionAxisMember member) {
		// The count only grows when the discriminator was new. Replacing an existing entry leaves
		// it unchanged.
		if (null == children.put(member.getUnderlying().getDiscriminator(), member)) {
			int current;
			while (!compareAndSwapInt(this, CHILDREN_COUNT_OFFSET, current = this.childrenCount, current + 1)) {
				// retry
			}
		}
	}

	public void removeChild(MultiVersionAxisMember member) {
		// The two-argument remove only succeeds if this exact member is still mapped, so a
		// replaced entry is never counted twice.
		if (children.remove(member.getUnderlying().getDiscriminator(), member)) {
			int current;
			while (!compareAndSwapInt(this, CHILDREN_COUNT_OFFSET, current = this.childrenCount, current - 1)) {
				// retry
			}
		}
	}

	public int getDepth() {
		return this.underlying.getDepth();
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		return super.equals(obj);
	}

	/*
	 *	@see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(" [underlying=");
		sb.append(Arrays.toString(underlying.getObjectPath()));
		sb.append(", contributorsCount=");
		sb.append(contributorsCount);
		sb.append(", ranges=");
		sb.append(Arrays.toString(ranges));
		sb.append(']');
		return sb.toString();
	}

	protected static final boolean compareAndSwapRanges(MultiVersionAxisMember member, Range[] expected, Range[] updated) {
		return compareAndSwapObject(member, RANGES_OFFSET, expected, updated);
	}

	/**
	 * Rewrite the epochs in {@link #ranges} using the given operator.
	 * @param mapper The epoch re-writing operator.
	 */
	protected void rewriteEpoch(final LongUnaryOperator mapper) {
		// Every bound is mapped, including the Long.MAX_VALUE end of an open range and the -1
		// bounds of the obsolete marker. Children are rewritten recursively.
		final Range[] newRanges = Stream.of(ranges)
			.map(r -> new Range(mapper.applyAsLong(r.from), mapper.applyAsLong(r.to)))
			.toArray(Range[]::new);
		this.ranges = newRanges;
		this.children.values().forEach(child -> child.rewriteEpoch(mapper));
	}
}
