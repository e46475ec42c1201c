package com.syvirel.biz.pivot;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.query.IAsyncAttachedQuery;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Executor of asynchronous queries.
 * It is possible to plug different implementations, the default one being the typical executor for an {@link IActivePivot}
 * but ad-hoc implementations can be built to allow paralleling the execution of other types of queries.
 *
 */
public interface IActivePivotQueryExecutor extends IExtendedPluginValue {

  /**
   * Plugin key of the standard executor. Pass it to create() to get the default implementation
   * rather than an ad-hoc one.
   */
  String DEFAULT_PLUGIN_KEY = "BASE";

  /**
   * Submits a query for asynchronous execution.
   *
   * @param parent The parent counter to wait for
   * @param query The query to execute
   * @return {@link Future} The returned future
   * @throws QueryException if the query cannot be executed
   */
  <T> Future<T> executeAsync(CountedCompleter<?> parent, IAsyncAttachedQuery<T> query) throws QueryException;

  /**
   * Create and return a ready-to-use instance of the query executor registered under the input plugin key.
   *
   * @param name The plugin key of the desired implementation
   * @return The query executor instance
   * @throws IxdaRoRuntimeException if it is not possible to create an executor with this input name
   */
  static IActivePivotQueryExecutor create(final String name) throws IxdaRoRuntimeException {
    // Looks the name up among IActivePivotQueryExecutor plugins in the Registry and returns a new
    // ready-to-use instance. An unknown name surfaces as IxdaRoRuntimeException, as declared,
    // instead of a null result.
    return Registry.createExtendedPluginValue(IActivePivotQueryExecutor.class, name);
  }

}
