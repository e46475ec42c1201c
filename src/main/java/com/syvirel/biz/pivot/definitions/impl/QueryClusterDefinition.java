/*
 * Describes a query cluster as the id and properties kept by ClusterDefinition plus a list of
 * distributed applications. Each application has an id and a list of distributing fields. validate
 * requires at least one application and validates each one after the parent's checks. clone copies
 * the list element by element through each application's own clone, so edits to the copy's list or
 * its applications leave the original alone. The nested application class builds its field list
 * from a list or, through a deprecated constructor, from a comma-separated string.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;

/**
 * {@link IQueryClusterDefinition} implementation bean
 *
 */
public class QueryClusterDefinition extends ClusterDefinition implements IQueryClusterDefinition {

	/**
	 * Default serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/* ATTRIBUTES */
	/**
	 * The distributed applications composing this cluster
	 * 
	 */
	protected List<IDistributedApplicationDefinition> applications;

	/**
	 * applications starts as null, so validate fails until a list is set.
	 */
	public QueryClusterDefinition() {
		super();
	}

	/**
	 * @param clusterId
	 *        The id of this cluster
	 */
	public QueryClusterDefinition(String clusterId) {
		// Delegates with null properties.
		this(clusterId, null);
	}

	/**
	 * @param clusterId
	 *        The id of this cluster
	 * @param properties
	 */
	public QueryClusterDefinition(String clusterId, Properties properties) {
		super(clusterId, properties);
	}

	/**
	 * @return The list of distributed applications composing this cluster
	 */
	@Override
	public List<IDistributedApplicationDefinition> getApplications() {
		// Returns the stored list itself, and setApplications stores the caller's list, so edits
		// on either side are shared.
		return applications;
	}

	/**
	 * @param applications
	 *        The list of distributed applications composing this cluster
	 */
	@Override
	public void setApplications(List<IDistributedApplicationDefinition> applications) {
		this.applications = applications;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		super.validate(parameters);
		// A null list and an empty list are both rejected. Applications are checked in list order,
		// and the first one that fails stops the loop.
		if(applications != null && !applications.isEmpty()) {
			for (IDistributedApplicationDefinition sc : applications) {
				sc.validate(parameters);
			}
		} else {
			throw new DescriptionException("Invalid cluster definition with id " + this.id +
					": Please indicate at least one application.");
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The List hash depends on element order, so the same applications in another order give a
		// different hash and are not equal.
		result = prime * result + ((applications == null) ? 0 : applications.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if(this == obj) {
			return true;
		}
		if(!super.equals(obj)) {
			return false;
		}
		// Exact class comparison means a subclass instance is never equal to a plain
		// QueryClusterDefinition.
		if(this.getClass() != obj.getClass()) {
			return false;
		}
		final QueryClusterDefinition other = (QueryClusterDefinition) obj;
		if(this.applications == null) {
			if(other.applications != null) {
				return false;
			}
		} else if(!this.applications.equals(other.applications)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Properties are not shown, only the id and the applications.
		return QfsToStringBuilder.describe(this)
				.append("clusterId", id)
				.append("applications", applications)
				.toString();
	}

	@Override
	@SneakyThrows
	public QueryClusterDefinition clone() {
		// SneakyThrows lets a checked CloneNotSupportedException from the parent pass through
		// without being declared.
		final QueryClusterDefinition clone = (QueryClusterDefinition) super.clone();
		if (this.applications != null) {
			// A fresh ArrayList of per-application clones replaces the shared reference. A null
			// list stays null.
			clone.applications = new ArrayList<>();
			for (final IDistributedApplicationDefinition sc : applications) {
				clone.applications.add(sc.clone());
			}
		}
		return clone;
	}

	/**
	 * Implementation of {@link IQueryClusterDefinition.IDistributedApplicationDefinition}
	 * 
	 *
	 */
	@AllArgsConstructor
	@Getter
	@ToString
	@EqualsAndHashCode
	public static class DistributedApplicationDefinition implements IDistributedApplicationDefinition {

		/**
		 * Lombok generates the all-arguments constructor, which stores the distributing-field list
		 * as given.
		 */
		private static final long serialVersionUID = 1L;

		/* ATTRIBUTES */
		/**
		 * Distributing fields
		 */
	  protected List<String> distributingFields;

		/**
		 * Application id
		 */
	  protected String applicationId;

		/**
		 * Constructor with String distributingFields
		 * 
		 * @param applicationId
		 * @param distributingFields
		 *        as a String comma separated list
		 * @deprecated Pass a list of fields instead.
		 */
		@DeprecatedApi(forRemoval = "6.1.0", rationale = "Pass a list of fields instead.")
		public DistributedApplicationDefinition(
				final String applicationId,
				final String distributingFields) {
			// The string is split on commas with no trimming. For example, "a,b" gives [a, b] and
			// "a, b" gives ["a", " b"]. A null or empty string gives an empty list. Both results
			// are unmodifiable.
			this.applicationId = applicationId;
			if (distributingFields != null && !distributingFields.isEmpty()) {
				this.distributingFields = List.of(distributingFields.split(","));
			} else {
				this.distributingFields = Collections.emptyList();
			}
		}

    @Override
    public void validate(Object... parameters) throws IxdaRoRuntimeException {
      // Only the application id is required; the distributing fields are not checked.
      if (applicationId == null) {
        throw new DescriptionException("The 'applicationId' is null");
      }
    }

    @Override
    public IDistributedApplicationDefinition clone() {
      try {
        DistributedApplicationDefinition clone = (DistributedApplicationDefinition) super.clone();
        // List.copyOf gives the copy its own unmodifiable list. It throws NullPointerException
        // when the field list is null or holds a null element, which can happen when the list came
        // through the all-arguments constructor.
        clone.distributingFields = List.copyOf(this.distributingFields);
        return clone;
      } catch (CloneNotSupportedException ex) {
        // Any clone failure is rethrown unchecked.
        throw new IxdaRoRuntimeException(ex);
      }
    }
	}
}
