package com.syvirel.biz.pivot.contribution.impl;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.contribution.impl.PreAggregatedHierarchyContributionTask;
import com.selsaren.agg.ITimestamp;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.QfsLists;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.contribution.IContributionTask;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.ALevel;
import com.syvirel.biz.pivot.cube.impl.MultiVersionCube;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.StampedLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;

/**
 * A {@link IContributionPipeline} implementation based on the Fork&Join framework.
 */
public class HierarchyContributionPipeline implements IContributionPipeline {

	/** Hierarchical mapping */
	private final IHierarchicalMapping mapping;
	protected final List<IHierarchyCollector> hierarchyAddsCollectors;
	protected final List<IHierarchyCollector> hierarchyRemovalsCollectors;
	protected final List<StampedLock> collectorLocks;

	private final List<BiFunction<IRecordBlock<? extends IRecordReader>, IRecordBlock<? extends IRecordReader>, IContributionTask>> taskCreators;
	private final List<Function<IPointAggregateStore, IContributionTask>> preAggTaskCreators;

	/**
	 * Constructor.
	 *
	 * @param mapping                      The mapping between the cube and its sources
	 * @param hierarchyAddsCollectors      The hierarchy collectors tracking the additions
	 * @param hierarchyRemovalsCollectors  The hierarchy collectors tracking the removals
	 */
	public HierarchyContributionPipeline(
			IHierarchicalMapping mapping,
			Collection<? extends IHierarchyCollector> hierarchyAddsCollectors,
			Collection<? extends IHierarchyCollector> hierarchyRemovalsCollectors) {
		// Adds and removals collectors are paired by index, so both lists must be the same size.
		if (hierarchyAddsCollectors.size() != hierarchyRemovalsCollectors.size()) {
			throw new IllegalStateException("There are " + hierarchyAddsCollectors.size()
					+ " adds collectors and " + hierarchyRemovalsCollectors.size() + " removals collectors.");
		}

		this.mapping = mapping;

		final int count = hierarchyAddsCollectors.size();
		// The lists are copied so the index pairing cannot shift if the caller's collections
		// change later.
		this.hierarchyAddsCollectors = List.copyOf(hierarchyAddsCollectors);
		this.hierarchyRemovalsCollectors = List.copyOf(hierarchyRemovalsCollectors);
		// There is one lock per hierarchy. The fact and pre-aggregated tasks for the same index
		// share it, so all updates to one collector pair go through the same lock.
		this.collectorLocks = QfsLists.of(count, i -> new StampedLock());

		// Contributed levels and their dictionaries are resolved once per hierarchy here, not on
		// every contribution.
		this.taskCreators = QfsLists.of(count, i -> {
			final IHierarchyCollector addCollector = this.hierarchyAddsCollectors.get(i);
			final IHierarchyCollector removalCollector = this.hierarchyRemovalsCollectors.get(i);

			final int[] contributedLevels = collectContributedLevels(this.mapping, addCollector.getOrdinal());
			final IDictionary<Object>[] levelDictionaries = collectLevelDictionaries(this.mapping, addCollector.getOrdinal(), contributedLevels);

			final StampedLock collectorLock = this.collectorLocks.get(i);

			return (adds, removals) -> new DictionarizedHierarchyFactContributionTask(adds, removals, contributedLevels, levelDictionaries, addCollector, removalCollector, collectorLock);
		});

		this.preAggTaskCreators = QfsLists.of(count, i -> {
			final IHierarchyCollector contribCollector = this.hierarchyAddsCollectors.get(i);
			final IHierarchyCollector removalCollector = this.hierarchyRemovalsCollectors.get(i);
			final StampedLock collectorLock = this.collectorLocks.get(i);

			return (adds) -> new PreAggregatedHierarchyContributionTask(
					collectorLock,
					contribCollector,
					removalCollector,
					adds,
					adds.getAggregates().getCountColumnIndex(),
					this.mapping);
		});
	}

