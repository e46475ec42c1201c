package com.syvirel.biz.pivot.transaction;

/**
 * Specialized {@link IActivePivotTransactionInfo} used to group several pivot
 * transactions into one event.
 * 
 */
public interface ICompositeActivePivotTransactionInfo extends IActivePivotTransactionInfo {

	void addInfo(IActivePivotTransactionInfo info);
	/**
	 * Call after the last addInfo; the result may be a single added info rather than this
	 * composite.
	 */
	IActivePivotTransactionInfo complete();
	
	boolean isEmpty();
	int getSize();
	long getFirstInfoAddTime();
	long getLatestEpochId();
	
	long[] getAllEpochIds();

}
