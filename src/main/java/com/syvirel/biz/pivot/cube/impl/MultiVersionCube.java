package com.syvirel.biz.pivot.cube.impl;

import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.heap.impl.MaxHeapLongWithIndices;
import com.selsaren.logging.MessagesCore;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProviderHolder;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multiversion implementation of the Pivot
 */
public class MultiVersionCube
		extends ATransactionalMultiVersion<CubeBase, CubeTransaction, CubeVersion>
		implements IMultiVersionCube, IPivotMultiVersionTreeRewriting {

	/** Logger */
	protected static final Logger logger = MessagesCore.getLogger(MultiVersionCube.class);

	public static final String TIMER_MULTIVERSIONHIERARCHIES = "hierarchies";

	/** The cube ID */
	protected final String cubeId;

	/** The top K first hierarchies to display with {@link #logTimings(int)} */
	protected volatile int topK = 0;

	/**
	 * Cube constructor.
	 *
	 * @param id The cube ID
	 * @param dimensions The cube dimensions
	 * @param aggregateProviderHolder The cube aggregate providers
	 */
	public MultiVersionCube(String id, List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			IMultiVersionAggregateProviderHolder aggregateProviderHolder) {
		// The initial epoch comes from the aggregate providers' most recent version, so the first
		// createVersion check sees matching epoch ids.
		this(id, new CubeBase(dimensions, aggregateProviderHolder),
				aggregateProviderHolder.getMostRecentVersion().getEpoch());
	}

	/**
	 * Secondary constructor.
	 *
	 * @param id The cube ID
	 * @param base The multi version cube base
	 * @param epoch The initial epoch
	 */
	public MultiVersionCube(String id, CubeBase base, IEpoch epoch) {
		super(base, epoch);
		this.cubeId = id;
		// Each hierarchy timer is keyed by hierarchy name and registered as a child of the
		// "hierarchies" timer, which the commit timings then read back by the same key.
		for (IMultiVersionHierarchy h : base.mvHierarchies) {
			// Aggregate all timers of hierarchies under "hierarchies" global timer
			StopWatch.get().setChild(getTimer(h.getHierarchyInfo()), TIMER_MULTIVERSIONHIERARCHIES);
		}
		StopWatch.get().setPureSum(MultiVersionCube.TIMER_MULTIVERSIONHIERARCHIES);
	}

	@Override
	protected CubeTransaction createNewTransaction() {
		return new CubeTransaction(base);
	}

	@Override
	protected CubeVersion createVersion(IEpoch epoch, CubeTransaction transaction) {
		// Retrieve the aggregate providers latest version
		ISquashableAggregateProviderHolderVersion provider = base.aggregateProviderHolder.getMostRecentVersion();

		// The epochs of the aggregate providers and the transaction must be identical
		if (epoch.getId() != provider.getEpochId()) {
			throw new IllegalStateException("Cube epoch=" + epoch + ", provider epoch=" + provider.getEpochId());
		}

		// Snapshots the most recent version of every dimension at this commit, in the same order
		// as base.dimensions.
		List<IDimensionVersion<? extends IHierarchyVersion>> dimensions = new ArrayList<>(base.dimensions.size());
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> mvDim : base.dimensions) {
			dimensions.add(mvDim.getMostRecentVersion());
		}

		// Create the new pivot Version
		return new CubeVersion(epoch, base, dimensions, provider);
	}

	@Override
	public CubeVersion commit(IEpoch epoch) {
		CubeVersion v = super.commit(epoch);
		// Timers are only read and cleared here. While FINE is off or topK is 0, durations keep
		// accumulating, so the next logged commit also includes earlier commits.
		int k = topK;
		if (logger.isLoggable(Level.FINE) && k > 0) {
			logger.log(Level.FINE, logTimings(epoch, k));
		}
		return v;
	}

	@Override
	public List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> getDimensions() {
		// Return an unmodifiable view
		return Collections.unmodifiableList(this.base.dimensions);
	}

	@Override
	public List<? extends IMultiVersionHierarchy> getHierarchies() {
		return Collections.unmodifiableList(this.base.mvHierarchies);
	}

	@Override
	public IMultiVersionAggregateProviderHolder getAggregateProvider() {
		return this.base.aggregateProviderHolder;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder().withName("Pivot")
				.withCreatorClasses(getClass()).withCurrentDate().withAttribute("id", cubeId)
				.withChild(getAggregateProvider().getMemoryStatistic());
		for (IMultiVersionHierarchy hierarchy : getHierarchies()) {
			builder.withChild(hierarchy.getMemoryStatistic());
		}
		return builder.build();
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return base.aggregateProviderHolder.compress(destroyOnly);
	}

	/**
	 * Log the timings spent while committing the transactions of each {@link IMultiVersionHierarchy}. The top consumers
	 * are logged with their corresponding execution time for each commit. This method only sets the number of
	 * hierarchies to display; the logs are actually printed only if the {@link #logger} is at {@link Level#FINE}.
	 * @param topK the number of hierarchies for which the details should be displayed (top consumers in term of
	 * execution time)
	 * @return a message telling when the timings are printed
	 */
	public String logTimings(int topK) {
		// A volatile write, so the next commit on any thread sees it. A value of 0 or below
		// disables the timing log.
		this.topK = topK;
		return "Timings will be printed if the log Level is set to " + Level.FINE + ".";
	}

	/**
	 * @param epoch the transaction epoch
	 * @return Full message containing transaction timings for each hierarchy
	 */
	protected String logTimings(IEpoch epoch, int topK) {
		// The heap holds at most topK entries. A duration enters while fewer than topK are held,
		// otherwise only when it exceeds heap.peek(), which is then polled out. The sum covers
		// every hierarchy that has a timer, not only the top K.
		MaxHeapLongWithIndices heap = new MaxHeapLongWithIndices(topK);
		Long sum = 0L;
		for (int index = 0; index < base.mvHierarchies.size(); index++) {
			IHierarchyInfo hierachyInfo = base.mvHierarchies.get(index).getHierarchyInfo();
			ITimer timer = StopWatch.get().getTimer(getTimer(hierachyInfo));
			if (timer != null) {
				long duration = timer.getCumulatedDuration();
				int s = heap.size();
				if (s < topK || duration > heap.peek()) {
					if (s == topK) {
						heap.poll();
					}
					heap.add(duration, index);
				}
				sum += duration;
				// Resets the timer so the next logged commit reports only its own durations.
				timer.clearAccumulated();
			}
		}

		StringBuilder sb = new StringBuilder();
		addStatitics(sb, "Hierarchy transaction times in " + cubeId + ": Total (Epoch=" + epoch.getId() + ")", sum);
		int heapSize = heap.size();
		// The size is read once because poll shrinks the heap. peekIndex must be read before poll
		// removes the entry.
		for (int i = 0; i < heapSize; i++) {
			int index = heap.peekIndex();
			long duration = heap.poll();
			IHierarchyInfo hierInfo = base.mvHierarchies.get(index).getHierarchyInfo();
			// The Measures hierarchy gets no line of its own, but its duration is still part of
			// the total.
			if (!"Measures".equals(hierInfo.getName())) {
				addStatitics(sb, hierInfo.getName() + " [dim " + hierInfo.getDimensionInfo().getName() + "]",
						duration);
			}
		}
		return sb.toString();
	}

	/**
	 * @param hierarchyInfo Hierarchy
	 * @return the timer ID for a given transaction.
	 */
	public static String getTimer(IHierarchyInfo hierarchyInfo) {
		// Hierarchies with the same name in different dimensions share one timer.
		return hierarchyInfo.getName();
	}

	/** Add new line in {@link StringBuilder} describing transaction duration */
	protected void addStatitics(StringBuilder sb, String name, long duration) {
		// Durations are taken as nanoseconds: 2500000 is appended as "2.5 ms; ".
		sb.append(name).append(": ").append(((double) duration) / 1000000).append(" ms").append("; ");
	}

	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
		// The base is rewritten before the latest version.
		this.base = context.getRewrittenBase(base);
		this.latest = context.getRewrittenVersion(this.latest);
	}

}
