/*
 * Carries the settings of an aggregates cache: a size, an include or exclude mode, the selected
 * measure names and the branch names. The setters replace null input with defaults (size -1,
 * include mode true, an empty measure array), while the constructor stores its arguments as given.
 * validate checks only that no selected measure is null. clone is shallow, so both arrays are
 * shared with the copy, and equals, hashCode and toString ignore the branches.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;

import java.util.Arrays;

/**
 * Pojo implementation of the {@link IAggregatesCacheDescription} interfaces.
 *
 */
public class AggregatesCacheDescription implements IAggregatesCacheDescription {

	/** serialVersionUID */
	private static final long serialVersionUID = 2100634739565247814L;
	
	/** The size of the cache. */
	protected int size = -1;
	/** See {@link IAggregatesCacheDescription#isIncludeMode()}. */
	protected boolean include = true;
	/** See {@link IAggregatesCacheDescription#getSelectedMeasures()}. */
	protected String[] selectedMeasures;
	/** The names of the branches of the cube subject to caching. */
	protected String[] branches;
	
	/**
	 * Simple constructor setting all the parameters.
	 * 
	 * @param size see {@link IAggregatesCacheDescription#getSize()}
	 * @param include see {@link IAggregatesCacheDescription#isIncludeMode()} 
	 * @param selectedMeasures see {@link IAggregatesCacheDescription#getSelectedMeasures()}
	 * @param branches see {@link IAggregatesCacheDescription#getBranches()}
	 */
	public  AggregatesCacheDescription(int size, boolean include, String[] selectedMeasures, String[] branches) {
		// Unlike the setters, no null defaults are applied here, so selectedMeasures and branches
		// can stay null.
		super();
		this.size = size;
		this.include = include;
		this.selectedMeasures = selectedMeasures; 
		this.branches = branches;
	}
	
	/**
	 * Empty constructor.
	 */
	public AggregatesCacheDescription() {}
	
	/**
	 * Validates all the fields.
	 * {@inheritDoc}
	 */
	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Check the consistency of the selected measures
		if(this.getSelectedMeasures() != null) {
			// The index is tracked only for the message: {"a", null} fails with "index #1". A null
			// or empty array passes.
			int idx = 0;
			for(String measure : this.getSelectedMeasures()) {
				if(measure == null) 
					throw new DescriptionException("The measure with index #" + idx + " must not be null.");
				++idx;
			}
		}
	}
	
	@Override
	public Integer getSize() {
		return this.size;
	}

	@Override
	public void setSize(Integer size) {
		// A null size becomes -1, the same value the field starts with.
		this.size = size != null ? size : -1;
	}

	@Override
	public Boolean isIncludeMode() {
		return this.include;
	}

	@Override
	public void setIncludeMode(Boolean include) {
		// A null flag falls back to include mode, matching the field's initial value.
		this.include = include != null ? include : true;
	}

	@Override
	public String[] getSelectedMeasures() {
		return this.selectedMeasures;
	}

	@Override
	public void setSelectedMeasures(String[] meaures) {
		// A null array becomes an empty one, so after this setter getSelectedMeasures never
		// returns null.
		this.selectedMeasures = meaures != null ? meaures : new String[] {};
	}

	@Override
	public String[] getBranches() {
		return this.branches;
	}

	@Override
	public void setBranches(String... branches) {
		this.branches = branches;
	}

	@Override
	public IAggregatesCacheDescription clone() {
		try {
			// Object.clone copies field references, so the arrays are shared; null is returned if
			// the class does not support cloning.
			return (IAggregatesCacheDescription) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (include ? 1231 : 1237);

		result = prime * result
				+ ((selectedMeasures == null) ? 0 : Arrays.hashCode(selectedMeasures));
		// The branches are left out here, as they are in equals.
		result = prime * result + size;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AggregatesCacheDescription other = (AggregatesCacheDescription) obj;
		if (include != other.include)
			return false;
		if (selectedMeasures == null) {
			if (other.selectedMeasures != null)
				return false;
		} else if (!Arrays.equals(selectedMeasures, other.selectedMeasures)) {
			return false;
		}
		if (size != other.size)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append(this.getClass().getName()).append(" [");
		result.append("size=").append(this.size).append(", ");
		result.append("include=").append(this.include).append(", ");
		// The branches are not printed.
		result.append("selectedMeasures=").append(Arrays.toString(this.selectedMeasures)).append("]");
		
		return result.toString();
	}
}