	private static int[] collectContributedLevels(
			IHierarchicalMapping hierarchicalMapping,
			int hierarchyOrdinal) {
		// Keep only the levels of this hierarchy that are contributed to
		final List<? extends ILevelInfo> levelInfo = hierarchicalMapping.getLevels(hierarchyOrdinal);
		// Ordinals stay in level order, and collectLevelDictionaries relies on that order.
		return levelInfo.stream()
				.filter(info -> info.getClassificationType().shouldBeContributedTo())
				.mapToInt(ILevelInfo::getOrdinal)
				.toArray();
	}

	private static IDictionary<Object>[] collectLevelDictionaries(
			IHierarchicalMapping mapping,
			int hierarchyOrdinal,
			int[] contributedLevels) {
		// The result is aligned with contributedLevels by index: entry i decodes the members of
		// level contributedLevels[i].
		return IntStream.of(contributedLevels)
				.map(levelOrdinal -> mapping.getCoordinate(hierarchyOrdinal, levelOrdinal))
				.mapToObj(coord -> mapping.getDictionaries()[coord])
				.toArray(IDictionary[]::new);
	}

	// -- Pipeline core. --

	@Override
	public void performContributions(
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> adds,
			final IRecordBlock<? extends IRecordReader> removals,
			final List<int[]> dropConditionsFields,
			ITimestamp timestamp,
			final CountedCompleter<?> parent) throws ContributionException {

		final int numCollectors = this.hierarchyAddsCollectors.size();
		IContributionTask[] tasks = new IContributionTask[numCollectors];

		for (int i = 0; i < numCollectors; i++) {
			// Building a task already reads and merges every record, so that work runs on the
			// calling thread before submission.
			tasks[i] = this.taskCreators.get(i).apply(adds, removals);
		}
		HierarchyPipelineTask task = new HierarchyPipelineTask(parent, tasks);

		// The pending count is raised before submission so the parent cannot complete while this
		// task is still outstanding.
		if (null != parent) {
			parent.addToPendingCount(1);
		}
		QfsThreadPool.trySubmit(task);
	}

	@Override
	public void performPreAggregatedContributions(
			int partitionId,
			IAggregateQueryResult adds,
			ITimestamp timestamp,
			CountedCompleter<?> parent) {
		final int numCollectors = this.hierarchyAddsCollectors.size();
		IContributionTask[] tasks = new IContributionTask[numCollectors];

		for (int i = 0; i < numCollectors; i++) {
			tasks[i] = this.preAggTaskCreators.get(i).apply(adds.getPointAggregateStore());
		}
		final HierarchyPipelineTask task = new HierarchyPipelineTask(parent, tasks);

		if (null != parent) {
			parent.addToPendingCount(1);
		}
		QfsThreadPool.trySubmit(task);
	}

	// -- Task Classes --

	static class HierarchyPipelineTask extends CancellableCountedCompleter<Void> {

		protected final IContributionTask[] tasks;

		public HierarchyPipelineTask(
				CountedCompleter<?> completer,
				IContributionTask[] tasks) {
			super(completer);
			this.tasks = tasks;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Unfinished tasks are kept in tasks[0, tasksRemaining). A finished one is nulled and
			// swapped past that range.
			int tasksRemaining = tasks.length;
			while (tasksRemaining > 0) {
				boolean successfulTryPerform = false;
				for (int i = 0; i < tasksRemaining; i++) {
					// This is a while rather than an if because the swap moves an untried task
					// into slot i, and that task must be tried too.
					while (i < tasksRemaining && tasks[i].tryPerform()) {
						successfulTryPerform = true;
						// Mark the batch as done by removing the reference
						// to avoid [perform] to be called again.
						tasks[i] = null;
						tasksRemaining--;
						QfsArrays.swap(tasks, i, tasksRemaining);
					}
				}

				// A whole pass without progress means every remaining lock is busy. Blocking on
				// one task avoids spinning, and the random pick spreads threads across different
				// hierarchies.
				if (!successfulTryPerform) {
					// We could not make progress with tryPerform for any of the tasks
					// Perform a blocking perform (a simple wait on lock) on a randomly selected task
					final int taskId = ThreadLocalRandom.current().nextInt(tasksRemaining);
					tasks[taskId].perform();
					tasksRemaining--;
					tasks[taskId] = null;
					QfsArrays.swap(tasks, taskId, tasksRemaining);
				}
			}
		}
	}

