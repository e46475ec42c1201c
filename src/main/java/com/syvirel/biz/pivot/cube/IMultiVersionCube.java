package com.syvirel.biz.pivot.cube;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProviderHolder;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.List;

/**
 * {@link IMultiVersionCube} able to {@link #commit(IEpoch) commit} a snapshot of the cube, enabled to write through its
 * {@link #getTransaction() transaction} and able to compress obsolete versions.
 * 
 */
public interface IMultiVersionCube
        extends
            ITransactionalMultiVersion,
            ICompressibleMultiVersion,
            IMemoryMonitored {

	/**
	 * @return the {@link ICubeVersion most recent snapshot} of the cube.
	 */
	@Override
	ISquashableCubeVersion getMostRecentVersion();

	/**
	 * Commit this cube into a {@link ICubeVersion snapshot} in the given epoch.
	 * 
	 * @param epoch the time to associate to this commit
	 * @return the cube version committed
	 */
	@Override
	ICubeVersion commit(IEpoch epoch);

	/**
	 * @return the {@link ICubeTransaction transaction} of this cube, created if there is none.
	 */
	@Override
	ICubeTransaction getOrCreateTransaction();

	/**
	 * @return the {@link ICubeTransaction transaction} of this cube.
	 */
	@Override
	ICubeTransaction getTransaction();

	List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> getDimensions();

	List<? extends IMultiVersionHierarchy> getHierarchies();

	/**
	 * @return the {@link IMultiVersionAggregateProviderHolder} used to feed cell values.
	 */
	IMultiVersionAggregateProviderHolder getAggregateProvider();
}
