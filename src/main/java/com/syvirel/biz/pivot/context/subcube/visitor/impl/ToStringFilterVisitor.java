package com.syvirel.biz.pivot.context.subcube.visitor.impl;

import com.syvirel.biz.pivot.context.subcube.visitor.IFilterVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple engine that renders filtering operations as strings, using {@link Object#toString()}
 *
 * @see IFilterVisitor
 *
 */
public class ToStringFilterVisitor implements IFilterVisitor<String> {

	/** @return "FALSE" */
	@Override
	public String alwaysFalse() {
		// A string literal is always the same interned instance, so the wrapper's reference checks
		// recognise it.
		return "FALSE";
	}

	/** @return "TRUE" */
	@Override
	public String alwaysTrue() {
		// The same interned-literal rule as alwaysFalse() applies here.
		return "TRUE";
	}

	/** @return "EQUALS[value]" */
	@Override
	public String equals(int mappingCoord, Object value) {
		return "EQUALS[" + value + "]";
	}

	/**
	 * Translates an {@link IFilterVisitor#in(int, Iterator) in operator} into its {@link Object#toString()} representation.
	 *
	 * @param valuesIt the iterator to pull from
	 * @return "" if there is no elements. "EQUALS[value]" if there is a single element. "IN[values]" otherwise.
	 *
	 */
	@Override
	public String in(int mappingCoord, Iterator<Object> valuesIt) {
		List<Object> values = new ArrayList<>();
		
		while (valuesIt.hasNext()) {
			// Nulls are kept and rendered as "null".
			values.add(valuesIt.next());
		}

		if(values.size() == 0) {
			// Through the optimizing wrapper an empty IN never gets here and renders as "FALSE"
			// instead.
			return "";
		} else if(values.size() == 1) {
			return equals(mappingCoord, values.get(0));
		} else {
			// List.toString separates with ", ", so two values a and b give "IN[a, b]". By
			// contrast, and(String, String) gives "AND[a,b]".
			return "IN" + values;
		}
	}
	
	/** @return "AND[v1,v2]" */
	@Override
	public String and(String v1, String v2) {
		return "AND[" + v1  + "," + v2 + "]";
	}

	/**
	 * If there is only one value, return it.
	 *
	 * @return "" if {@code values.size == 0}. {@code values.get(0)} if {@code value.size() == 1}. Otherwise: "AND[values]".
	 */
	@Override
	public String and(List<String> values) {
		// Empty and single-element lists are handled here, and any larger list renders like IN,
		// for example "AND[x, y, z]".
		if(values.size() == 0) {
			return "";
		} else if(values.size() == 1) {
			return values.get(0);
		} else {
			return "AND" + values;
		}
	}

	/** @return "OR[v1,v2]" */
	@Override
	public String or(String v1, String v2) {
		return "OR[" + v1 + "," + v2 + "]";
	}

	/**
	 * If there is only one value, return it.
	 *
	 * @return "" if {@code values.size == 0}. {@code values.get(0)} if {@code value.size() == 1}. Otherwise: "OR[values]".
	 */
	@Override
	public String or(List<String> values) {
		if(values.size() == 0) {
			return "";
		} else if(values.size() == 1) {
			return values.get(0);
		} else {
			return "OR" + values;
		}
	}

	/** @return "NOT[v1]" */
	@Override
	public String not(String v1) {
		return "NOT[" + v1 + "]";
	}

	/** @return false */
	@Override
	public boolean shouldIgnoreAnalysisLevels() {
		// Analysis levels always appear in the rendered filter.
		return false;
	}

}
