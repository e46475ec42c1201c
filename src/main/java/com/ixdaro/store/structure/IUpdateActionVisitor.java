package com.ixdaro.store.structure;

/**
 * Interface for a visitor of {@link IUpdateAction}.
 * <p>
 * An implementation of an {@link IUpdateActionVisitor} has to implement each {@code visit} methods.
 *
 */
public interface IUpdateActionVisitor {

    /**
     * One overload per action type. Overloads resolve on the static type, so each action
     * dispatches through its own accept method. A new action type needs a new method here.
     */
    void visit(IAddStoresAction action);

    void visit(IUpdateFieldsAction action);

    void visit(IUpdateIndexesAction action);

    void visit(IInitializeIndexAction action);

    void visit(IRebuildIndexDictionaryAction action);

    void visit(IRebindTargetDictionaryAction action);

    void visit(IAddReferenceAction action);

    void visit(IInitializeReferenceAction action);

    void visit(ISetIndexDictionariesConcurrentAction action);

    void visit(IUpdatePartitioningAction action);

    /**
     * Add the data for a field.
     *
     * @param action the {@link IUpdateAction} to add the data
     */
    void visit(IInitializeFieldAction action);
}
