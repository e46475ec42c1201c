package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IHeadInfo;

import java.util.Map;

/**
 * A component that should be aware when a query is executed on a specific version of a cube.
 */
public interface IActivePivotVersionAware {

	IActivePivotVersion getActivePivotVersion();

	Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();

	/**
	 * The head name and the head-info map are passed in one call, so the two are set together.
	 */
	void setHeads(String headName, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> headInfoMap);

}
