package com.syvirel.biz.pivot.query.missing.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.fwk.query.impl.AQuery;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The query of the locations, given as texts, that name members the pivot does not hold.
 */
public class MissingLocationsQuery extends AQuery<Map<ILocation, List<IUnresolvedPath>>> {

	private static final long serialVersionUID = 1L;

	/** The plugin key of the query. */
	public static final String PLUGIN_KEY = "MISSING_LOCATIONS";

	/** The locations, as texts. */
	protected Collection<ILocation> locations;

	/**
	 * Creates a query without locations.
	 */
	public MissingLocationsQuery() {
	}

	/**
	 * @param locations the locations, as texts
	 */
	public MissingLocationsQuery(Collection<ILocation> locations) {
		this.locations = locations;
	}

	/**
	 * @return the locations, as texts
	 */
	public Collection<ILocation> getLocations() {
		return locations;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public String toString() {
		return "MissingLocationsQuery [locations=" + locations + "]";
	}

}
