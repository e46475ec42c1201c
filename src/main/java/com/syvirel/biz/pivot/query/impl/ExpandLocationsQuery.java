package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.query.impl.AQuery;
import java.util.Collection;
import java.util.Set;

/**
 * The query expanding locations: each range location gives all the point locations it covers.
 */
public class ExpandLocationsQuery extends AQuery<Set<ILocation>> {

	private static final long serialVersionUID = 1L;

	/** The plugin key of the query. */
	public static final String PLUGIN_KEY = "EXPAND_LOCATIONS";

	/** The locations to expand. */
	protected Collection<ILocation> locations;

	/**
	 * Creates a query without locations.
	 */
	public ExpandLocationsQuery() {
	}

	/**
	 * @param locations the locations to expand
	 */
	public ExpandLocationsQuery(Collection<ILocation> locations) {
		this.locations = locations;
	}

	/**
	 * @return the locations to expand
	 */
	public Collection<ILocation> getLocations() {
		return locations;
	}

	/**
	 * @param locations the locations to expand
	 */
	public void setLocations(Collection<ILocation> locations) {
		this.locations = locations;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public String toString() {
		return "ExpandLocationsQuery [locations=" + locations + "]";
	}

}
