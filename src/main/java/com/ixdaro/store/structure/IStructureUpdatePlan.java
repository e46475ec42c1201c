package com.ixdaro.store.structure;

import com.ixdaro.store.structure.impl.StoreMetadataHolder;
import com.selsaren.store.IMultiVersionDatastoreSchema;

import java.util.List;

/**
 * The plan that IInternalDatastoreSchemaUpdater.buildPlan produces for one update.
 */
public interface IStructureUpdatePlan {

    /**
     * Accept an {@link IUpdateActionVisitor}
     *
     * @param visitor the {@link IUpdateActionVisitor}
     */
    void accept(IUpdateActionVisitor visitor);

    /**
     * Returns the {@link StoreMetadataHolder} to use for the next schema creation.
     *
     * @return said {@link StoreMetadataHolder}
     */
    StoreMetadataHolder getStoreMetadataHolder();

    /**
     * Tasks for after the commit, bound to the committed schema in the same way as
     * IUpdateAction.afterCommit.
     */
    List<Runnable> getAfterCommitActions(IMultiVersionDatastoreSchema schema);
}