	/**
	 * Contribution task, applying all the corresponding records to the dictionary before updating the collectors.
	 */
	protected static class DictionarizedHierarchyFactContributionTask extends AHierarchyContributionTask {

		/** A dictionary of unique hierarchy locations and the aggregated number of contributions in each location. */
		private final IWritableDictionary<int[]> contributionsDictionary;

		/** Do not allocate a new buffer for each member. */
		private final Object[] objectMemberPathCache;

		/** A dictionary per contributed level. Allows to transform a point member into an object path. */
		private final IDictionary<Object>[] levelDictionaries;

		/**
		 * The contribution buffer.
		 * <ul>
		 * <li>Each position in this array refers to the {@link #contributionsDictionary} key with the same position.</li>
		 * <li>Each value in this array indicates the number of contributions for this member.</li>
		 * </ul>
		 */
		private long[] contributionCounts;

		/**
		 * List of levels contributed to this hierarchy, level 0 being the top level.
		 */
		private final int[] contributedLevels;

		/**
		 * Constructor.
		 *
		 * @param adds             The records to add
		 * @param removals         The records to remove
		 * @param contributedLevels The point positions that concern this hierarchy
		 * @param levelDictionaries A dictionary per contributed level. Enabled rebasing a member to its objectual value.
		 * @param addCollector     The collector for addition
		 * @param removalCollector The collector for removal
		 * @param collectorLock    A lock on the collectors
		 */
		public DictionarizedHierarchyFactContributionTask(
				IRecordBlock<? extends IRecordReader> adds,
				IRecordBlock<? extends IRecordReader> removals,
				int[] contributedLevels,
				IDictionary<Object>[] levelDictionaries,
				IHierarchyCollector addCollector,
				IHierarchyCollector removalCollector,
				StampedLock collectorLock) {
			super(collectorLock, addCollector, removalCollector);
			// A null block counts as empty.
			final int totalNumberContributions = (adds == null ? 0 : adds.size()) + (removals == null ? 0 : removals.size());
			// The initial capacity is a quarter of all records, with a minimum of 8. For example,
			// 100 records give 25 and 20 records give 8.
			this.contributionsDictionary = createPathDictionary(Math.max(8, totalNumberContributions / 4));
			// Grown along with the number of unique paths in [contributionsDictionary]
			this.contributionCounts = new long[16];
			this.contributedLevels = contributedLevels;
			this.levelDictionaries = levelDictionaries;

			// Initialize the buffers
			try {
				// Contribution count: +1 for additions
				mergeContributions(adds, removalCollector, 1);
				// Contribution count: -1 for removals
				mergeContributions(removals, addCollector, -1);
			} catch (ContributionException ce) {
				throw new IxdaRoRuntimeException("Could not introspect records into members for hierarchy " + removalCollector, ce);
			}
			// The cache is sized to all levels of the hierarchy. Only the contributed-level slots
			// are written.
			this.objectMemberPathCache = new Object[this.addCollector.getLevels().size()];
		}


		/**
		 * Creates a dictionary which encodes and deduplicates the hierarchy locations of the contributions.
		 * <p>
		 * It can be overridden by subclasses to provide a different call semantics.
		 *
		 * @param capacity The initial capacity of the dictionary.
		 * @return the constructed dictionary
		 */
		protected IWritableDictionary<int[]> createPathDictionary(int capacity) {
			return new IntegerArrayDictionary(capacity);
		}

		/**
		 * The same cache array is overwritten for every member, so a collector must not keep a
		 * reference to it.
		 */
		protected void contributeMember(IHierarchyCollector collector, int[] pathBuffer, long contributionCount) throws ContributionException {
			undictionarizeMember(pathBuffer, this.objectMemberPathCache);
			collector.contributeMember(this.objectMemberPathCache, contributionCount);
		}

