package com.ixdaro.store.structure;

import com.selsaren.store.IMultiVersionDatastoreSchema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represent an action to perform on a {@link IMultiVersionDatastoreSchema}.
 *
 */
public interface IUpdateAction {

    /**
     * Accept an {@link IUpdateActionVisitor}
     *
     * @param visitor the {@link IUpdateActionVisitor}
     */
    void accept(IUpdateActionVisitor visitor);

    /**
     * Tells whether this {@link IUpdateAction} implies another action.
     *
     * @param other the other action
     *
     * @return true if this actions implies the other one, else false
     */
    boolean implies(IUpdateAction other);

    /**
     * Do nothing by default. Only overwrite if the action has side effects that should not be performed before the
     * commit of the datastore's update.
     *
     * @param datastoreSchema a {@link IMultiVersionDatastoreSchema} containing the current committed version of the
     *                        datastore.
     */
    default void afterCommit(final IMultiVersionDatastoreSchema datastoreSchema) {
        // do nothing
    }

    /**
     * Annotation to mark methods that should only be used after the local update has completed.
     *
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.METHOD)
    @interface Deferred {}
}
