/*
 * Describes one deployed distributed cube: its id, the query cluster it runs on, free-form
 * properties and the distributed cube description it uses. validate requires a non-empty id, a
 * cluster and a description, then passes the same parameters to the cluster's and the
 * description's own validation. clone copies the properties table and the description, and wraps a
 * clone failure in an IxdaRoRuntimeException. equals and hashCode use all four fields, while
 * toString shows only the id.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.Properties;

/**
 * Implementation of {@link IDistributedActivePivotInstanceDescription}.
 *
 */
public class DistributedActivePivotInstanceDescription implements IDistributedActivePivotInstanceDescription {

    /** Serial Version UID */
    private static final long serialVersionUID = 1L;


    /** The Distributed ActivePivot Id */
    protected String distributedPivotId;

    /** The Distributed ActivePivot Cluster */
    protected IQueryClusterDefinition clusterDefinition;

    /** The Properties */
    protected Properties properties = new Properties();

    /** The Distributed ActivePivot */
    protected IDistributedActivePivotDescription distributedPivotDescription;

    /** Constructor */
    public DistributedActivePivotInstanceDescription() {
        super();
    }

    @Override
    public String getId() {
        return distributedPivotId;
    }

    @Override
    public void setId(String pivotId) {
        this.distributedPivotId = pivotId;
    }

    @Override
    public IQueryClusterDefinition getClusterDefinition() {
        return clusterDefinition;
    }

    @Override
    public void setClusterDefinition(IQueryClusterDefinition clusterId) {
        this.clusterDefinition = clusterId;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    /**
     * Null is stored as given. clone, equals and hashCode all handle a null properties table.
     */
    @Override
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public IDistributedActivePivotInstanceDescription clone() {
        try {
            DistributedActivePivotInstanceDescription clone =
                    (DistributedActivePivotInstanceDescription) super.clone();
            // The distributed pivot description is copied only when it is set. The
            // cluster definition is not copied and stays shared with the original.
            if (distributedPivotDescription != null) {
                clone.setDistributedActivePivotDescription(distributedPivotDescription.clone());
            }

            if (properties != null) {
                // The properties table is cloned, so adding or removing a property on the clone
                // leaves the original unchanged.
                clone.setProperties((Properties) properties.clone());
            }

            return clone;
        } catch (CloneNotSupportedException ex) {
            // A clone failure surfaces as an unchecked exception, so this method never returns
            // null.
            throw new IxdaRoRuntimeException(ex);
        }
    }

    @Override
    public void validate(Object... parameters) throws DescriptionException {

        // An empty id is rejected here as well as a null one, even though the message mentions
        // only null.
        if (distributedPivotId == null || distributedPivotId.isEmpty()) {
            throw new DescriptionException("The id must not be null.");
        }

        if (clusterDefinition == null) {
            throw new DescriptionException("The cluster must not be null.");
        }

        if (distributedPivotDescription == null) {
            throw new DescriptionException("The distributed pivot description must not be null.");
        }

        // The three null checks run first, so a missing part is reported before any nested error.
        // The cluster is then validated before the description.
        clusterDefinition.validate(parameters);

        // The parameters are passed through unchanged, and the description's validate reads
        // parameters[0] as the pivot id. Callers must put it there, because this object's own id
        // is not inserted.
        distributedPivotDescription.validate(parameters);
    }

    @Override
    public IDistributedActivePivotDescription getDistributedActivePivotDescription() {
        return distributedPivotDescription;
    }

    @Override
    public void setDistributedActivePivotDescription(IDistributedActivePivotDescription distributedActivePivotDescription) {
        this.distributedPivotDescription = distributedActivePivotDescription;
    }

    /**
     * Folds cluster, description, id and properties with multiplier 31, and a null field adds 0.
     * These are the same four fields equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (clusterDefinition == null ? 0 : clusterDefinition.hashCode());
        result = prime * result + (distributedPivotDescription == null ? 0 : distributedPivotDescription.hashCode());
        result = prime * result + (distributedPivotId == null ? 0 : distributedPivotId.hashCode());
        result = prime * result + (properties == null ? 0 : properties.hashCode());
        return result;
    }

    /**
     * Matching requires the exact same class, and the four fields are compared null-safely. The
     * first difference returns false immediately.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj != null && getClass() == obj.getClass()) {
            DistributedActivePivotInstanceDescription other = (DistributedActivePivotInstanceDescription) obj;
            {
                if (clusterDefinition == null) {
                    if (other.clusterDefinition != null) {
                        return false;
                    }
                } else if (!clusterDefinition.equals(other.clusterDefinition)) {
                    return false;
                }
                if (distributedPivotDescription == null) {
                    if (other.distributedPivotDescription != null) {
                        return false;
                    }
                } else if (!distributedPivotDescription.equals(other.distributedPivotDescription)) {
                    return false;
                }
                if (distributedPivotId == null) {
                    if (other.distributedPivotId != null) {
                        return false;
                    }
                } else if (!distributedPivotId.equals(other.distributedPivotId)) {
                    return false;
                }
                if (properties == null) {
                    if (other.properties != null) {
                        return false;
                    }
                } else if (!properties.equals(other.properties)) {
                    return false;
                }
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public String toString() {
        // Only the id is appended, so two instances that differ only in cluster, properties or
        // description print the same.
        return QfsToStringBuilder.describe(this)
                .append("id", distributedPivotId)
                .toString();
    }

}
