package com.ixdaro.desc.build;

import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;

/**
 * Final step of the manager chain. It takes no further input.
 */
public interface ICanBuildActivePivotManagerDescription {
	/** Builds the described {@link IActivePivotManagerDescription}. */
	IActivePivotManagerDescription build();
}
