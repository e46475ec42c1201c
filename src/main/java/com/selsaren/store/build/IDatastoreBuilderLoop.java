package com.selsaren.store.build;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.security.IBranchPermissionsManager;

/**
 * Non-terminal builder to create a new {@link IDatastoreBuilder} from other builders or operating methods.
 *
 * @param <O> the next type of {@link IDatastoreBuilderLoop}
 */
public interface IDatastoreBuilderLoop<O> {
	/**
	 * Add {@link IDatastoreSchemaDescriptionPostProcessor} to process the schema description
	 * before it is used.
	 *
	 * @param postProcessors
	 * 			  the {@link IDatastoreSchemaDescriptionPostProcessor}
	 * @return the next non-terminal builder
	 */
	@Deprecated(forRemoval = true, since = "5.11")
	O addSchemaDescriptionPostProcessors(
			IDatastoreSchemaDescriptionPostProcessor... postProcessors
	);

	/**
	 * Set the {@link IEpochManagementPolicy} to use in order to clean old epochs.
	 *
	 * @param epochManagementPolicy
	 * 			  the {@link IEpochManagementPolicy}
	 * @return the next non-terminal builder
	 */
	O setEpochManagementPolicy(
			IEpochManagementPolicy epochManagementPolicy
	);

	/**
	 * Set the {@link IAdvancedEpochManager} to use in order to manage branches.
	 *
	 * @param epochManager
	 * 			  the {@link IAdvancedEpochManager}
	 * @return the next non-terminal builder
	 */
	O setEpochManager(
			IAdvancedEpochManager epochManager
	);

	/**
	 * Set the {@link IBranchPermissionsManager} to use for to access permissions management.
	 *
	 * @param branchPermissionsManager
	 * 			  the {@link IBranchPermissionsManager}
	 * @return the next non-terminal builder
	 */
	O setBranchPermissionsManager(
			IBranchPermissionsManager branchPermissionsManager
	);

	/**
	 * Set the {@link CreationContext} of the new {@link com.selsaren.store.IDatastore}.
	 *
	 * @param creationContext
	 * 			  the {@link CreationContext}
	 * @return the next non-terminal builder
	 */
	O setCreationContext(
			CreationContext creationContext
	);
}
