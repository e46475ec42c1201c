package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.pivot.internal.structure.impl.PivotBaseRewriteContext;
import com.selsaren.store.ISchemaSelectionSession;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

import java.util.Map;

/**
 * Structure updater for the {@link IActivePivotSchema}.
 *
 */
public interface IActivePivotSchemaUpdater {
	
	/**
	 * Creates the first {@link ISchemaSelectionSession}.
	 *
	 * @param feedingPolicy The {@link IActivePivotFeedingPolicy feeding policy}
	 * @param database the owning database.
	 * @return the session.
	 */
	ISchemaSelectionSessionHolder createSelectionSessionHolder(
			IActivePivotFeedingPolicy feedingPolicy,
			IDatabase database
	);

	/**
	 * Creates the updaters for the underlying pivot structures.
	 * Prepares the underlying selection for cube structure updates (removal).
	 *
	 * @param session the session
	 * @param extendedStore whether the underlying schema Active is extended.
	 *
	 * @return the builders (one per pivot)
	 * @throws com.selsaren.condition.drill.impl.IndexFieldAbsentException if the pivot uses non indexed field and forcedIndexedFields is set to true.
	 * @see IActivePivotSchemaUpdate#cubeUpdate(IActivePivotSchemaInstanceDescription)
	 */
	Map<String, PivotBaseRewriteContext> prepareSchemaForCubeStructureChange(
			ISchemaSelectionSession session,
			boolean extendedStore
	);

	/**
	 * Prepares the update of the cube associated with the given identifier.
	 * <br>
	 * Each call to this method update one-by-one the cubes of the manager.
	 *
	 */
	void updatePivot(String id, IActivePivotDescription pivotDescription);

	/**
	 *
	 * Prepares the update of the selection
	 *
	 */
	void updateSelection(ISelectionDescription selectionDescription);
	
	/**
	 * @return true if the selection (and the INTERNAL_AGGREGATIONSREFERENCE store) has been updated.
	 */
	boolean requiresSelectionUpdate();

}
