package com.syvirel.biz.pivot.transaction;

import java.util.List;

/**
 * Information related to an {@link IActivePivotSchemaTransactionManager} transaction.
 * 
 */
public interface IActivePivotSchemaTransactionInfo extends ITransactionInfo {

	/**
	 * @return the total number of contributions
	 */
	int getContributionCount();

	/**
	 * @return The total number of removals
	 */
	int getRemovalCount();

	/**
	 * @return The list of {@link IActivePivotTransactionInfo} for every targeted {@link IActivePivot}
	 */
	List<IActivePivotTransactionInfo> getActivePivotsTransactionInfo();

}
