/*
 * Holds one pivot instance: its id, the pivot description it runs, an optional filter and an
 * optional cluster definition, all changed through chainable setters. Each constructor delegates
 * to the four-argument one and leaves the unspecified parts null. validate checks the parts in a
 * fixed order and wraps runtime failures from nested validation in a DescriptionException that
 * carries the id. clone replaces each non-null part with its own copy, equals and hashCode use all
 * four fields, and toString shows only the id.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.definitions.IFilterDescription;

/**
 * Default implementation of {@link IActivePivotInstanceDescription}.
 * 
 */
public class ActivePivotInstanceDescription implements IActivePivotInstanceDescription {
	/** Serial UID */
	private static final long serialVersionUID = 5304356588258642880L;

	/** The pivot name */
	protected String id;

	/** Filter description */
	protected IFilterDescription filterDescription;

	/** Corresponding ActivePivot */
	protected IActivePivotDescription activePivotDescription;

	/** The cluster definition */
	protected IDataClusterDefinition clusterDefinition;

	/**
	 * Default constructor.
	 */
	public ActivePivotInstanceDescription() {
		// Every part starts null, so validate fails on the id until setId is called.
		this(null, null, null);
	}

	/**
	 * Constructor specifying the name and cube of the corresponding pivot.
	 *
	 * @param id
	 *            The pivot instance name.
	 * @param activePivotDescription
	 *            ActivePivot behind the pivot instance.
	 */
	public ActivePivotInstanceDescription(String id, IActivePivotDescription activePivotDescription) {
		// Only the id and the pivot description are set; the filter and the cluster definition
		// stay null.
		this(id, null, activePivotDescription);
	}

	/**
	 * Constructor specifying the id of the corresponding pivot.
	 * 
	 * @param id
	 *            Pivot id
	 * @param filterDescription
	 *            Filter description
	 * @param activePivotDescription
	 *            Corresponding ActivePivot
	 */
	public ActivePivotInstanceDescription(String id, IFilterDescription filterDescription,
			IActivePivotDescription activePivotDescription) {
		this(id, filterDescription, activePivotDescription, null);
	}

	/**
	 * Constructor specifying the id of the corresponding pivot.
	 * 
	 * @param id
	 *            Pivot id
	 * @param filterDescription
	 *            Filter description
	 * @param activePivotDescription
	 *            Corresponding ActivePivot
	 * @param clusterDefinition
	 *            The cluster definition
	 */
	public ActivePivotInstanceDescription(String id, IFilterDescription filterDescription,
			IActivePivotDescription activePivotDescription, IDataClusterDefinition clusterDefinition) {
		// Every other constructor ends here; nothing is checked at construction, and nulls are
		// reported later by validate.
		this.id = id;
		this.filterDescription = filterDescription;
		this.activePivotDescription = activePivotDescription;
		this.clusterDefinition = clusterDefinition;
	}

