package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.biz.pivot.cube.hierarchy.axis.impl.IAxisHierarchyBase;
import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.monitoring.memory.IOnHeapMemoryQuantifier;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

/**
 * Axis hierarchy abstract implementation.
 * 
 * 
 */
public abstract class AAxisHierarchyBase implements IAxisHierarchyBase, IPivotBaseTreeRewriting<AAxisHierarchyBase> {
	
	/** An epoch ID representing an infinite end date. */
	public static final long NO_END = Long.MAX_VALUE;
	
	/**
	 * Accepts members that still exist at NO_END, that is, members alive in the latest state. One
	 * instance is shared because the predicate holds only an immutable epoch.
	 */
	protected static final Predicate<IMultiVersionAxisMember> ALIVE_PREDICATE = new EpochPredicate(NO_END);
	
	/** The hierarchy info */
	protected final IHierarchyInfo hierarchyInfo;

	/** Simple names of the levels */
	protected List<ILevelInfo> levelInfos;

	/** List of levels. Defines their cardinality */
	protected List<? extends ILevel> levels;

	/** Number of leaf-members at each level */
	protected int[] mdxLeafMemberCount;
	/**
	 * For each level: List of pairs of start/stop ids of the ranges where leaf
	 * members are present
	 */
	protected AtomicReferenceArray<IRangeUnion.Range[]> hasMdxLeafMember;

	/** Dictionaries used to encode the members of the hierarchy */
	protected final IWritableDictionary<Object>[] levelDictionaries;

