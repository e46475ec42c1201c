/*
 * Sums the statistics of uploaded batches into running totals and derives speeds from them. Each
 * publishBatchInfo call adds one batch's five counters to the totals, and resetStatsInfo zeroes
 * them. The speed getters divide by the summed transfer or operation time. The counters are
 * AtomicLongs, so each single add or read is atomic, but the five updates of one publish are
 * separate steps.
 */
package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.keyvalue.IKeyValueBatchInfo;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * General statistics handler for a streaming upload
 * 
 */
public class KeyValueStatsHandler {
	protected static final Logger LOGGER               = Logger.getLogger(KeyValueStatsHandler.class.getName());

	protected AtomicLong          dataSize;

	protected AtomicLong          transferTime;

	protected AtomicLong          operationTime;

	protected AtomicLong          conversionWaitingTime;

	protected AtomicLong          nbTuples;

	public KeyValueStatsHandler() {
		this.dataSize = new AtomicLong(0L);
		this.transferTime = new AtomicLong(0L);
		this.operationTime = new AtomicLong(0L);
		this.conversionWaitingTime = new AtomicLong(0L);
		this.nbTuples = new AtomicLong(0L);
	}


	/**
	 * Add the inputed info structure to the current statistics
	 * 
	 * @param info the batch info to add
	 */
	public void publishBatchInfo(IKeyValueBatchInfo info) {
		// Reads the batch counters directly from its fields, so any IKeyValueBatchInfo that is not
		// a KeyValueBatchInfo fails here with a ClassCastException before any total changes.
		KeyValueBatchInfo inf = (KeyValueBatchInfo) info;
		dataSize.addAndGet(inf.dataSize.get());
		transferTime.addAndGet(inf.transferTime.get());
		operationTime.addAndGet(inf.operationTime.get());
		conversionWaitingTime.addAndGet(inf.conversionWaitingTime.get());
		nbTuples.addAndGet(inf.nbTuples.get());

	}

	/**
	 * Reset stats info
	 */
	public void resetStatsInfo() {
		// Each counter is cleared on its own, so a publish running at the same time can leave some
		// of its values in the totals and lose others.
		dataSize.set(0L);
		transferTime.set(0L);
		operationTime.set(0L);
		conversionWaitingTime.set(0L);
		nbTuples.set(0L);
	}

	/**
	 * @return the dataSize
	 */
	public long getDataSize() {
		return dataSize.get();
	}

	/**
	 * @return the transferTime
	 */
	public long getTransferTime() {
		return transferTime.get();
	}

	/**
	 * @return the operationTime
	 */
	public long getOperationTime() {
		return operationTime.get();
	}

	/**
	 * @return the conversionWaitingTime
	 */
	public long getConversionWaitingTime() {
		return conversionWaitingTime.get();
	}

	/**
	 * @return the nbTuples
	 */
	public long getNbTuples() {
		return nbTuples.get();
	}

	public long getClusterSpeed() {
		// The counter is read once, so the zero check and the division use the same value even if
		// a batch is published in between.
		long transferTime = this.transferTime.get();
		// Scales data size by one million per unit of transfer time, for example 2,000,000 over
		// 4,000,000 gives 500,000; zero time gives 0 instead of a division error.
		return transferTime > 0 ? dataSize.get() * 1_000_000L / transferTime : 0;
	}

	public long getChannelSpeed() {
		long operationTime = this.operationTime.get();
		// Same formula as the cluster speed but over operation time.
		return operationTime > 0 ? dataSize.get() * 1_000_000L / operationTime : 0;
	}

	public long getClusterThroughputSpeed() {
		long transferTime = this.transferTime.get();
		// Tuple count is scaled by one billion, for example 500 tuples over 250,000,000 gives
		// 2,000; zero time gives 0.
		return transferTime > 0 ? nbTuples.get() * 1_000_000_000L / transferTime : 0;
	}

	public long getChannelThroughputSpeed() {
		long operationTime = this.operationTime.get();
		return operationTime > 0 ? nbTuples.get() * 1_000_000_000L / operationTime : 0;
	}

}
