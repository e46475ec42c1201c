package com.ixdaro.copper.recast;

import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import lombok.Data;

import java.util.List;

/**
 * A description of the structural change of an ActivePivot's structure represented by all its
 * hierarchies, all the partitions selected in the database, its aggregate providers mapping and its
 * context values
 */
@Data
public class CubeStructureChange {

	/** The multi version hierarchies of the cube. */
	protected final List<IMultiVersionHierarchy> hierarchies;
	/** The {@link IHierarchicalMapping} of the cube. */
	protected final IHierarchicalMapping hierarchicalMapping;
	/** The {@link IActivePivotSchemaSelectionSession} for the target structure */
	protected final IActivePivotSchemaSelectionSession selectionSession;
	/** The {@link IActivePivotContext} of the cube */
	protected final IActivePivotContext context;

	private final IPartitioningManager partitioningManager;
}
