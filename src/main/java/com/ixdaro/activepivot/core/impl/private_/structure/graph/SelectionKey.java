package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.store.structure.graph.IStructureKey;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * {@link IStructureKey} for the selection.
 *
 */
@EqualsAndHashCode
@ToString
public class SelectionKey implements IStructureKey {
	/** Instance of this key */
	public static final IStructureKey INSTANCE = new SelectionKey();

	
	/**
	 * Private so INSTANCE is the only instance; with no fields, Lombok equality would hold between
	 * any two instances anyway.
	 */
	private SelectionKey() {
	}
	
}
