package com.syvirel.biz.pivot.impl;

import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.time.ITimeSupplier;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.ISchemaSelectionSession;
import com.selsaren.store.impl.ActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import lombok.SneakyThrows;

/**
 * Container of an {@link IMultiVersionActivePivot} instance and its {@link IActivePivotInstanceDescription}.
 *
 */
public class ActivePivotContainer {

	protected final IActivePivotInstanceDescription description;
	protected final IMultiVersionActivePivot instance;

	/**
	 * Creates a container for the specified active pivot.
	 *
	 * @param description the description of currently viewed pivot
	 * @param session a scoped session
	 * @param epochManager the manager
	 * @param partitioningManager the partitioning manager
	 * @param clock the time supplier
	 * @param branchPermissionsManager the branch permissions manager
	 * @param pivotDictionaryProvider the pivot dictionary provider
	 */
	public static ActivePivotContainer create(final IActivePivotInstanceDescription description,
											  final ISchemaSelectionSession session,
											  final IEpochManager epochManager,
											  final IPartitioningManager partitioningManager,
											  final ITimeSupplier clock,
											  final IBranchPermissionsManager branchPermissionsManager,
											  IDomainDictionaryProvider pivotDictionaryProvider) {
		final IMultiVersionActivePivot instance;

		// The fact view and pivot condition are both looked up by the description id, so the pivot
		// only sees the part of the session that is mapped to that id.
		final ISelectionMapping selectionMapping = session.getSelectionMapping();
		final ActivePivotSchemaSelectionSession filteredSession = new ActivePivotSchemaSelectionSession(session,
				selectionMapping.getFactViewId(description.getId()),
				selectionMapping.getPivotCondition(description.getId()));

		// A non-null cluster definition selects the distributed pivot. A null one builds a local
		// pivot. Both receive the same filtered session and the same managers.
		final boolean useDistribution = description.getClusterDefinition() != null;
		if (!useDistribution) {
			instance = IMultiVersionActivePivot.createPivot(
					description.getId(),
					description.getActivePivotDescription(),
					filteredSession,
					epochManager,
					partitioningManager,
					clock,
					branchPermissionsManager,
					pivotDictionaryProvider
			);
		} else {
			instance = IMultiVersionActivePivot.createDistributedPivot(
					description.getId(),
					description.getActivePivotDescription(),
					description.getClusterDefinition(),
					filteredSession,
					epochManager,
					partitioningManager,
					clock,
					branchPermissionsManager,
					pivotDictionaryProvider
			);
		}
		return new ActivePivotContainer(description, instance);
	}

	/**
	 * Spawns a new similar pivot instance container using a different {@link IActivePivotDescription}
	 * but same underlying {@link IMultiVersionActivePivot} instance.
	 *
	 * @param newDescription new pivot description
	 * @return container referencing the same pivot object as this instance and the given description
	 */
	@SneakyThrows
	protected ActivePivotContainer spawn(IActivePivotDescription newDescription) {
		// Cloning keeps the new description from changing this container's description. The pivot
		// instance is shared, not rebuilt. Any checked exception from clone is rethrown unchecked
		// through @SneakyThrows.
		final IActivePivotInstanceDescription newInstanceDescription = description.clone();
		newInstanceDescription.setActivePivotDescription(newDescription);
		return new ActivePivotContainer(newInstanceDescription, instance);
	}

	/**
	 * Protected constructor (use {@link #create}).
	 *
	 * @param description the description of currently viewed pivot
	 * @param instance the viewed structurally managed pivot
	 */
	protected ActivePivotContainer(IActivePivotInstanceDescription description, IMultiVersionActivePivot instance) {
		// No null checks are done here. create always supplies both values, but a subclass or
		// spawn passes them through as given.
		this.description = description;
		this.instance = instance;
	}

	/**
	 * See: {@link #instance}.
	 *
	 * @return the viewed pivot instance
	 */
	public IMultiVersionActivePivot getInstance() {
		return instance;
	}

	/**
	 * See: {@link #description}.
	 *
	 * @return the description of currently viewed pivot
	 */
	public IActivePivotInstanceDescription getDescription() {
		return description;
	}

}
