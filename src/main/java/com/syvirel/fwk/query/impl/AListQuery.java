package com.syvirel.fwk.query.impl;

import java.util.List;

/**
 * Base of the queries whose result is a list.
 *
 * @param <T> The type of the elements of the result
 */
public abstract class AListQuery<T> extends AQuery<List<T>> {

	/** Serial version UID */
	private static final long serialVersionUID = 5105690264233624829L;

}
