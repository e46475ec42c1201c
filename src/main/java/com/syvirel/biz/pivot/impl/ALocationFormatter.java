package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationFormatter;

/**
 * Base {@link ILocationFormatter}: formatting into a new text is formatting into an empty builder.
 */
public abstract class ALocationFormatter implements ILocationFormatter {

	@Override
	public String format(final ILocation location) {
		final StringBuilder sb = new StringBuilder();
		format(sb, location);
		return sb.toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
