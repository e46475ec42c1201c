package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.Collection;

/**
 * Description of a data cluster.
 *
 */
public interface IDataClusterDefinition extends IClone<IDataClusterDefinition>, IClusterDefinition {

    /**
     * Name of property for waiting time.
     */
    String AWAIT_NOTIFICATIONS_TIME = "AWAIT_NOTIFICATIONS_TIME";

    /**
     * Default waiting time
     */
    String DEFAULT_WAITING_TIME = "0";

    /**
     * Name of property for empty transaction discarding.
     */
    String DISCARD_EMPTY_TRANSACTION = "discardEmptyTransactions";

	/**
	 * @return the application identifier of the cluster.
	 */
	String getApplicationId();

	/**
	 * Concealed {@link IHierarchy hierarchies} are invisible.
	 * @return the concealed hierarchies
	 */
	Collection<String> getConcealedHierarchies();

	/**
	 * Concealed {@link IMeasure measures} are invisible.
	 * @return the concealed measures
	 */
	Collection<String> getConcealedMeasures();

	/**
	 * Concealed {@link IHierarchy hierarchies} are invisible.
	 *
	 * @param hierarchies the concealed hierarchies
	 */
	void setConcealedHierarchies(Collection<String> hierarchies);

	/**
	 * Concealed {@link IMeasure measures} are invisible.
	 *
	 * @param measures the concealed measures
	 */
	void setConcealedMeasures(Collection<String> measures);

	/**
	 * @param applicationId The application identifier of the cluster.
	 */
	void setApplicationId(String applicationId);

	/**
	 * @param identifier The unique identifier of the node within the cluster.
	 */
	void setUniqueIdentifierInCluster(String identifier);

	/**
	 * @return the unique identifier of the node within the cluster.
	 */
	String getUniqueIdentifierInCluster();

}
