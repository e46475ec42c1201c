package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Collection;

/**
 *
 * Interface for value plugins that generate {@link ICalculatedDrillthroughColumnDescription}s.
 */
public interface ICalculatedDrillthroughColumnSet extends IExtendedPluginValue {

	/**
	 * Return the drillthrough column descriptions.
	 * @param context the drillthrough query context
	 * @return a collection of {@link ICalculatedDrillthroughColumnDescription} for columns to be added.
	 */
	Collection<ICalculatedDrillthroughColumnDescription> generate(IDrillthroughQueryContext context);
}
