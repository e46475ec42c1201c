package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;

/**
 * <p>
 * Object to represent a drill-through query session.
 */
public interface IDrillthroughSession {

	/**
	 * Retrieve the active pivot version that is being targeted for drill-through.
	 * @return version
	 */
	IActivePivotVersion getActivePivotVersion();
}
