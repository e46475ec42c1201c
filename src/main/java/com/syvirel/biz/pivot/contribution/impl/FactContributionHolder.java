package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IPointList;
import com.syvirel.biz.pivot.contribution.IFactContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.List;

/**
 * Fact holder that keeps points as member ids. The hierarchical mapping's dictionaries turn those
 * ids back into members, one dictionary per standard coordinate.
 */
public class FactContributionHolder implements IFactContributionHolder {

	protected final IHierarchicalMapping mapping;

	protected final IPointList points;

	protected final IColumnarTable measures;

	protected final int partitionId;

	public FactContributionHolder(
			final int partitionId,
			final IPointList points,
			final IColumnarTable measures,
			final IHierarchicalMapping mapping) {
		this.partitionId = partitionId;
		this.points = points;
		this.measures = measures;
		this.mapping = mapping;
	}

	@Override
	public int getPartitionId() {
		return partitionId;
	}

	/**
	 * Counts the levels of the given hierarchy, ignoring the trailing analysis levels.
	 */
	protected int countNonAnalysisLevels(int hierarchy) {
		final List<? extends ILevelInfo> levels = this.mapping.getLevels(hierarchy);
		int numLevels = levels.size();
		// The scan goes backward from the last level and stops at the first non-analysis level.
		// Analysis levels placed between other levels are still counted. For example, [A,
		// analysis, B, analysis, analysis] gives 3, and a hierarchy of only analysis levels gives
		// 0.
		for (int i = numLevels - 1; i >= 0; i--) {
			final ILevelInfo level = levels.get(i);
			if (!level.getClassificationType().isAnalysis()) {
				break;
			}
			numLevels--;
		}
		return numLevels;
	}

	/**
	 *
	 * @param contributionId the index of the contribution
	 * @param coordinateIndex index of a standard coordinate
	 * @return the object corresponding to the cell at the given coordinate of the given contribution
	 */
	public Object getCoordinate(final int contributionId, final int coordinateIndex) {
		// coordinateIndex must be valid both as a point coordinate and as an index into the
		// dictionaries. The dictionary then decodes the id stored in that coordinate.
		final IDictionary<?> dic = mapping.getDictionaries()[coordinateIndex];
		final int key = points.readCoordinate(contributionId, coordinateIndex);
		return dic.read(key);
	}

	@Override
	public IColumnarTable getValues() {
		return measures;
	}

	@Override
	public int size() {
		// The row count comes from the points. The measures table must hold the same number of
		// rows.
		return points.size();
	}

	@Override
	public IPointList getPoints() {
		return points;
	}

}
