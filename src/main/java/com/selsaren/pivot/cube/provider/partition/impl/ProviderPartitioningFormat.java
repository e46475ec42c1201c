/*
 * Turns a provider field position into its alias by scanning the mapping's fact selection fields
 * for a matching position. It throws BadArgumentException when no field matches.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.store.part.IFieldNameSupplier;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * {@link TablePartitioningConfiguration} format specialization for {@link IAggregateProvider}s to use the provider field units.
 *
 */
public class ProviderPartitioningFormat implements IFieldNameSupplier {

	protected final IHierarchicalMapping mapping;

	public ProviderPartitioningFormat(IHierarchicalMapping mapping) {
		this.mapping = mapping;
	}

	@Override
	public String apply(int position) {
		// Each call is a linear scan, and if two fields share a position, the first in stream
		// order wins.
		return mapping.getFactSelectionFields().stream()
				.filter(field -> field.getPosition() == position)
				.findFirst()
				.map(IFieldFromSelection::getAlias)
				.orElseThrow(() -> new BadArgumentException("No known field for index " + position));
	}

}