	/**
	 * Main constructor
	 *
	 * @param hierarchyInfo the hierarchy info
	 * @param levelDictionaries the dictionaries of the levels
	 */
	protected AAxisHierarchyBase(
			IHierarchyInfo hierarchyInfo,
			IWritableDictionary<Object>[] levelDictionaries) {
		this.hierarchyInfo = hierarchyInfo;
		// The dictionaries array is kept as given. levelInfos, levels, mdxLeafMemberCount and
		// hasMdxLeafMember are not set here, so subclasses must assign them before the getters and
		// statistics methods are used.
		this.levelDictionaries = levelDictionaries;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	@Override
	public List<ILevelInfo> getLevelInfo() {
		return levelInfos;
	}

	@Override
	public List<? extends ILevel> getLevels() {
		return levels;
	}

	@Override
	public int[] getMdxLeafMemberCount() {
		return mdxLeafMemberCount;
	}

	@Override
	public IRangeUnion.Range[] getMdxLeafMemberRange(int lvlOrdinal) {
		// An ordinal outside the array throws IndexOutOfBoundsException, and a slot that was never
		// set yields null.
		return hasMdxLeafMember.get(lvlOrdinal);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Predicate<IMultiVersionAxisMember> epochPredicate, int depthOrdinal) {

		final List<IAxisMember> result = new ArrayList<>();

		// Drains the filtered iterator into a new list, so the result is empty rather than null
		// when no member matches.
		membersIterator(epochPredicate, depthOrdinal).forEachRemaining(result::add);

		return result;
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Predicate<IMultiVersionAxisMember> epochPredicate, String[] stringPath) {

		final List<IAxisMember> result = new ArrayList<>();

		membersIterator(epochPredicate, stringPath).forEachRemaining(result::add);

		return result;
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath) {

		final List<IAxisMember> result = new ArrayList<>();

		membersIterator(epochPredicate, objectPath).forEachRemaining(result::add);

		return result;

	}

	@Override
	public AxisHierarchy asAxisHierarchy() {
		// Builds a new AxisHierarchy on every call from the current levelInfos.
		return new AxisHierarchy(getHierarchyInfo(), levelInfos);
	}
	
	@Override
	public IMemoryStatistic getMemoryStatistic(IAxisHierarchyVersion version) {
		final IMemoryStatisticBuilder builder = createDefaultStatisticBuilder();
		// The result holds one child statistic per level, combining the members of the given
		// version with this hierarchy's dictionaries.
		return builder.withChildren(computeLevelStats(version, levelDictionaries)).build();
	}
	
	/**
	 * @return The default memory statistic builder for this hierarchy.
	 */
	protected IMemoryStatisticBuilder createDefaultStatisticBuilder() {
		return new DefaultMemoryStatistic
				.Builder()
				.withName("Hierarchy")
				.withCreatorClasses(getClass())
				.withAttribute("id", HierarchyIdentifier.toDescription(
						this.hierarchyInfo.getDimensionInfo().getName(),
						this.hierarchyInfo.getName()));
	}
	
	/**
	 * Computes the memory footprint of all levels of this hierarchy.
	 * @param version the version for which to compute the statistics
	 * @param dictionaries the dictionaries of the levels
	 * @return The array of {@link IMemoryStatistic statistics} for each hierarchy level.
	 */
	protected IMemoryStatistic[] computeLevelStats(final IAxisHierarchyVersion version,
			final IDictionary<?>[] dictionaries) {
		final IMemoryStatistic[] memberStats = computeMemberMemoryStats(version);
		final IMemoryStatistic[] dictionaryStat = computeDictionaryMemoryStats(dictionaries);

		// Both arrays are indexed by level ordinal and paired by index below, with names taken
		// from getLevels(). All three must therefore have the same length.
		assert memberStats.length == dictionaryStat.length;

		final IMemoryStatistic[] levelStats = new IMemoryStatistic[memberStats.length];
		final List<? extends ILevel> levels = getLevels();
		for (int i = 0; i < levelStats.length; ++i) {
			final ILevel level = levels.get(i);
			final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic
					.Builder()
					.withName("Level")
					.withCreatorClasses(getClass())
					.withAttribute("id", LevelIdentifier.toDescription(
							getHierarchyInfo().getDimensionInfo().getName(),
							getHierarchyInfo().getName(),
							level.getName()))
					.withChild(memberStats[i]);
			// A level without a dictionary has a null slot and gets only its member statistic.
			if (dictionaryStat[i] != null) {
				builder.withChild(dictionaryStat[i]);
			}
			levelStats[i] = builder.build();
		}
		return levelStats;
	}
	
	/**
	 * Computes the memory statistic for all leaves at each level.
	 *
	 * @param version
	 *            The version for which to compute the statistic.
	 * @return The array of statistic, ordered in the levels order.
	 */
	protected IMemoryStatistic[] computeMemberMemoryStats(IAxisHierarchyVersion version) {
		final IOnHeapMemoryQuantifier<IPair<IAxisHierarchyVersion, ILevel>> pluginValue = getOnHeapMemoryPlugin();

		final List<? extends ILevel> levelInfo = getLevels();

		final IMemoryStatistic[] memberStats = new IMemoryStatistic[levelInfo.size()];
		for (ILevel level : levelInfo) {
			// The statistic is stored at the level's ordinal rather than at its position in the
			// list, so the array is in ordinal order. An ordinal at or above the level count would
			// throw.
			final long memberSize = pluginValue.computeStatistics(new Pair<>(version, level));
			final IMemoryStatistic levelStatistic = new DefaultMemoryStatistic.Builder()
					.withName("Members")
					.withCreatorClasses(getClass())
					.withMemoryFootPrint(0, memberSize)
					.withAttribute("memberCount", version.estimateLevelCardinality(level.getOrdinal()))
					.build();
			memberStats[level.getOrdinal()] = levelStatistic;
		}
		return memberStats;
	}
	
	/**
	 * Retrieves the {@link IOnHeapMemoryQuantifier} plugin used to compute the memory footprint of
	 * axis members.
	 * 
	 * @return The plugin.
	 */
	@SuppressWarnings("unchecked")
	protected IOnHeapMemoryQuantifier<IPair<IAxisHierarchyVersion, ILevel>> getOnHeapMemoryPlugin() {
		// This relies on the plugin registered under HIERARCHY_MEMBER accepting
		// (version, level) pairs.
		final IOnHeapMemoryQuantifier<IPair<IAxisHierarchyVersion, ILevel>> pluginValue = Registry
				.getPlugin(IOnHeapMemoryQuantifier.class)
				.valueOf("HIERARCHY_MEMBER");

		// A missing plugin fails fast instead of producing partial statistics.
		if (pluginValue != null) {
			return pluginValue;
		}
		throw new InternalServiceException("Cannot find a plugin value for " +
				IOnHeapMemoryQuantifier.class.getSimpleName() +
				" with the key HIERARCHY_MEMBER" +
				". This is required to compute memory statistics for Hierarchies.");
	}

	/**
	 * Computes the memory statistic for each dictionary.
	 *
	 * @param dictionaries
	 *            The dictionaries for which to compute the statistics.
	 * @param <T> type of the elements
	 * @return The array of statistics, in the same order as the dictionaries.
	 */
	protected <T extends IDictionary<?>> IMemoryStatistic[] computeDictionaryMemoryStats(T[] dictionaries) {
		IMemoryStatistic[] dictionaryStats = new IMemoryStatistic[dictionaries.length];
		for (int lvlOrdinal = 0; lvlOrdinal < dictionaries.length; lvlOrdinal++) {
			final IDictionary<?> dictionary = dictionaries[lvlOrdinal];
			// A null dictionary leaves its slot null, and computeLevelStats skips that slot.
			if (dictionary != null) {
				dictionaryStats[lvlOrdinal] = dictionary.getMemoryStatistic().setName("Dictionary");
			}
		}
		return dictionaryStats;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName());
		b.append("(info=").append(getHierarchyInfo());
		b.append(')');
		return b.toString();
	}
	
