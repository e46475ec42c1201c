package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.graph.FieldKey;
import com.ixdaro.store.structure.graph.IDatastoreStructureDefinition;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.impl.ReferenceMetadata;
import com.syvirel.fwk.IPair;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Definition of a reference between two stores.
 */
@Builder
@ToString(exclude = "metadata")
@Getter
public class ReferenceDefinition implements IDatastoreStructureDefinition {

    /**
     * Name of the reference.
     */
    protected final String name;
    /**
     * Name of the owner store.
     */
    protected final String ownerStoreName;
    /**
     * Name of the target store.
     */
    protected final String targetStoreName;
    /**
     * Reference key mapping: column in owner store -> column in target store.
     */
    protected final List<IPair<FieldKey, FieldKey>> mapping;

    /**
     * Lazily instantiated metadata.
     */
    protected final DatastoreStructure.LazyResource<IReferenceMetadata> metadata;

    /**
     * Full constructor.
     */
    protected ReferenceDefinition(final String name, final String ownerStoreName, final String targetStoreName, final List<IPair<FieldKey, FieldKey>> mapping, final DatastoreStructure.LazyResource<IReferenceMetadata> metadata) {
        super();
        this.name = name;
        this.ownerStoreName = ownerStoreName;
        this.targetStoreName = targetStoreName;
        this.mapping = mapping;
        this.metadata = metadata;
    }

    /**
     * Constructor
     */
    public ReferenceDefinition(final String name, final String ownerStoreName, final String targetStoreName, final List<IPair<FieldKey, FieldKey>> mapping) {
        // Starts with an empty lazy holder, so the metadata is built on the first
        // getOrCreateMetadata call.
        this(name, ownerStoreName, targetStoreName, mapping, new DatastoreStructure.LazyResource<>());
    }

    /**
     * Creates a builder initialized with the values of the given {@link ReferenceDefinition}.
     */
    public static ReferenceDefinitionBuilder from(final ReferenceDefinition def) {
        // The builder receives the same mapping list and the same metadata holder instance, so a
        // definition built from it shares both with def.
        return new ReferenceDefinitionBuilder()
                .name(def.getName())
                .ownerStoreName(def.getOwnerStoreName())
                .targetStoreName(def.getTargetStoreName())
                .mapping(def.mapping)
                .metadata(def.metadata);
    }

    /**
     * @return the reference fields in the owner store
     */
    public List<String> getOwnerFields() {
        // The order follows the mapping list, so entry i here pairs with entry i of
        // getTargetFields.
        return this.mapping.stream().map(IPair::getLeft).map(FieldKey::getName).collect(Collectors.toList());
    }

    /**
     * @return the reference fields in the target store
     */
    public List<String> getTargetFields() {
        return this.mapping.stream().map(IPair::getRight).map(FieldKey::getName).collect(Collectors.toList());
    }

    /**
     * @param other the {@link IReferenceDescription} to compare to
     * @return <code>true</code> if the supplied reference description and the instantiated reference has the same definition, <code>false</code> otherwise.
     */
    protected boolean isEquivalent(final IReferenceDescription other) {
        if (!this.name.equals(other.getName())) {
            return false;
        }
        if (!this.ownerStoreName.equals(other.getOwnerStore())) {
            return false;
        }
        if (!this.targetStoreName.equals(other.getTargetStore())) {
            return false;
        }

        // Sizes must match first. The loop below then only checks that each pair of this mapping
        // appears in the other by owner and target name, in any order.
        if (this.mapping.size() != other.getFieldsMapping().size()) {
            return false;
        }
        // A match jumps to the next pair of this mapping. A pair with no match ends the comparison
        // with false.
        nextMapping:
        for (final IPair<FieldKey, FieldKey> pair : this.mapping) {
            for (final IPair<String, String> otherPair : other.getFieldsMapping()) {
                if (pair.getLeft().getName().equals(otherPair.getLeft()) && pair.getRight().getName().equals(otherPair.getRight())) {
                    continue nextMapping;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Gets or creates the reference metadata described
     *
     * @param structure Datastore structure on which to call
     * @return Reference metadata
     */
    public IReferenceMetadata getOrCreateMetadata(DatastoreStructure structure) {
        // Goes through the lazy holder, which definitions built through from share with this one.
        return metadata.getOrCreate(() -> createReferenceMetadata(structure));
    }

    /**
     * Creating reference metadata
     *
     * @param structure Datastore structure on which to call
     * @return Reference metadata
     */
    protected IReferenceMetadata createReferenceMetadata(DatastoreStructure structure) {
        final List<String> ownerFields = getOwnerFields();
        final List<String> targetFields = getTargetFields();

        // The position arrays line up with the field lists. The target store must have metadata,
        // otherwise NullPointerException with the store name.
        return new ReferenceMetadata(
                this.name,
                this.ownerStoreName,
                this.targetStoreName,
                ownerFields,
                targetFields,
                structure.getFieldPositions(ownerStoreName, ownerFields),
                structure.getFieldPositions(targetStoreName, targetFields),
                Objects.requireNonNull(structure.getStoreMetadata(targetStoreName), () -> "No metadata for store " + this.targetStoreName));
    }

}
