package com.syvirel.biz.pivot.query;

import com.ixdaro.database.api.IDatabaseVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

/**
 * An update of a continuous query, computed on given versions of the pivot and of the database.
 *
 * @param <R> the type of the results
 */
public interface IVersionedContinuousQueryUpdate<R> extends IContinuousQueryUpdate<R> {

	/**
	 * @return the version of the pivot the update was computed on
	 */
	IActivePivotVersion getVersion();

	/**
	 * @return the version of the database the update was computed on
	 */
	IDatabaseVersion getDatabaseVersion();

	/**
	 * @return the continuous query
	 */
	IContinuousQuery<R, ?> getContinuousQuery();

	/**
	 * @return the event that caused the update
	 */
	Object getEvent();

	/**
	 * @return the added results, may be {@code null}
	 */
	R getAdded();

	/**
	 * @return the removed results, may be {@code null}
	 */
	R getRemoved();

	/**
	 * @return the updated results, may be {@code null}
	 */
	R getUpdated();

}
