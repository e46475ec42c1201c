package com.syvirel.biz.pivot.query.impl;

import java.util.Map;

/**
 * A {@link DrillthroughQuery} built from parameters given as a map: {@code pivotId},
 * {@code locations} (locations or their text), {@code measures}, {@code contextValues},
 * {@code firstResult} and {@code maxResults}.
 */
public class MapDrillthroughQuery extends DrillthroughQuery {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a query without parameters, as the query manager does to know the supported query types.
	 */
	public MapDrillthroughQuery() {
		this(Map.of());
	}

	/**
	 * @param parameters the parameters of the query
	 */
	public MapDrillthroughQuery(final Map<String, ?> parameters) {
		super(MapQueryParameters.locations(parameters), MapQueryParameters.measures(parameters));
		this.pivotId = MapQueryParameters.pivotId(parameters);
		this.contextValues = MapQueryParameters.contextValues(parameters);
		final Object first = parameters.get("firstResult");
		if (first != null) {
			this.firstResult = Integer.parseInt(first.toString());
		}
		final Object max = parameters.get("maxResults");
		if (max != null) {
			this.maxResults = Integer.parseInt(max.toString());
		}
	}

}
