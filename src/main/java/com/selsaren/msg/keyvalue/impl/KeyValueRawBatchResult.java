package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.keyvalue.IKeyValueBatchInfo;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Result of a batch operation to read/write entries in the key-value store.
 *
 *
 * 
 * @see IKeyValueBatchResult
 */
public class KeyValueRawBatchResult {

	/** The keys used for this batch */
	protected List<String> keys;
	
	/** The list of raw results */
	protected List<ByteBuffer> results;

	/** Information about the bulk operation result */
	protected IKeyValueBatchInfo info;

	/**  Constructor
	 * @param keys the keys used for this batch
	 * @param results a list of the returned ByteBuffers
	 * @param info information about the request and result
	 */
	public KeyValueRawBatchResult(List<String> keys, List<ByteBuffer> results, IKeyValueBatchInfo info) {
		// Both lists are stored by reference. This class does not pair keys with results itself.
		this.keys = keys;
		this.results = results;
		this.info = info;
	}

	public List<String> getKeys() {
		return keys;
	}

	public void setKeys(List<String> keys) {
		this.keys = keys;
	}

	public List<ByteBuffer> getResults() {
		return results;
	}

	public void setResults(List<ByteBuffer> results) {
		this.results = results;
	}

	
	public IKeyValueBatchInfo getInfo() {
		return info;
	}

	public void setInfo(IKeyValueBatchInfo info) {
		this.info = info;
	}
	
	
}
