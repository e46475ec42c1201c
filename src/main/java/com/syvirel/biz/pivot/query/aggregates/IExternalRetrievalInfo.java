package com.syvirel.biz.pivot.query.aggregates;

import com.ixdaro.database.api.schema.FieldPath;

import java.util.Set;

/**
 * Information about an external retrieval to an external DB.
 */
public interface IExternalRetrievalInfo extends IRetrievalInfo {

	/**
	 * Return the store name against which the query is made.
	 */
	String getStore();

	/**
	 * Return the fields queried.
	 */
	Set<FieldPath> getFields();

	/**
	 * Return the measures.
	 */
	Set<String> getJoinedMeasure();

	/**
	 * @return the textual condition used to filter the underlying query.
	 */
	String getCondition();
}
