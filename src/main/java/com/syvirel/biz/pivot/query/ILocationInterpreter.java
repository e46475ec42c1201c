package com.syvirel.biz.pivot.query;

import com.selsaren.condition.ICondition;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.ILocation;
import java.util.Collection;

/**
 * Turns locations of a cube into a condition on the facts contributing to them.
 */
public interface ILocationInterpreter {

	/**
	 * @param cube the cube
	 * @param locations the locations
	 * @param measures the measures queried on the locations
	 * @return the condition matching the facts of any of the locations
	 */
	ICondition buildCondition(IActivePivot cube, Collection<ILocation> locations, Collection<String> measures);

}
