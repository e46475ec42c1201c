package com.selsaren.util;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntObjectMap;

/**
 * A map from int keys to collections of int values.
 *
 * @param <C> the type of the collections of values
 */
public interface IIntIntMultiMap<C extends TIntCollection> extends TIntObjectMap<C> {
}
