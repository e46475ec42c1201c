package com.syvirel.biz.pivot.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.annotations.InternalApi;
import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.security.IBranchPermissionsManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

import java.util.List;
import java.util.Map;

/**
 * Extension point for custom {@link IActivePivotSchema}.
 */
@InternalApi(since = "6.0.5")
public class ActivePivotSchemaExtendedPlugin extends ExtendedPlugin<IActivePivotSchema>
{

	/**
	 * Constructor.
	 */
	public ActivePivotSchemaExtendedPlugin() {
		// Only the local schema type is registered by this constructor. The
		// "ActivePivotSchemaDist" key used for distributed schemas is not added here.
		add("ActivePivotSchema", "ActivePivotSchema", ActivePivotSchema.class);
	}

	/**
	 * Create a schema using the specified plugin
	 *
	 * @param id identifier for the Active Pivot schema
	 * @param activePivots map of active pivots to insert in the schema
	 * @param selectionHolder the holder of the selection session used to build the pivots data
	 * @param feedingPolicy active pivot feeding policy
	 * @param epochCreator creator of the schema epoch
	 * @return an active pivot schema
	 */
	public static IActivePivotSchema createSchema(
			String id,
			Map<String, ActivePivotContainer> activePivots,
			ISchemaSelectionSessionHolder selectionHolder,
			IActivePivotFeedingPolicy feedingPolicy,
			IEpochCreator epochCreator) {

		// The arguments are passed by position, so their order must match what the registered
		// factory expects.
		final IFactoryValue<IActivePivotSchema> factory = getFactory("ActivePivotSchema");
		return factory.create(
				id,
				activePivots,
				selectionHolder,
				feedingPolicy,
				epochCreator);
	}

	/**
	 * Get an Active Pivot Schema factory
	 *
	 * @param key schema key
	 * @return A factory to instantiate the given type of schema
	 */
	private static IFactoryValue<IActivePivotSchema> getFactory(String key) {
		// Both factories are looked up in the Registry under the IActivePivotSchema type, keyed by
		// the given string.
		return Registry.getExtendedPluginValue(IActivePivotSchema.class, key);
	}

	/**
	 * Builds a distributed {@link IActivePivotSchema} based on provided parameters.
	 *
	 * @param id the {@link IActivePivotSchema} instance name.
	 * @param activePivots the active pivot containers to use.
	 * @param distributionDescriptions the distributed pivot instance descriptions to use.
	 * @param sessionHolder the holder of the selection session to use.
	 * @param epochCreator the {@link IEpochCreator} to use.
	 * @param branchPermissionsManager keep track of the permissions tied to branches.
	 * @return the instance of the {@link IActivePivotSchema} interface.
	 */
	public static IActivePivotSchema createDistributedSchema(
			final String id,
			final Map<String, ActivePivotContainer> activePivots,
			final List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions,
			final ISchemaSelectionSessionHolder sessionHolder,
			final IEpochCreator epochCreator,
			final IBranchPermissionsManager branchPermissionsManager) {
		// The distributed factory takes the distribution descriptions and the branch permissions
		// manager instead of the feeding policy.
		final IFactoryValue<IActivePivotSchema> factory = getFactory("ActivePivotSchemaDist");
		return factory.create(id, activePivots, distributionDescriptions, sessionHolder, epochCreator, branchPermissionsManager);
	}

}
