package com.ixdaro.database.sql.internal.version;

import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.selsaren.multiversion.IEpoch;

/**
 * Accessor of the versions of a SQL database.
 *
 * @param <V> the type of the versions
 */
public interface ISqlVersionAccessor<V extends ASqlDataVersion> extends IVersionAccessor {

	@Override
	V getHead(String branch);

	@Override
	default V getMasterHead() {
		return getHead(IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	V getVersion(long epochId);

	/**
	 * Creates a new epoch on a branch.
	 *
	 * @param branchName the branch
	 * @return the new epoch
	 */
	IEpoch createNewEpoch(String branchName);

	/**
	 * Changes the schema of the database, giving new versions to all its branches.
	 *
	 * @param newSchema the new schema
	 * @param epochMapper maps the current epochs to the new ones
	 */
	void updateSchema(SqlDataSchema newSchema, IEpochMapper epochMapper);

	/**
	 * Creates the version following the head of a branch, not visible until it is published.
	 *
	 * @param branch the branch
	 * @return the new version
	 */
	UnpublishedVersion<V> createNewUnpublishedVersion(String branch);

	/**
	 * Makes a version the head of its branch.
	 *
	 * @param version the version
	 */
	void publishNewVersion(UnpublishedVersion<V> version);
}
