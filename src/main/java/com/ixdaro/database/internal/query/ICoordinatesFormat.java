package com.ixdaro.database.internal.query;

import com.selsaren.store.record.IRecordFormat;

/**
 * The format of coordinates, i.e., field list, for aggregate queries. It can be used to find the
 * position of a coordinate.
 */
public interface ICoordinatesFormat extends IRecordFormat {}
