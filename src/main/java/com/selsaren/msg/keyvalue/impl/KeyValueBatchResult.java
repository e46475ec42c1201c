package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.KeyValueEntry;
import com.selsaren.msg.keyvalue.IKeyValueBatchInfo;
import com.selsaren.msg.keyvalue.IKeyValueBatchResult;

import java.util.List;

/**
 * Basic implementation of {@link IKeyValueBatchResult}.
 *
 *
 *
 * @see IKeyValueBatchResult
 * @see KeyValueBatchInfo
 */
public class KeyValueBatchResult<T> implements IKeyValueBatchResult<T> {

	/** 
	 * Actual result 
	 */
	protected List<KeyValueEntry<T>> results;

	/** 
	 * Info about the batch operation 
	 */
	protected IKeyValueBatchInfo info;

	
	/**
	 * Constructor
	 * @param results the actual results
	 * @param info information about the request and result
	 */
	public KeyValueBatchResult(List<KeyValueEntry<T>> results, IKeyValueBatchInfo info) {
		// The list and info are kept by reference, so later changes by the caller show through
		// getResults and getInfo.
		this.results = results;
		this.info = info;
	}			
	
	@Override
	public List<KeyValueEntry<T>> getResults() {
		return this.results;
	}	
	
	/**
	 * This replaces the whole list. Results and info are set independently and without locking.
	 */
	@Override
	public void setResult(List<KeyValueEntry<T>> results) {
		this.results = results;
	}
	
	@Override
	public IKeyValueBatchInfo getInfo() {
		return this.info;
	}
	
	@Override
	public void setInfo(IKeyValueBatchInfo info) {
		this.info = info;
	}
	
}
