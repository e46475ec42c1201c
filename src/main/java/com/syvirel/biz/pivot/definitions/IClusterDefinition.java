package com.syvirel.biz.pivot.definitions;

import java.util.Properties;

/**
 * Description of a cluster.
 *
 */
public interface IClusterDefinition extends IPropertiesDefinition {

	/**
	 * Name of the cluster property telling whether post-processors are executed in the data cube.
	 */
	String EXECUTE_POST_PROCESSORS_IN_DATA_CUBE_PROPERTY = "executePostProcessorsInDataCube";

	/**
	 * @return the identifier of the cluster.
	 */
	String getId();
	
	/**
	 * @param id The identifier of the cluster.
	 */
	void setId(String id);

	/**
	 * Returns the current {@link IMessengerDefinition}.
	 * 
	 * @return current {@link IMessengerDefinition}
	 */
	IMessengerDefinition getMessengerDefinition();

	/**
	 * Sets the {@link IMessengerDefinition}.
	 * 
	 * @param definition the messenger definition
	 */
	void setMessengerDefinition(IMessengerDefinition definition);

	/**
	 * Get properties additional to messaging settings.
	 *
	 * @return the properties as a java Properties
	 */
	@Override
	Properties getProperties();

	/**
	 * Set properties additional to messaging settings.
	 *
	 * @param properties
	 *     the properties as a java Properties
	 * @return <code>this</code>
	 */
	@Override
	IClusterDefinition setProperties(Properties properties);
}
