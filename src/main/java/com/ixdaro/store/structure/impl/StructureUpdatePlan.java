package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IStructureUpdatePlan;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.selsaren.store.IMultiVersionDatastoreSchema;

import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link IStructureUpdatePlan} implementation.
 */
public class StructureUpdatePlan implements IStructureUpdatePlan {

    /**
     * The actions.
     */
    protected final List<IUpdateAction> actions;

    /**
     * The {@link StoreMetadataHolder store metadata holder}
     * allowing to give new store metadata to the {@link
     * IUpdateActionVisitor visitor} of the plan.
     */
    protected final StoreMetadataHolder storeMetadataHolder;

    /**
     * Constructor.
     *
     * @param actions               the description of the update actions to perform.
     * @param storeMetadataHolder   the {@link StoreMetadataHolder store metadata holder}
     *                              allowing to give new store metadata to the {@link
     *                              IUpdateActionVisitor visitor} of the plan.
     */
    public StructureUpdatePlan(List<IUpdateAction> actions, StoreMetadataHolder storeMetadataHolder) {
        // The list is kept as given, not copied, so later changes to it change what the plan does.
        this.actions = actions;
        this.storeMetadataHolder = storeMetadataHolder;
    }

    @Override
    public void accept(final IUpdateActionVisitor visitor) {
        // Actions are visited in list order, and an exception from one action stops the later
        // ones.
        this.actions.forEach(a -> a.accept(visitor));
    }


    protected List<IUpdateAction> getActions() {
        return this.actions;
    }

    @Override
    public StoreMetadataHolder getStoreMetadataHolder() {
        return this.storeMetadataHolder;
    }

    @Override
    public List<Runnable> getAfterCommitActions(IMultiVersionDatastoreSchema datastoreSchema) {
        // Each runnable only defers afterCommit on the given schema; nothing runs until the caller
        // invokes it, in list order if run sequentially.
        return this.actions.stream().map(a -> (Runnable)() -> a.afterCommit(datastoreSchema)).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "StructureUpdatePlan(actions=" + this.getActions() + ", storeMetadataHolder=" + this.getStoreMetadataHolder() + ")";
    }
}