		/**
		 * Transforms a memberPath representing the point, ie the hierarchy position,
		 * of the members contributed to the hierarchy into a path of member objects.
		 *
		 * @param recordedPoint The member path, containing only the members contributed to this hierarchy
		 * @param memberBuffer  The buffer in which the path of member objects is written
		 */
		protected void undictionarizeMember(int[] recordedPoint, Object[] memberBuffer) {
			// Point position i holds a key of level contributedLevels[i]. Slots of non-contributed
			// levels are left untouched.
			for (int pointPosition = 0; pointPosition < recordedPoint.length; pointPosition++) {
				final int levelIndex = this.contributedLevels[pointPosition];
				memberBuffer[levelIndex] = this.levelDictionaries[pointPosition].read(recordedPoint[pointPosition]);
			}
		}

		/**
		 * Rollup the counts of each tuple of this {@link IContributionTask}'s tuples.
		 *
		 * @param contributions          The contributions to add to the batch
		 * @param collector              The collector whose levels are used to read the members.
		 * @param totalCountContribution The count added for each contribution
		 * @throws ContributionException if one or more members could not be read
		 */
		protected void mergeContributions(
				IRecordBlock<? extends IRecordReader> contributions,
				IHierarchyCollector collector,
				int totalCountContribution) throws ContributionException {
			if (contributions != null && contributions.size() > 0) {
				// Find out the number of unique paths we have in the contribution buffer before merging the new contributions
				int count = this.contributionsDictionary.size();
				MemberReader memberReader = MemberReader.from(collector, contributions.getRecordFormat());
				for (IRecordReader contribution : contributions) {
					if (memberReader.read(collector, contribution)) {
						int position = this.contributionsDictionary.map(memberReader.getBuffer());
						if (position >= count) {
							// The dictionary keeps the mapped buffer as its key. A new buffer is
							// needed before the next read so that key is not overwritten.
							memberReader.renewBuffer();
							// Increase the total number of unique paths
							count = position + 1;
							// Positions grow by one at a time, so a single doubling is always
							// enough.
							if (position >= this.contributionCounts.length) {
								this.contributionCounts = Arrays.copyOf(contributionCounts, this.contributionCounts.length << 1);
							}
						}
						this.contributionCounts[position] += totalCountContribution;
					}
				}
			}
		}

		@Override
		protected void doPerform() throws ContributionException {
			final String timer = MultiVersionCube.getTimer(this.addCollector.getHierarchyInfo());
			try {
				StopWatch.get().start(timer);
				final IDictionary<int[]> contributions = this.contributionsDictionary;
				final long[] currentContributionCounts = this.contributionCounts;
				// The counts array can be longer than the dictionary. Only entries below its size
				// are meaningful.
				final int memberCount = contributions.size();
				for (int m = 0; m < memberCount; m++) {
					final long cc = currentContributionCounts[m];
					// A net count of zero contributes nothing. A negative count goes to the
					// removal collector as a positive amount.
					if (cc > 0L) {
						this.contributeMember(this.addCollector, contributions.read(m), cc);
					} else if (cc < 0L) {
						this.contributeMember(this.removalCollector, contributions.read(m), -1L * cc);
					}
				}
			} finally {
				// The timer is stopped in finally so a failed contribution still closes it.
				StopWatch.get().stop(timer);
			}
		}
	}

	/**
	 * Internal class used to read members from a record.
	 */
	private static class MemberReader {
		/** record index of levels contributing to this hierarchy */
		private final int[] positions;
		/** level ordinals associated to the record indexes above */
		private final int[] levelOrdinals;

		/** a reusable buffer. */
		private int[] buffer;

		private MemberReader(int[] positions, int[] levelOrdinals) {
			// positions and levelOrdinals are parallel arrays, so index i of one must describe
			// index i of the other.
			if (positions.length != levelOrdinals.length) {
				throw new IllegalArgumentException(
						"Inconsistency between levels and positions: " + Arrays.toString(levelOrdinals) + " <> " + Arrays.toString(positions)
				);
			}
			this.positions = positions;
			this.levelOrdinals = levelOrdinals;
			this.buffer = new int[this.positions.length];
		}

