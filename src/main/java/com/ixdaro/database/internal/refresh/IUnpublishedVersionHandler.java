package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * Handler for {@link com.ixdaro.database.internal.schema.IInternalDatabaseVersion}s that have not been published yet.
 *
 * @param <V> The version that this transaction builds
 */
public interface IUnpublishedVersionHandler<V extends IInternalDatabaseVersion> {

	/**
	 * Creates and prepares a new {@link UnpublishedVersion} to be built on the given branchName.
	 * 
	 * @param branchName the name of the branch onto which we should build the next version
	 * @return the newly created {@link UnpublishedVersion} not yet published
	 */
	UnpublishedVersion<V> createNewUnpublishedVersion(String branchName);

	/**
	 * Publishes a previously created unpublished version, and updates the current version.
	 * 
	 * @param version An unpublished version, built through the {@link #createNewUnpublishedVersion(String)} method
	 */
	void publishNewVersion(UnpublishedVersion<V> version);
}
