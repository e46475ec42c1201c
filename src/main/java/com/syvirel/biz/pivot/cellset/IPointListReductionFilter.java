package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.IPointLocationReader;

import java.util.function.Predicate;

/**
 * Used to determine whether a point contains some interesting piece of information.
 */
public interface IPointListReductionFilter extends Predicate<IPointLocationReader> {
	/**
	 * Redeclared from Predicate; true marks the point as holding information of interest.
	 */
	@Override
	boolean test(IPointLocationReader location);
}
