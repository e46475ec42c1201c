package com.syvirel.biz.pivot.transaction.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionInfo;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.List;
import java.util.Properties;

/**
 * Read-only summary of a schema transaction and the per-pivot infos it produced.
 */
public class SchemaTransactionInfo implements IActivePivotSchemaTransactionInfo {

	/** The transaction ID */
	protected final long id;

	/** The epoch */
	protected final IEpoch epoch;

	/** User Property */
	protected final Properties properties;

	/** The store structure impacts */
	protected final int contributionCount;
	/**
	 * Count of store structure removals, the counterpart of contributionCount.
	 */
	protected final int removalCount;

	/** The list of active pivot transaction information */
	protected final List<IActivePivotTransactionInfo> activePivotsTransactionInfo;

	/** The commit time of the transaction in milliseconds */
	protected final long commitTime;

	/**
	 * @param id The transaction ID
	 * @param epoch The epoch
	 * @param properties The properties associated with the transaction
	 * @param contributionCount The store structure contributions count
	 * @param removalCount The store structure removals count
	 * @param activePivotsTransactionInfo The list of active pivot transaction information
	 */
	public SchemaTransactionInfo(long id, IEpoch epoch, Properties properties, int contributionCount, int removalCount, List<IActivePivotTransactionInfo> activePivotsTransactionInfo) {
		this.id = id;
		this.epoch = epoch;
		this.properties = properties;
		this.contributionCount = contributionCount;
		this.removalCount = removalCount;
		// The list is kept by reference, so a caller's later changes show through
		// getActivePivotsTransactionInfo.
		this.activePivotsTransactionInfo = activePivotsTransactionInfo;
		// The wall-clock time when this object is built, which is not the epoch's own timestamp.
		this.commitTime = System.currentTimeMillis();
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public List<IActivePivotTransactionInfo> getActivePivotsTransactionInfo() {
		return this.activePivotsTransactionInfo;
	}

	public long getCommitTime() {
		return this.commitTime;
	}

	@Override
	public int getContributionCount() {
		return this.contributionCount;
	}

	@Override
	public int getRemovalCount() {
		return this.removalCount;
	}

}