	/**
	 * Retrieves an iterator on the children of the given parent.
	 * 
	 * @param v The parent.
	 * @param epochPredicate Predicate argument to filter the members that will be accepted or discarded.
	 * 
	 * @return An iterator on these children.
	 */
	protected static Iterator<? extends IAxisMember> getChildrenIterator(IMultiVersionAxisMember v, Predicate<IMultiVersionAxisMember> epochPredicate) {

		// Members are read through the live children iterator, so discarding members during this
		// iteration gives unpredictable results. Each accepted multi-version member is unwrapped
		// to its underlying axis member.
		return new AEpochFilterIterator<IAxisMember>(epochPredicate, v.getChildrenIterator()) {

			/** {@inheritDoc} */
			@Override
			protected IAxisMember getResult() {
				return next.getUnderlying();
			}
		};
	}

	/**
	 * Filters the given {@link IMultiVersionAxisMember axis member} {@link Iterator iterator} with the given predicate.
	 *
	 * @param members The members to filter.
	 * @param epochPredicate Predicate argument to filter the members that will be accepted or discarded.
	 *
	 * @return The iterator.
	 */
	protected static <T extends IMultiVersionAxisMember> Iterator<T> multiVersionIterator(final Iterator<T> members,
			final Predicate<IMultiVersionAxisMember> epochPredicate) {
		return new AEpochFilterIterator<T>(epochPredicate, members) {
			/** {@inheritDoc} */
			@SuppressWarnings("unchecked")
			@Override
			protected T getResult() {
				// The cast holds because next only ever holds elements taken from the Iterator<T>
				// passed in.
				return (T) next;
			}
		};
	}

	/**
	 * An iterator that filters members based in their epoch validity : deleted members and members that did not exist
	 * for the given epoch are filtered out.
	 * 
	 * @param <M> the type of members.
	 *
	 */
	public static abstract class AEpochFilterIterator<M> implements Iterator<M> {

		/** The predicate that accepts or rejects members. */
		protected final Predicate<IMultiVersionAxisMember> epochPredicate;

		/** The decorated child iterator. */
		protected final Iterator<? extends IMultiVersionAxisMember> it;

		/** The current member being tested. */
		protected IMultiVersionAxisMember next;

		/**
		 * Constructor.
		 * 
		 * @param epochPredicate The predicate that accepts or rejects members.
		 * @param it The decorated child iterator.
		 */
		protected AEpochFilterIterator(Predicate<IMultiVersionAxisMember> epochPredicate, Iterator<? extends IMultiVersionAxisMember> it) {
			this.epochPredicate = epochPredicate;
			this.it = it;
			// This is a look-ahead: the first accepted member is found at construction, so hasNext
			// only has to check next. Both fields must be assigned before this call, because
			// advance reads them.
			advance();
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasNext() {
			return null != next;
		}

		/** {@inheritDoc} */
		@Override
		public M next() {
			if (null == next) {
				throw new NoSuchElementException();
			}
			// The result is read before advance overwrites next. Swapping these two calls would
			// return the following member and skip the current one.
			final M r = getResult();
			advance();
			return r;
		}

		/**
		 * Searches the next accepted member.
		 * 
		 * @return True if an accepted member has been found, false if the end if reached.
		 */
		protected boolean advance() {

			// Search the next delivered member in the iterator;
			while (it.hasNext()) {
				// Rejected members are consumed and skipped. If the predicate never matches, the
				// whole underlying iterator is exhausted at the first advance.
				final IMultiVersionAxisMember mv = it.next();
				if (epochPredicate.test(mv)) {
					next = mv;
					return true;
				}
			}

			// A null next marks the end: hasNext then stays false and next() throws
			// NoSuchElementException.
			next = null;
			return false;
		}

		/**
		 * @return The result of the iteration.
		 */
		protected abstract M getResult();

		/**
		 * {@link #remove() Remove} is not supported on {@link AEpochFilterIterator}.
		 * {@inheritDoc}
		 * 
		 * @throws UnsupportedOperationException always.
		 */
		@Override
		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException("Not supported");
		}

	}

	/**
	 * Predicate to test for the existence of an axis member at a given epoch.
	 */
	protected static class EpochPredicate implements Predicate<IMultiVersionAxisMember> {

		/** The tested epoch. */
		protected final long epoch;

		/**
		 * Constructor.
		 * 
		 * @param epoch The tested epoch.
		 */
		public EpochPredicate(long epoch) {
			this.epoch = epoch;
		}

		@Override
		public boolean test(IMultiVersionAxisMember objectToTest) {
			// With NO_END as the epoch, this asks whether the member is alive in the latest state.
			return objectToTest.exists(epoch);
		}

	}

}
