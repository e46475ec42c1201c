package com.syvirel.biz.pivot.cube.provider;

import com.syvirel.biz.pivot.ILocation;

/**
 * General purpose interface for a location procedure, usable with lambdas or method references.
 */
public interface ILocationProcedure {

	/** Should return {@code true} until the user wants to stop the iteration. */
	public boolean execute(ILocation location, int measureCoordinate);
}
