package com.syvirel.biz.pivot.query.impl;

import java.util.Map;

/**
 * A {@link GetAggregatesQuery} built from parameters given as a map: {@code pivotId},
 * {@code locations} (locations or their text), {@code measures} and {@code contextValues}.
 */
public class MapGetAggregatesQuery extends GetAggregatesQuery {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a query without parameters, as the query manager does to know the supported query types.
	 */
	public MapGetAggregatesQuery() {
		this(Map.of());
	}

	/**
	 * @param parameters the parameters of the query
	 */
	public MapGetAggregatesQuery(final Map<String, ?> parameters) {
		super(MapQueryParameters.pivotId(parameters),
				MapQueryParameters.locations(parameters),
				MapQueryParameters.measures(parameters),
				MapQueryParameters.contextValues(parameters));
	}

}
