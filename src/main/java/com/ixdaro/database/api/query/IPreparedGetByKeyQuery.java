package com.ixdaro.database.api.query;

/** A {@link GetByKeyQuery} prepared for execution. */
public interface IPreparedGetByKeyQuery extends IPreparedQuery {}
