package com.syvirel.biz.pivot.distribution;

import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.fwk.IClone;

import java.util.Properties;

/**
 * 
 * This interface is used as a Meta description of the Cluster on which a 
 * distributed ActivePivot instance is described.
 * 
 */
public interface IDistributedActivePivotInstanceDescription extends IClone<IDistributedActivePivotInstanceDescription>, IDescription {

	/**
	 * Each constant is the key string used in the custom properties, not its value. Renaming a
	 * string breaks configurations that already use the old key.
	 */
	public static final String DATA_REPLICATION = "dataReplication";
	
	public static final String APPLICATION_MEASURE_GROUPS = "applicationMeasureGroups";
	
	/**
	 * The key string starts with "use" although the constant name does not. Configurations must
	 * use the string exactly as written here.
	 */
	public static final String APPLICATION_MEASURE_NAMES = "useApplicationMeasureNames";
	
	/**
	 * Same as above: the key carries a "use" prefix and a "Suffix" ending that configurations must
	 * match exactly.
	 */
	public static final String APPLICATION_MEASURE_GROUPS_SUFFIX = "useApplicationMeasureGroupsSuffix";
	
	public static final String REMOVAL_DELAY = "removalDelay";
	
	public static final String PAUSE_ON_MERGE_FAILURE = "pauseOnMergeFailure";
	
	public static final String WAIT_FOR_ALL_APPLICATIONS = "waitForAllApplications";

    /**
     * The configuration property holding the measures that are not replicated.
     */
    public static final String NO_REPLICATION_MEASURES = "measuresWithoutReplication";


	/** Empty value of {@link #NO_REPLICATION_MEASURES}. */
	public static final String REPLICATE_ALL_MEASURES = "";
	
	/** Property key indicating the IActivePivotPlugin which instantiates the IMultiversionActivePivot in PluginKey format */
	public static final String ACTIVEPIVOT_PLUGIN_KEY = "multiversionActivePivotPluginKey";

	/**
	 * Gets the identifier of the ActivePivot instance.
	 * 
	 * @return The identifier of this pivot.
	 */
	public String getId();
	
	/**
	 * Set the identifer of the ActivePivot instance.<br/>
	 * 
	 * @param id The identifer of the ActivePivot instance.
	 */
	public void setId(String id);
	
	/**
	 * Gets the cluster definition.
	 * @return The cluster definition
	 */
	public IQueryClusterDefinition getClusterDefinition();
	
	/**
	 * Sets the cluster definition.<br/>
	 * 
	 * @param clusterDefinition the cluster definition.
	 */
	public void setClusterDefinition(IQueryClusterDefinition clusterDefinition);
	
	/**
	 * Gets the custom properties
	 * @return the properties.
	 */
	public Properties getProperties();
	
	/**
	 * Sets the custom properties
	 * @param properties the properties
	 */
	public void setProperties(Properties properties);
	
	/**
	 * Gets the {@link IDistributedActivePivotDescription}, describing the ActivePivot instance supported by the cluster.
	 * 
	 * @return the ActivePivot of the cluser.
	 */
	public IDistributedActivePivotDescription getDistributedActivePivotDescription();
	
	/**
	 * Sets the ActivePivot description.<br/>
	 * 
	 * @param activePivotDescription the description.
	 */
	public void setDistributedActivePivotDescription(IDistributedActivePivotDescription activePivotDescription);
}
