package com.syvirel.biz.pivot.cube.dimension.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedRunnable;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

/**
 * Supported versions of a dimension.
 * <p>
 * This class also represents Dimension versions.
 * 
 * @see IMultiVersionDimension
 * @see com.syvirel.biz.pivot.cube.dimension.axis.impl.MultiVersionAxisDimension
 *
 */
public abstract class MultiVersionDimension<M extends IMultiVersionHierarchy, V extends IHierarchyVersion> extends AMultiVersion<DimensionVersion<V>> implements IMultiVersionDimension<M> {

	/** List of dimension hierarchies */
	protected List<M> hierarchies;

	/** Default hierarchy of the dimension */
	protected M defaultHierarchy;

    /** dimension's meta-information */
    protected IDimensionInfo dimensionInfo;

	/**
	 * Constructor.
	 * <p>
	 * Subclasses must have a similar constructor.
	 *
	 * @param hierarchies - Hierarchies of the dimension to be created.
	 * @param dimensionInfo - {@link IDimensionInfo} of the dimension to be created.
	 */
	protected MultiVersionDimension(List<M> hierarchies, IDimensionInfo dimensionInfo, int defaultHierarchyIndex) {
		this(hierarchies, dimensionInfo, Epoch.INITIAL_EPOCH, defaultHierarchyIndex);
	}

	/**
	 * Constructor.
	 * <p>
	 * Subclasses must have a similar constructor.
	 *
	 * @param hierarchies - Hierarchies of the dimension to be created.
	 * @param dimensionInfo - {@link IDimensionInfo} of the dimension to be created.
	 * @param initialEpoch - Initial epoch used for the dimension and subsequent hierarchy creation.
	 */
	protected MultiVersionDimension(List<M> hierarchies, IDimensionInfo dimensionInfo, IEpoch initialEpoch, int defaultHierarchyIndex) {
		// The assert runs only when assertions are enabled. defaultHierarchyIndex must lie in [0,
		// size), or get throws IndexOutOfBoundsException.
		assert !hierarchies.isEmpty();
		this.hierarchies = hierarchies;
	    this.dimensionInfo = dimensionInfo;
	    // Must be set before createVersion, which reads defaultHierarchy and dimensionInfo.
	    // createVersion is overridable and runs here, before any subclass fields are assigned.
	    this.defaultHierarchy = hierarchies.get(defaultHierarchyIndex);
		setLatest(createVersion(initialEpoch, hierarchies));
	}
    
	/**
	 * Constructor.
	 *
	 * @param dimensionInfo - {@link IDimensionInfo} of the dimension to be created.
	 * @param hierarchies   - Hierarchies of the dimension to be created.
	 * @param defaultHierarchy - the default hierarchy
	 * @param initialVersion - Initial version of the dimension.
	 */
	protected MultiVersionDimension(IDimensionInfo dimensionInfo, List<M> hierarchies, M defaultHierarchy, DimensionVersion<V> initialVersion) {
		assert !hierarchies.isEmpty();
		this.hierarchies = hierarchies;
		this.dimensionInfo = dimensionInfo;
		this.defaultHierarchy = defaultHierarchy;
		setLatest(initialVersion);
	}

	/**
	 * Creates a versions where all hierarchies are represented.
	 *
	 * @param epoch - The epoch currently used internally by the dimension for its hierarchies.
	 * @param hierarchies - The hierarchies composing this dimension, used to instantiate the versions.
	 *
	 */
	protected DimensionVersion<V> createVersion(IEpoch epoch, List<M> hierarchies) {
		return new DimensionVersion<V>(epoch, hierarchies, this.dimensionInfo, defaultHierarchy);
	}

	@Override
	public void discard(IRangeUnion.Range epochs) {
		// Only forwards the discard to each hierarchy; the dimension's own versions are not
		// touched here.
		for (int i = 0; i < this.hierarchies.size(); i++) {
			this.hierarchies.get(i).discard(epochs);
		}
	}
	
	@Override
	public IDimensionVersion<? extends IHierarchyVersion> commit(IEpoch epoch) {
		// Hierarchies are committed first so that createVersion captures their newly committed
		// versions. Swapping the two steps would snapshot the previous versions.
		commitHierarchies(epoch);

		final DimensionVersion<V> newVersion = createVersion(epoch, hierarchies);
		setLatest(newVersion);
		return newVersion;
	}

	/**
	 * Calls the {@link IMultiVersionHierarchy#commit(IEpoch)} method on all the hierarchies of the dimension.
	 */
	protected void commitHierarchies(IEpoch epoch) {
		final ForkJoinPool commitPool = QFSPools.commonPool();
		final CompletionSync sync = new CompletionSync();

		for(final M hierarchy : this.hierarchies) {
			// The pending count is raised before each task is submitted, so the sync cannot
			// complete while tasks are still being added.
			sync.addToPendingCount(1);
			final CancellableCountedRunnable<Void> task = CancellableCountedRunnable.running(sync, (c) -> hierarchy.commit(epoch)) ;
			// Hierarchy commits run in parallel, so one hierarchy's commit must not depend on
			// another's.
			QfsThreadPool.submitOrFork(commitPool, task);
		}

		// The sync is submitted only after every task has been added. awaitCompletion blocks until
		// all hierarchy commits finish.
		QfsThreadPool.submitOrFork(commitPool, sync);
		sync.awaitCompletion();
	}

	@Override
	public void rollback() {
		// Rolls back each hierarchy in turn. No new dimension version is created, and the latest
		// version is not changed here.
		for (final M hier : this.hierarchies) {
			hier.rollback();
		}
	}

	@Override
    public IDimensionInfo getDimensionInfo() {
		return this.dimensionInfo;
	}

	@Override
	public List<M> getHierarchies() {
		return this.hierarchies;
	}

	@Override
	public M getDefaultHierarchy() {
		return defaultHierarchy;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [name=" + getDimensionInfo().getName() + "]";
	}


}
