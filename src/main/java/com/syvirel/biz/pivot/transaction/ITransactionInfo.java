package com.syvirel.biz.pivot.transaction;

import com.selsaren.multiversion.IEpoch;

import java.util.Properties;

/**
 * Abstract type for any information related to a transaction on an {@link ITransactionManager}, typically sent to {@link ITransactionListener}s.
 * 
 */
public interface ITransactionInfo {

	/**
	 * 
	 * @return the transaction id.
	 */
	long getId();

	/**
	 * @return the {@link IEpoch} which was provided by the user when {@link ITransactionManager#commit(IEpoch)} was called.
	 */
	IEpoch getEpoch();

	/**
	 * @return the internal representation of the properties set at the transaction creation in the datastore
	 */
	Properties getProperties();

}
