package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Helps with the measures a GetAggregates query defines for itself.
 */
public final class AdditionalMeasuresHelper {

	private AdditionalMeasuresHelper() {
	}

	/**
	 * @param query a query
	 * @return the names of the measures it defines for itself
	 */
	public static Set<String> getAdditionalMeasureNames(final IGetAggregatesQuery query) {
		final Set<String> names = new HashSet<>();
		final Collection<IMeasureMemberDescription> additional = query.getAdditionalMeasures();
		if (additional != null) {
			for (final IMeasureMemberDescription measure : additional) {
				names.add(measure.getName());
			}
		}
		return names;
	}

}