		/**
		 * Creates a small utility class that help to introspect records into hierarchy members.
		 * It orders the reading logic, as well as serving as a buffer cache.
		 * Its usage is not thread-safe.
		 *
		 * @param hierarchyCollector The collector to contribute to
		 * @param recordFormat       the format of the record to read from.
		 * @return The member reader.
		 */
		public static MemberReader from(IHierarchyCollector hierarchyCollector, IRecordFormat recordFormat) {
			final List<? extends ILevel> levels = hierarchyCollector.getLevels();
			int[] levelOrdinals = levels.stream()
					.map(ILevel::getLevelInfo)
					.filter(levelInfo -> levelInfo.getClassificationType().shouldBeContributedTo())
					.mapToInt(ILevelInfo::getOrdinal).toArray();
			// Each ordinal is used as an index into the collector's level list, which requires
			// that ordinal to equal the level's position in that list.
			int[] positions = IntStream.of(levelOrdinals)
					.mapToObj(levels::get)
					.map(ILevel::getLevelInfo)
					.mapToInt(levelInfo -> {
						final int field = recordFormat.getFieldIndex(levelInfo.getSelectionField());
						// A missing selection field makes the reader fail when it is built, before
						// any record is read.
						if (field < 0) {
							throw new IllegalStateException("Cannot contribute a member from a non-existing field: " + levelInfo.getSelectionField());
						}
						return field;
					})
					.toArray();
			return new MemberReader(positions, levelOrdinals);
		}

		/**
		 * Replaces the buffer with a new one.
		 * This is necessary for instance when {@link IWritableDictionary#map(Object) mapping}
		 * the read data into a dictionary which does not copy the data internally.
		 */
		protected void renewBuffer() {
			this.buffer = new int[this.buffer.length];
		}

		/**
		 * Reads the corresponding members from a contribution record and place them into an internal member buffer.
		 * This buffer can then be {@link IWritableDictionary#map(Object) mapped} into a dictionary.
		 *
		 * @param collector   The collector to contribute to.
		 * @param recordReader The record reader to read a record from.
		 * @return True when all the corresponding members could be read from the record.
		 * @throws ContributionException if reading the value of one of the levels failed.
		 */
		public boolean read(IHierarchyCollector collector, IRecordReader recordReader) throws ContributionException {
			// The level counter is kept outside the loop so the catch block can name the level
			// that failed.
			int level = 0;
			try {
				while (level < this.positions.length) {
					final int fieldPosition = this.positions[level];
					copyMemberValue(recordReader, fieldPosition, this.buffer, level);
					level++;
				}
				return true;
			} catch (RuntimeException e) {
				final ILevelInfo levelInfo = collector.getLevels().get(this.levelOrdinals[level]).getLevelInfo();
				throw new ContributionException(e,
						"Classification failure for level \"{0}\": the property \"{1}\" failed introspecting the contribution value.\\nContribution value: \"{2}\".",
						levelInfo.getIdentifier(), levelInfo.getSelectionField(), ALevel.getValueAsString(recordReader));
			}
		}

		/**
		 * Copies an int value from the {@code recordReader} at {@code readPosition} to the {@code pathBuffer} at {@code writePosition}
		 * without performing extra checks.
		 *
		 * @param recordReader read buffer. Must contain the {@code readPosition}.
		 * @param readPosition read position, in other words field index.
		 * @param pathBuffer       write buffer. Must have a size bigger than {@code writePosition}
		 * @param writePosition    write position
		 */
		protected static void copyMemberValue(IRecordReader recordReader, int readPosition, int[] pathBuffer, int writePosition) {
			// The value read is an integer member key, which the level dictionaries later decode
			// in undictionarizeMember.
			pathBuffer[writePosition] = recordReader.readInt(readPosition);
		}

		/** @return the internal buffer of the members. This can change if {@link #renewBuffer()} is called. */
		public int[] getBuffer() {
			return this.buffer;
		}

	}

}
