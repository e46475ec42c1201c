package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.store.structure.graph.IStructureKey;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * {@link IStructureKey} of a distributed pivot, identified by the pivot id. It never equals the
 * {@link PivotKey} of the same id.
 *
 */
@EqualsAndHashCode
@ToString
public class DistPivotKey implements IStructureKey {

	/** The distributed pivot id */
	protected final String pivotId;

	/**
	 * Creates the key of a distributed pivot.
	 *
	 * @param pivotId the pivot id
	 */
	public DistPivotKey(String pivotId) {
		this.pivotId = pivotId;
	}

}
