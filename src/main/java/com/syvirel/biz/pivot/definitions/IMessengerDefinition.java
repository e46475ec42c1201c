package com.syvirel.biz.pivot.definitions;

import com.ixdaro.properties.impl.IxdaRoProperty;
import com.syvirel.fwk.IClone;

/**
 * Interface providing network communication settings for ActivePivot instances belonging to a
 * cluster.
 *
 */
public interface IMessengerDefinition extends IPluginDefinition, IClone<IMessengerDefinition> {

	/** The separator used to separate agents, protocols... */
	public static final String SEPARATOR = ",";

	/**
	 * Property to disable the auto-start of the messenger
	 */
	String AUTO_START = "autoStart";

	/**
	 * Property for the messenger timeout
	 */
	String MESSENGER_TIMEOUT = "messengerTimeout";
	/**
	 * Property for the hello message timeout
	 */
	String HELLO_MESSAGE_TIMEOUT = "helloMessageTimeout";
	/**
	 * Property for the hello message number of trials
	 */
	String HELLO_MESSAGE_NUMBER_TRIALS = "helloMessageNumberTrials";
	/**
	 * Property for the goodbye message timeout
	 */
	String GOODBYE_MESSAGE_TIMEOUT = "goodbyeMessageTimeout";
	/**
	 * Property for the goodbye message number of trials
	 */
	String GOODBYE_MESSAGE_NUMBER_TRIALS = "goodbyeMessageNumberTrials";
	/**
	 * Property for the delay in millisecond between two retries to read unavailable data in a
	 * distributed cube.
	 */
	String RETRY_UNAVAILABLE_INSTANCES_PERIOD = "retryUnvailableInstancesPeriod";
	/** Property for the logical address of the application */
	String LOGICAL_ADDRESS = IxdaRoProperty.MESSENGER_LOGICAL_ADDRESS_PROPERTY.getKey();
	/**
	 * Property for the discovery timeout
	 */
	String DISCOVERY_TIMEOUT = "discoveryTimeout";
	/**
	 * Property for the transaction timeout
	 */
	String TRANSACTION_TIMEOUT = "transactionTimeout";
	/**
	 * Property for the discovery timeout by the serialization service of one class
	 */
	String SERIALIZATION_DISCOVERY_TIMEOUT = "serializationDiscoveryTimeout";
	/**
	 * Property for the total timeout for the serialization of one class
	 */
	String SERIALIZATION_QUERY_TIMEOUT = "serializationQueryTimeout";

	/**
	 * Property for the period, in milliseconds, of the thread that checks interruptable operations.
	 */
	String INTERRUPTION_CHECK_INTERVAL = "interruptionCheckInterval";
	/**
	 * Property for the range of port to use to discover other members.
	 */
	String PORT_RANGE = IxdaRoProperty.NETTY_PORT_RANGE_PROPERTY.getKey();
	/**
	 * Property for the agents to send messages to when broadcasting.
	 */
	String AGENTS = "agents";

	/**
	 * Returns a comma-separated list of protocol plugin ID attached to this messenger plugin.
	 * 
	 * @return protocol IDs used by this messenger plugin
	 */
	String getProtocolPath();

	/**
	 * Sets the comma-separated protocol plugin ID attached to this messenger plugin.
	 * 
	 * @param protocolPath protocol IDs used by this messenger plugin
	 */
	void setProtocolPath(String protocolPath);
}
