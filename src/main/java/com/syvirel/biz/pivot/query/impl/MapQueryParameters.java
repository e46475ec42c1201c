package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.impl.Location;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads the parameters of a query given as a map, as the remote clients send them: locations as
 * {@link ILocation locations} or as their text.
 */
final class MapQueryParameters {

	/** The parameter holding the pivot id. */
	static final String PIVOT_ID = "pivotId";
	/** The parameter holding the locations. */
	static final String LOCATIONS = "locations";
	/** The parameter holding the measures. */
	static final String MEASURES = "measures";
	/** The parameter holding the context values. */
	static final String CONTEXT_VALUES = "contextValues";

	private MapQueryParameters() {
	}

	static String pivotId(final Map<String, ?> parameters) {
		final Object value = parameters.get(PIVOT_ID);
		return value == null ? null : value.toString();
	}

	static Collection<ILocation> locations(final Map<String, ?> parameters) {
		final Object value = parameters.get(LOCATIONS);
		if (value == null) {
			return null;
		}
		final List<ILocation> locations = new ArrayList<>();
		for (final Object location : (Collection<?>) value) {
			locations.add(location instanceof ILocation ? (ILocation) location : new Location(location.toString()));
		}
		return locations;
	}

	static Collection<String> measures(final Map<String, ?> parameters) {
		final Object value = parameters.get(MEASURES);
		if (value == null) {
			return null;
		}
		final List<String> measures = new ArrayList<>();
		for (final Object measure : (Collection<?>) value) {
			measures.add(measure.toString());
		}
		return measures;
	}

	@SuppressWarnings("unchecked")
	static List<? extends IContextValue> contextValues(final Map<String, ?> parameters) {
		return (List<? extends IContextValue>) parameters.get(CONTEXT_VALUES);
	}

}
