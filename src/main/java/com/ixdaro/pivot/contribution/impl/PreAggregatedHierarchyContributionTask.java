package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.selsaren.column.IColumn;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.impl.AHierarchyContributionTask;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.impl.MultiVersionCube;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.concurrent.locks.StampedLock;

/**
 * Contribution task visiting the points of an aggregate store and contributing their members, with their
 * contribution counts, to a hierarchy.
 *
 */
public class PreAggregatedHierarchyContributionTask extends AHierarchyContributionTask {

	final IFixedLengthIntegerArrayDictionary contributionsDictionary;
	final IColumn<?> contributionCountsColumn;
	final int pointLength;
	final IHierarchicalMapping mapping;

	/**
	 * @param hierarchyCollectorLock The lock shared amongst the contribution task of a hierarchy
	 * @param addCollector The hierarchy collector used to combine and aggregate the point of the aggregate store for
	 *                     the addition fact delta
	 * @param removeCollector The hierarchy collector used to combine and aggregate the point of the aggregate store for
	 *                        the removal fact delta
	 * @param pointAggregateStore The aggregate store
	 * @param contributionCountIndex The index of the column in the aggregate store used to determine the actual
	 *                               contribution count
	 * @param mapping The mapping of this schema
	 */
	public PreAggregatedHierarchyContributionTask(
			StampedLock hierarchyCollectorLock,
			IHierarchyCollector addCollector,
			IHierarchyCollector removeCollector,
			IPointAggregateStore pointAggregateStore,
			int contributionCountIndex,
			IHierarchicalMapping mapping) {
		super(hierarchyCollectorLock, addCollector, removeCollector);
		// Every point has this many coordinates, so the coordinates buffer below is sized to
		// match.
		this.pointLength = pointAggregateStore.getPoints().getPointLength();
		this.contributionsDictionary = pointAggregateStore.getPoints();
		this.contributionCountsColumn = pointAggregateStore.getAggregates().getColumn(contributionCountIndex);
		this.mapping = mapping;
	}


	@Override
	protected void doPerform() throws ContributionException {
		String timer = MultiVersionCube.getTimer(addCollector.getHierarchyInfo());
		try {
			StopWatch.get().start(timer);

			// We cache the member path array for reuse
			final Object[] membersPathCache = new Object[addCollector.getLevels().size()];
			final int[] coordinates = new int[this.pointLength];
			// Extract the dictionaries once for all
			final IDictionary<Object>[] dictionaries = getCollectedDictionaries(mapping, addCollector);

			// The same position indexes both the point in the dictionary and its row in the
			// contribution counts column.
			for (int position = 0; position < contributionsDictionary.size(); position++) {
				// Extract the coordinates to contribute
				this.contributionsDictionary.transferCoordinates(position, coordinates);
				// i walks the hierarchy levels and j walks the point coordinates. j advances only
				// on levels with a dictionary. For levels [ALL, A, B] and a point length of 2,
				// coordinates[0] is read for A, coordinates[1] for B, and level 0 gets
				// "AllMember".
				for (int i = 0, j = 0; i < membersPathCache.length; i++) {
					if (dictionaries[i] != null) {
						membersPathCache[i] = dictionaries[i].read(coordinates[j]);
						j++;
					} else {
						membersPathCache[i] = "AllMember";
					}
				}
				// membersPathCache is refilled for the next position, so its contents are valid
				// only during this call.
				addCollector.contributeMember(membersPathCache, getContributionCount(position));
			}

		} finally {
			StopWatch.get().stop(timer);
		}
	}

	private IDictionary<Object>[] getCollectedDictionaries(IHierarchicalMapping mapping,
			IHierarchyCollector addCollector) {
		int hierarchyOrdinal = addCollector.getHierarchyInfo().getOrdinal();
		return addCollector.getLevels().stream().map(lvl -> {
			// ALL levels have no dictionary and no coordinate in the point. A null entry here
			// tells doPerform to use the all member.
			if (lvl.getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL) {
				return null;
			}
			// The schema coordinate of the level selects its dictionary in the mapping.
			int coord = mapping.getCoordinate(hierarchyOrdinal, lvl.getOrdinal());
			return mapping.getDictionaries()[coord];
		}).<IDictionary<Object>>toArray(
				size -> QfsArrays.genericArray(IDictionary.class, size));
	}

	private long getContributionCount(int position) {
		// The count is read as a long at the same position as the point.
		return this.contributionCountsColumn.readLong(position);
	}
}
