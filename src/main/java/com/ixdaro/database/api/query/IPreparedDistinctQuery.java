package com.ixdaro.database.api.query;

/** A {@link DistinctQuery} prepared for execution. */
public interface IPreparedDistinctQuery extends IPreparedQuery {}
