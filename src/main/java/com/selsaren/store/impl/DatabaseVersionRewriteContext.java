/*
 * Extends the generic version rewrite context with two database-level lookups: finding the
 * rewritten counterpart of a current version, and telling whether a partition has been deleted.
 * The rewritten-base provider and epoch mapper are handed to the superclass, while the deletion
 * check wraps the store name and partition id in a PartitionKey and tests it against the predicate
 * supplied at construction.
 */
package com.selsaren.store.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.mvcc.internal.structure.impl.VersionRewriteContext;
import com.selsaren.multiversion.IVersion;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Rewriting context used to rebuild a Datastore.
 */
@InternalApi(since = "6.0.5")
public class DatabaseVersionRewriteContext extends VersionRewriteContext<IDatabaseVersionTreeRewriting, IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext>
		implements IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext {

	protected final Predicate<MetadataRewriteContext.PartitionKey> isPartitionDeleted;

	public DatabaseVersionRewriteContext(UnaryOperator<Object> rewrittenBaseProvider, IEpochMapper epochMapper, Predicate<MetadataRewriteContext.PartitionKey> isPartitionDeleted) {
		super(rewrittenBaseProvider, epochMapper);
		this.isPartitionDeleted = isPartitionDeleted;
	}

	@Override
	public <V extends IVersion & IDatabaseVersionTreeRewriting> V getRewrittenVersionForTransition(V currentVersion) {
		// Resolves the rewritten version through the superclass lookup, keyed by an entity key
		// built from the current version.
		return getVersionOrThrow(new VersionRewriteContext.EntityKey<>(currentVersion));
	}

	@Override
	public boolean isPartitionDeleted(String storeName, int partitionId) {
		return isPartitionDeleted.test(new MetadataRewriteContext.PartitionKey(storeName, partitionId));
	}
}
