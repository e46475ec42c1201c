/*
 * Builds an aggregated measure with the fixed strings "update" and "update.TIMESTAMP", object
 * type, and the aggregation function named TIMESTAMP, looked up from the registry's generic
 * aggregation plugin. Display settings come from an optional native measure description, and clone
 * passes them through such a description.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.ITimestamp;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.impl.NativeMeasureDescription;
import com.syvirel.fwk.Registry;

/**
 * Aggregated measure holding the update timestamp
 */
public class UpdateTimestampMeasure extends AggregatedMeasure<Object, ITimestamp> {

	private static final long serialVersionUID = 60000l;

	public UpdateTimestampMeasure() {

		super("update", "update.TIMESTAMP", Types.TYPE_OBJECT, 
				(IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf("TIMESTAMP"));
	}

	public UpdateTimestampMeasure(INativeMeasureDescription desc) {
		super("update", "update.TIMESTAMP", Types.TYPE_OBJECT, 
				(IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf("TIMESTAMP"),
				desc.getFolder(),
				desc.getFormatter(),
				desc.getGroup(),
				desc.isVisible());

	}

	@Override
	public AggregatedMeasure<Object, ITimestamp> clone() {

		// The copy is built through the description constructor, so folder, formatter, group and
		// visibility are carried over in a fresh NativeMeasureDescription.
		final INativeMeasureDescription nativeMeasureDescription = new NativeMeasureDescription();

		nativeMeasureDescription.setFolder(this.getFolder());
		nativeMeasureDescription.setFormatter(this.getDefaultFormatter());
		nativeMeasureDescription.setGroup(this.getGroup());
		nativeMeasureDescription.setVisible(this.isVisible());

		final AggregatedMeasure<Object, ITimestamp> clone = new UpdateTimestampMeasure(nativeMeasureDescription);  
		// Properties and level info are not part of the description, so they are set on the copy
		// afterwards, passed as the getters return them.
		clone.setProperties(this.getProperties());
		clone.setLevelInfo(this.getLevelInfo());

		return clone;
	}

}
