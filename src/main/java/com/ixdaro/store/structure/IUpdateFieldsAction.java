package com.ixdaro.store.structure;

import com.ixdaro.util.cells.ICellFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.IRecordFormat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Represent an update to the fields of a {@link IStoreMetadata}.
 *
 */
public interface IUpdateFieldsAction extends IUpdateStoreAction {

    /**
     * Return the {@link IRecordFormat} of the {@link IStoreMetadata} to update.
     *
     * @return the format of the record
     */
    default Supplier<IRecordFormat> getRecordFormat() {
        // The supplier is lazy: the store metadata is read each time get() is called, not when
        // this method is called.
        return () -> getStoreMetadata().get().getStoreFormat().getRecordFormat();
    }

    /**
     * Returns the {@link IAllocationSettings allocation settings} of the fields of a store.
     * <p>
     * The index of the allocation settings match the index of their associated field in the future store.
     *
     * @return all the allocation settings of the given store
     */
    Supplier<IAllocationSettings[]> getAllocationSettings();

    /**
     * Returns whether a field should be initialised using its {@link IFieldTransformer transformer}.
     *
     * @return a predicate returning {@code true} if the field associated with a specified index should be initialised,
     * otherwise returning {@code false}
     */
    IntPredicate getInitializedFieldPredicate();

    /**
     * Returns the {@link IFieldTransformer field transformers} for this action.
     *
     * @return the field transformers
     */
    List<IFieldTransformer> getFieldTransformers();

    /**
     * Returns the transformation to create a field.
     *
     * @return a map with the container index of the field as a key and the field transformation as a value.
     */
    default Map<Integer, ICellFunction> getChunkTransformations() {
        // The format is read once up front, so every transformer's field index is resolved against
        // the same record format.
        final IRecordFormat recordFormat = getRecordFormat().get();
        // Collectors.toMap throws IllegalStateException when two transformers resolve to the same
        // field index. It throws NullPointerException if a transformation is null.
        return getFieldTransformers().stream()
                .collect(Collectors.toMap(
                        transformer -> recordFormat.getFieldIndex(transformer.getFieldName()),
                        IFieldTransformer::getOrCreateTransformation));
    }

    /**
     * Returns the names of all transformed fields.
     *
     * @return the set of transformed fields
     */
    default Set<String> getTransformedFieldNames() {
        // Collected into a set, so a field named by several transformers appears only once.
        return getFieldTransformers()
                .stream()
                .map(IFieldTransformer::getFieldName)
                .collect(Collectors.toSet());
    }

    /**
     * Checks whether a dictionary changed in one of the field transformers.
     *
     * @return {@code true} if a dictionary changed, else {@code false}
     */
    default boolean isDictionaryChanged() {
        // Returns false for an empty transformer list, and stops at the first transformer that
        // reports a change.
        return getFieldTransformers().stream().anyMatch(IFieldTransformer::isDictionaryChanged);
    }

    /**
     * Declared to throw IllegalArgumentException, so callers must expect some pairs of actions to
     * be rejected.
     */
    IUpdateFieldsAction combine(IUpdateFieldsAction other) throws IllegalArgumentException;
}
