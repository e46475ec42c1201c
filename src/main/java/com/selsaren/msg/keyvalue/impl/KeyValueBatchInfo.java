package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.keyvalue.IKeyValueBatchInfo;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Basic implementation of {@link IKeyValueBatchInfo}.
 * 
 *
 * @see KeyValueBatchResult
 * @see KeyValueSource
 */
public class KeyValueBatchInfo implements IKeyValueBatchInfo {

	/** serial version uid */
	private static final long serialVersionUID = -8868288614146278704L;
	
	/** 
	 * The size of the data in bytes. The data don't necessarily need to be all of the 
	 * values from a batch, depending on the implementation of the connector 
	 */
	protected AtomicLong dataSize;

	/** The time to get the anwser from the partitions in nanoseconds */
	protected AtomicLong transferTime;

	/**
	 * The time to get all the operations completed in nanoseconds. This
	 * includes applying the converter and will be substantially greater than 
	 * transfer time if the latter is used
	 */
	protected AtomicLong operationTime;

	/** 
	 * The total time spent waiting for the converter to complete (This time can be very small if 
	 * the conversion is quick or if enough system threads are used for conversions) in 
	 * nanoseconds.   
	 */
	protected AtomicLong conversionWaitingTime;	
	
	/** The number of records successfully retrieved */
	protected AtomicLong nbTuples;


	
	/**
	 * Constructor
	 * @param dataSize the size of the dat in bytes
	 * @param transferTime the total transfer time in nanos
	 * @param operationTime the total operation time in nanos
	 * @param conversionWaitingTime the total waiting time for the conversion
	 * @param nbTuples the number of tuples successfully fetched
	 */
	public KeyValueBatchInfo(long dataSize, long transferTime, long operationTime, long conversionWaitingTime, long nbTuples) {
		// Each counter is an AtomicLong, so concurrent add calls accumulate without lost updates.
		this.dataSize = new AtomicLong(dataSize);
		this.transferTime = new AtomicLong(transferTime);
		this.operationTime = new AtomicLong(operationTime);
		this.conversionWaitingTime = new AtomicLong(conversionWaitingTime);
		this.nbTuples = new AtomicLong(nbTuples);
	}
	
	/**
	 * Default constructor, initialise all the values to 0 and use the setters later
	 */
	public KeyValueBatchInfo() {
		// Starting every counter at zero lets callers build totals through the add methods alone.
		this.dataSize = new AtomicLong(0);
		this.transferTime = new AtomicLong(0);
		this.operationTime = new AtomicLong(0);
		this.conversionWaitingTime = new AtomicLong(0);
		this.nbTuples = new AtomicLong(0);
	}

	/**
	 * Each getter reads one counter on its own. Values read while adds are running need not be
	 * consistent with one another.
	 */
	@Override
	public long getDataSize() {
		return this.dataSize.get();
	}

	@Override
	public long getTransferTime() {
		return this.transferTime.get();
	}

	@Override
	public long getOperationTime() {
		return this.operationTime.get();
	}

	@Override
	public long getConversionWaitingTime() {
		return this.conversionWaitingTime.get();
	}

	@Override
	public long getNbTuples() {
		return this.nbTuples.get();
	}


	/**
	 * Deltas are added, never set. For example, adding 1500 and then 500 makes getDataSize return
	 * 2000. Sizes are in bytes and times in nanoseconds, so callers must pass those units.
	 */
	@Override
	public void addDataSize(long dataSize) {
		this.dataSize.addAndGet(dataSize);
	}

	@Override
	public void addConversionWaitingTime(long conversionTime) {
		this.conversionWaitingTime.addAndGet(conversionTime);
	}

	@Override
	public void addOperationTime(long operationTime) {
		this.operationTime.addAndGet(operationTime);
	}
	
	@Override
	public void addTransferTime(long transferTime) {
		this.transferTime.addAndGet(transferTime);
	}

	@Override
	public void addNbTuples(long nbTuples) {
		this.nbTuples.addAndGet(nbTuples);
	}
}
