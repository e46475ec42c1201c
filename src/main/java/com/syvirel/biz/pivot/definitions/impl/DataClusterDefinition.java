/*
 * Extends a cluster definition with an application id, a cube id that is read and written as the
 * unique identifier in the cluster, and optional collections of concealed hierarchy and measure
 * names. Constructors that take no cube id use NOT_EXPOSED_CUBE. The id and properties fields come
 * from ClusterDefinition and are set directly by the constructors. clone, equals and hashCode all
 * cover the added fields together with the inherited state.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.util.impl.QfsProperties;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Properties;

import lombok.NonNull;

/**
 * A default data cluster definition.
 *
 */
public class DataClusterDefinition extends ClusterDefinition implements IDataClusterDefinition {

    private static final long serialVersionUID = 60000L;

    /**
     * The cube id used by the field initializer and by both constructors that do not take a cube
     * id.
     */
    public static final String NOT_EXPOSED_CUBE = "_NOT_EXPOSED_CUBE_";

    protected String applicationId;
    protected String cubeId = NOT_EXPOSED_CUBE;
    /**
     * Null means no names were set; the setters store the caller's collection without copying it.
     */
    protected Collection<String> concealedHierarchies = null;
    protected Collection<String> concealedMeasures = null;

    /** Default constructor */
    public DataClusterDefinition() {
        super();
    }

    /**
     * Cluster constructor with no properties
     *
     * @param clusterId the cluster Id
     * @param applicationId the application Id
     */
    public DataClusterDefinition(final String clusterId, final String applicationId) {
        // Passes null properties, so a definition built this way has no properties until they are
        // set.
        this(NOT_EXPOSED_CUBE, clusterId, applicationId, null);
    }

    /**
     * Cluster constructor
     *
     * @param clusterId the cluster Id
     * @param applicationId the application Id
     * @param properties the properties
     */
    public DataClusterDefinition(final String clusterId, final String applicationId, Properties properties) {
        this(NOT_EXPOSED_CUBE, clusterId, applicationId, properties);
    }

    /**
     * Cluster constructor.
     *
     * @param cubeId the cubeId
     * @param clusterId the cluster Id
     * @param applicationId the application Id
     * @param properties the properties
     */
    public DataClusterDefinition(@NonNull String cubeId, String clusterId, String applicationId, Properties properties) {
        super();
        // Lombok's @NonNull makes a null cubeId throw NullPointerException before any field is
        // assigned; setUniqueIdentifierInCluster has no such check.
        this.cubeId = cubeId;
        this.id = clusterId;
        this.applicationId = applicationId;
        this.properties = properties;
    }

    @Override
    public String getApplicationId() {
        return this.applicationId;
    }

    @Override
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public Collection<String> getConcealedHierarchies() {
        return this.concealedHierarchies;
    }

    @Override
    public void setConcealedHierarchies(Collection<String> hierarchyNames) {
        this.concealedHierarchies = hierarchyNames;
    }

    @Override
    public Collection<String> getConcealedMeasures() {
        return this.concealedMeasures;
    }

    @Override
    public void setConcealedMeasures(Collection<String> concealedMeasures) {
        this.concealedMeasures = concealedMeasures;
    }

    /**
     * Writes the same cubeId field that the constructors fill, so this overrides NOT_EXPOSED_CUBE
     * or any cube id passed in.
     */
    @Override
    public void setUniqueIdentifierInCluster(String cubeId) {
        this.cubeId = cubeId;
    }

    @Override
    public String getUniqueIdentifierInCluster() {
        return this.cubeId;
    }

    @Override
    public DataClusterDefinition clone() {
        final DataClusterDefinition clone = (DataClusterDefinition) super.clone();
        // The properties and both concealed collections get new instances, so changing them on the
        // copy leaves the original alone; null collections stay null.
        clone.properties = QfsProperties.clone(this.properties);
        clone.concealedHierarchies =
                this.concealedHierarchies != null ? new ArrayList<>(this.concealedHierarchies) : null;
        clone.concealedMeasures = this.concealedMeasures != null ? new ArrayList<>(this.concealedMeasures) : null;
        return clone;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The four field hashes are added together before a single multiplication with 31 on top
        // of the parent hash. With every added field null and a parent hash h, the result is 31 *
        // h.
        result = prime * result + ((this.cubeId == null) ? 0 : this.cubeId.hashCode()) +
                ((this.applicationId == null) ? 0 : this.applicationId.hashCode()) +
                ((this.concealedHierarchies == null) ? 0 : this.concealedHierarchies.hashCode()) +
                ((this.concealedMeasures == null) ? 0 : this.concealedMeasures.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The parent's equality is checked first, then the exact runtime class, then the four
        // added fields; Objects.equals treats two nulls as equal.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        DataClusterDefinition other = (DataClusterDefinition) obj;
        return Objects.equals(this.applicationId, other.applicationId) &&
                Objects.equals(this.cubeId, other.cubeId) &&
                Objects.equals(this.concealedHierarchies, other.concealedHierarchies) &&
                Objects.equals(this.concealedMeasures, other.concealedMeasures);
    }

    @Override
    public String toString() {
        // Only the cluster id, application id and cube id are printed; the properties and
        // concealed names are left out.
        return new QfsToStringBuilder(this).append("clusterId", this.id)
                .append("application", this.applicationId)
                .append("cubeId", this.cubeId)
                .toString();
    }
}
