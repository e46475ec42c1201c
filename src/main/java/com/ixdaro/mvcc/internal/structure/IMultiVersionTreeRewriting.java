package com.ixdaro.mvcc.internal.structure;

import com.ixdaro.annotations.InternalApi;

import java.util.function.BiConsumer;

/**
 * Interface describing the spawn mechanism for the {@link com.ixdaro.mvcc.structure.IMultiVersionTree multi-version tree}
 * in an {@link IVersionTreeRewriting.IVersionRewriteContext rewriting context}.
 *
 *
 * @param <T> The type of the {@link com.ixdaro.mvcc.structure.IMultiVersionTree tree} spawned in the rewritten mvcc system.
 */
@InternalApi(since = "6.0.5")
public interface IMultiVersionTreeRewriting<T> {

	/**
	 * Create an empty {@link com.ixdaro.mvcc.structure.IMultiVersionTree tree} of the given type 
	 * and use the given {@link BiConsumer consumer} to restore a rewritten version of the multiple versions 
	 * of the separated {@link IVersion entities} on which the {@link com.ixdaro.mvcc.structure.IMultiVersionTree tree} is built.
	 * 
	 * @param restoreVersions The consumer used to restore the multiple versions of the underlying separated {@link IVersion entities}.
	 * Since the rewritten {@link com.ixdaro.mvcc.structure.IMultiVersionTree tree} will be created after all the {@link IVersion entities}
	 * were rewritten, all the {@link IVersion entity} that are supposed to be part of the {@link com.ixdaro.mvcc.structure.IMultiVersionTree tree}
	 * must be added. Otherwise if a new {@link IVersion} is ever added, the data will get lost on serialization.
	 * The {@link BiConsumer} must linearly add the versions from the least to the oldest.
	 * @return An empty rewritten {@link com.ixdaro.mvcc.structure.IMultiVersionTree tree}.
	 */
	public T spawnMultiVersionTree(final BiConsumer<Object, Object> restoreVersions);
	
}
