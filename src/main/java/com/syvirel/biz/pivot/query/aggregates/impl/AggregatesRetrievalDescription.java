package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.util.impl.SerializationUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Description of a retrieval of the aggregated values at a location,
 * under a cube filter, only for some measures.
 *
 */
public class AggregatesRetrievalDescription implements IAggregatesRetrievalDescription, Externalizable {

    /** Version number for serialization */
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(AggregatesRetrievalDescription.class.getName());

    /** The underlying implementation. */
    protected AggregatesRetrievalDefinition underlying;

    /**
     * Empty constructor for {@link Externalizable}.
     */
    public AggregatesRetrievalDescription() {
        // Not meant to be used.
    }

    /**
     * Constructor
     * @param location The coordinates of interest in the cube
     * @param filter The filter to apply on the cube
     * @param measures The measures to retrieve
     */
    public AggregatesRetrievalDescription(ILocation location,
            ICubeFilter filter,
            Collection<? extends IMeasureMember> measures) {
        // Location and filter must be non-null. The filter message is built only when the filter
        // is null. The measures must be non-empty.
        this.underlying = new AggregatesRetrievalDefinition(
                Objects.requireNonNull(location, "The location cannot be null."),
                Objects.requireNonNull(
                        filter,
                        () -> "The filter cannot be null. Please use "
                                + CubeFilter.class.getSimpleName()
                                + ".NO_FILTER instead."),
                QfsCollections.requireNonEmpty(measures, "A retrieval without measures is useless.")
        );
    }

    /**
     * Constructor
     * @param location The coordinates of interest in the cube
     * @param filter The filter to apply on the cube
     * @param measure The measure to retrieve
     */
    public AggregatesRetrievalDescription(ILocation location, ICubeFilter filter, IMeasureMember measure) {
        // The single measure is wrapped in a one-element collection so the same checks as the main
        // constructor apply.
        this(location, filter, Collections.singleton(measure));
    }

    @Override
    public ILocation getLocation() {
        return this.underlying.getLocation();
    }

    @Override
    public Collection<? extends IMeasureMember> getMeasures() {
        return this.underlying.getMeasures();
    }

    @Override
    public ICubeFilter getFilter() {
        return this.underlying.getFilter();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("AggregatesRetrievalDescription [")
        .append("location=").append(getLocation())
        .append(", measures=").append(getMeasures())
        .append(", filter=").append(getFilter())
        .append("]");

        return builder.toString();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        LocationUtil.writeExternal(getLocation(), out);
        SerializationUtil.writeExternalCollection(out, getMeasures());
        out.writeObject(getFilter());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final ILocation location = LocationUtil.readExternal(in);
        final HashSet<IMeasureMember> measures = SerializationUtil.readExternalCollection(in, new HashSet<>());
        final ICubeFilter filter = (ICubeFilter) in.readObject();
        this.underlying = new AggregatesRetrievalDefinition(location, filter, measures);
    }

    /**
     * Builds {@link IAggregatesRetrievalDescription} objects for the given locations and measures.
     *
     * @param locations locations
     * @param measureNames measure names
     * @param measuresProvider used to find measures by their name
     * @param cubeFilter retrieval cube filter
     * @return set of built descriptions
     */
    public static Set<IAggregatesRetrievalDescription> toRetrievalsDescription(
            final Collection<? extends ILocation> locations,
            final Collection<String> measureNames,
            final IMeasuresProvider measuresProvider,
            final ICubeFilter cubeFilter) {
        // Equal descriptions collapse in this set, so a location given twice yields one retrieval.
        final Set<IAggregatesRetrievalDescription> retrievals = new HashSet<>();
        toRetrievalsDescription(
                locations,
                measureNames,
                measuresProvider,
                retrievals,
                cubeFilter);
        return retrievals;
    }

    /**
     * Builds {@link IAggregatesRetrievalDescription} objects for the given locations and measures.
     *
     * @param locations locations
     * @param measureNames measure names
     * @param measuresProvider used to find measures by their name
     * @param retrievals retrievals set (to fill)
     * @param cubeFilter retrieval cube filter
     */
    public static void toRetrievalsDescription(
            final Collection<? extends ILocation> locations,
            final Collection<String> measureNames,
            final IMeasuresProvider measuresProvider,
            final Set<IAggregatesRetrievalDescription> retrievals,
            final ICubeFilter cubeFilter) {
        // Unknown names are dropped here. If none resolve, nothing is added, because the
        // constructor rejects an empty measure collection.
        final Set<IMeasureMember> measureMembers = getMeasureMembersByName(measureNames, measuresProvider);
        if (measureMembers.isEmpty()) {
            // No measure found, well, nothing to retrieve then.
            return;
        }
        // Every location gets the same resolved measure set and filter.
        for (ILocation location : locations) {
            // The caller owns this set. A description equal to one already present is not added
            // again.
            retrievals.add(new AggregatesRetrievalDescription(
                    location,
                    cubeFilter,
                    measureMembers));
        }
    }

    /**
     * Returns the collection of measures found, based on their name.
     *
     * @param measureNames names
     * @param measuresProvider   measure provider
     * @return set of measure members
     */
    public static Set<IMeasureMember> getMeasureMembersByName(
            final Collection<String> measureNames,
            final IMeasuresProvider measuresProvider) {
        // Duplicate names, or names resolving to the same member, give one entry. Empty input
        // gives an empty set.
        Set<IMeasureMember> measureMembers = new HashSet<>();
        for (final String measureName : measureNames) {
            final IMeasureMember measure = measuresProvider.getMeasure(measureName);
            if (measure != null) {
                measureMembers.add(measure);
            } else {
                // An unknown name is only logged, never thrown, so a partly wrong list still
                // retrieves the known measures.
                LOGGER.log(Level.INFO, "Unknown measure: " + measureName);
            }
        }
        return measureMembers;
    }

    @Override
    public int hashCode() {
        // The hash rests only on the underlying definition, matching equals. A null definition
        // gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.underlying == null) ? 0 : this.underlying.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals an instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AggregatesRetrievalDescription other = (AggregatesRetrievalDescription) obj;
        // A description without a definition, as left by the no-arg constructor, equals only
        // another such description.
        if (this.underlying == null) {
            if (other.underlying != null) {
                return false;
            }
        } else if (!this.underlying.equals(other.underlying)) {
            return false;
        }
        return true;
    }

}
