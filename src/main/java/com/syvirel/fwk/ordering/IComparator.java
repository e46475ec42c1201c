package com.syvirel.fwk.ordering;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A comparator whose {@link #getType() type} is its plugin key.
 *
 * @param <T> The type of the compared objects
 */
public interface IComparator<T> extends Comparator<T>, Serializable, IExtendedPluginValue {

}
