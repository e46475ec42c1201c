package com.syvirel.biz.pivot.query.aggregates;

/**
 * Same thing as an {@link ICachedAggregates}. It is used to mark that the content of the {@link IVectorTable} refers to
 * an existing value from the database or to a newly created one.
 *
 *
 */
public interface ITransientCachedAggregates extends ICachedAggregates {

}
