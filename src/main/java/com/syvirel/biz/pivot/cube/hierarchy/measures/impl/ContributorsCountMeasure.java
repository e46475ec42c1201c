/*
 * Defines the native measure that counts contributing records: it fixes the field name
 * "contributors", the measure name "contributors.COUNT", a long value type and the aggregation
 * function registered under "COUNT", so only folder, formatter, group and visibility vary. Cloning
 * carries those four settings through a fresh native measure description, so the copy is still
 * this subclass.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.impl.NativeMeasureDescription;
import com.syvirel.fwk.Registry;

/**
 * Specific implementation for the ContributorsCount measure (anonymous measure which counts the contributing records)
 */
public class ContributorsCountMeasure extends AggregatedMeasure<Object, Long> {

	/** serialVersionUID */
	private static final long serialVersionUID = 60000L;

	/**
	 * Creates a default ContributorsCountMeasure
	 */
	public ContributorsCountMeasure() {
		// The COUNT function comes from the registry's generic aggregation function plugin; the
		// four-argument superclass constructor leaves folder, formatter and group null and makes
		// the measure visible.
		super("contributors", "contributors.COUNT", Types.TYPE_LONG, (IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf("COUNT"));
	}

	/**
	 * Creates a ContributorsCountMeasure with the given formatting parameters
	 * @param description the native measure description
	 */
	public ContributorsCountMeasure(INativeMeasureDescription description) {
		// The description is dereferenced at once, so a null description fails here; only its
		// folder, formatter, group and visibility are read.
		super("contributors", "contributors.COUNT", Types.TYPE_LONG, (IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf("COUNT"), description.getFolder(), description.getFormatter(), description.getGroup(), description.isVisible());
	}

	/**
	 * Overrides the superclass clone, which would build a plain AggregatedMeasure, so that the
	 * copy keeps the native constructor and its fixed name and function.
	 */
	@Override
	public AggregatedMeasure<Object, Long> clone() {

		final INativeMeasureDescription newNativeMeasureDescription = new NativeMeasureDescription();
		newNativeMeasureDescription.setFolder(this.getFolder());
		newNativeMeasureDescription.setFormatter(this.getDefaultFormatter());
		newNativeMeasureDescription.setGroup(this.getGroup());
		newNativeMeasureDescription.setVisible(this.isVisible());

		final AggregatedMeasure<Object, Long> clonedContributorCountMeasure = new ContributorsCountMeasure(newNativeMeasureDescription);
		// Properties and level info are passed as the getters return them, after construction,
		// because neither constructor accepts them.
		clonedContributorCountMeasure.setProperties(this.getProperties());
		clonedContributorCountMeasure.setLevelInfo(this.getLevelInfo());

		return clonedContributorCountMeasure;

	}

}
