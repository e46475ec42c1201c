package com.syvirel.biz.pivot.query;

/**
 * Marks the queries that run on the whole multi-version pivot rather than on one of its versions.
 */
public interface IMultiVersionQuery {

}
