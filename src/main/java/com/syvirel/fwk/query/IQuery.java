package com.syvirel.fwk.query;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.Serializable;

/**
 * A query, whose {@link #getType() type} is the plugin key of the {@link IAttachedQuery} that executes it.
 *
 * @param <ResultT> The type of the result of the query
 */
public interface IQuery<ResultT> extends IExtendedPluginValue, Serializable {

}
