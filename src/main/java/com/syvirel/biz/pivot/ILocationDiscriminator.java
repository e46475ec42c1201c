package com.syvirel.biz.pivot;

import com.ixdaro.fwk.IxdaRoException;

import java.util.Collection;
import java.util.Map;

/**
 * A component that can discriminate the {@link ILocation locations} associated to the input business data.
 *
 */
public interface ILocationDiscriminator {

	/**
	 * <p>
	 * Discriminates the input map into {@link ILocation} instances.
	 * </p>
	 *
	 * @param valueMap A business data mapped by level path.
	 * E.g. [1] Security/Group, [Dep 1] Security/Region, [NYC] Security/Region/City.
	 * @return The matching locations.
	 * @throws IxdaRoException if it is impossible to discriminate the input map
	 */
	Collection<ILocation> discriminate(Map<String, Object> valueMap) throws IxdaRoException;

	/**
	 * <p>
	 * Discriminates the inputs into multiple {@link ILocation} instances.
	 * </p>
	 *
	 * @param valueMaps A list of business data mapped by level path.
	 * E.g. [1] Security/Group, [Dep 1] Security/Region, [NYC] Security/Region/City.
	 * @return The set of matching locations.
	 * @throws IxdaRoException if it is impossible to discriminate one of the input maps
	 */
	Collection<ILocation> discriminate(Collection<Map<String, Object>> valueMaps) throws IxdaRoException;
}
