package com.syvirel.fwk.query;

/**
 * An update of the result of a {@link IContinuousQuery}, sent to its {@link IContinuousQueryListener listeners}.
 *
 * @param <R> The type of the result of the query
 */
public interface IContinuousQueryUpdate<R> {

}