	@Override
	public IActivePivotDescription getActivePivotDescription() {
		return this.activePivotDescription;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public IFilterDescription getFilterDescription() {
		return this.filterDescription;
	}

	/**
	 * Setters return this so a description can be built in one chained expression, e.g. new
	 * ActivePivotInstanceDescription().setId("a").setActivePivotDescription(d).
	 */
	@Override
	public ActivePivotInstanceDescription setActivePivotDescription(IActivePivotDescription activePivotDescription) {
		this.activePivotDescription = activePivotDescription;
		return this;
	}

	@Override
	public ActivePivotInstanceDescription setId(String id) {
		this.id = id;
		return this;
	}

	@Override
	public ActivePivotInstanceDescription setFilterDescription(IFilterDescription filterDescription) {
		this.filterDescription = filterDescription;
		return this;
	}

	@Override
	public ActivePivotInstanceDescription setClusterDefinition(IDataClusterDefinition clusterDefinition) {
		this.clusterDefinition = clusterDefinition;
		return this;
	}

	@Override
	public IDataClusterDefinition getClusterDefinition() {
		return this.clusterDefinition;
	}

	@Override
	public ActivePivotInstanceDescription clone() {
		try {
			// Strings are immutable but the filter is not
			final ActivePivotInstanceDescription clone = (ActivePivotInstanceDescription) super.clone();
			if (this.filterDescription != null) {
				clone.filterDescription = this.filterDescription.clone();
			}
			// Like the filter and cluster definition, the pivot description is cloned only when
			// present.
			if (this.activePivotDescription != null) {
				clone.activePivotDescription = this.activePivotDescription.clone();
			}
			if (this.clusterDefinition != null) {
				clone.setClusterDefinition(this.clusterDefinition.clone());
			}
			return clone;
		} catch (final CloneNotSupportedException e) {
			// When super.clone fails, callers receive null instead of an exception.
			return null;
		}
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// The value at position 0 of parameters is passed on to the pivot description's
		// validation; the filter and cluster checks do not use it.
		final IDatabaseSchemaEntityResolver databaseResolver = getValidationParameter(parameters, 0);

		// Check id
		if (this.id == null) {
			throw new DescriptionException("The id must not be null.");
		}
		// An id such as "sales/eu" is rejected here.
		if (this.id.contains("/")) {
			throw new DescriptionException("The id " + this.id + " must not contain '/'.");
		}

		// Check active pivot is not null
		if (this.activePivotDescription == null) {
			// Checks run in the order id, pivot description, filter, cluster, and the first
			// failure ends validation, so later parts are not examined.
			throw new DescriptionException("Invalid description with id=" + this.id + ": The activePivotDescription must not be null.");
		} else {
			// Validate cube
			try {
				this.activePivotDescription.validate(databaseResolver);
			} catch (final IxdaRoRuntimeException e) {
				// Only IxdaRoRuntimeException is wrapped; other runtime exceptions from nested
				// validation pass through unchanged.
				throw new DescriptionException("Invalid description with id=" + this.id
						+ ": The activePivotDescription is not valid.", e);
			}
		}

		// A null filter is skipped, but a filter that is present must validate.
		if (this.filterDescription != null) {
			try {
				this.filterDescription.validate();
			} catch (final IxdaRoRuntimeException e) {
				throw new DescriptionException("Invalid description with id=" + this.id
						+ ": The filter threw a validation error.", e);
			}
		}

		/* Validate the cluster definition if present */
		if (this.clusterDefinition != null) {
			try {
				// The cluster definition is validated against this instance's id, which the
				// earlier checks have proven non-null.
				this.clusterDefinition.validate(this.id);
			} catch (final IxdaRoRuntimeException e) {
				throw new DescriptionException("Invalid description with id=" + this.id, e);
			}
		}
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, multiplying by 31 at each step, so
		// equal instances get equal hashes; a null part contributes 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.activePivotDescription == null) ? 0 : this.activePivotDescription.hashCode());
		result = prime * result + ((this.clusterDefinition == null) ? 0 : this.clusterDefinition.hashCode());
		result = prime * result + ((this.filterDescription == null) ? 0 : this.filterDescription.hashCode());
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means an instance of a subclass never equals an instance of this
		// class, even when all fields match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ActivePivotInstanceDescription other = (ActivePivotInstanceDescription) obj;
		if (this.activePivotDescription == null) {
			if (other.activePivotDescription != null) {
				return false;
			}
		} else if (!this.activePivotDescription.equals(other.activePivotDescription)) {
			return false;
		}
		if (this.clusterDefinition == null) {
			if (other.clusterDefinition != null) {
				return false;
			}
		} else if (!this.clusterDefinition.equals(other.clusterDefinition)) {
			return false;
		}
		if (this.filterDescription == null) {
			if (other.filterDescription != null) {
				return false;
			}
		} else if (!this.filterDescription.equals(other.filterDescription)) {
			return false;
		}
		if (this.id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!this.id.equals(other.id)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Only the id appears, e.g. ActivePivotInstanceDescription(id=sales).
		return "ActivePivotInstanceDescription(id=" + getId() + ")";
	}

}
