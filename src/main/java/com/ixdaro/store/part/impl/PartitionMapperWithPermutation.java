/*
 * Computes a record's partition by presenting the record to another mapper through a field
 * mapping. Each lookup wraps the record with the stored mapping and delegates to the underlying
 * mapper. A partitioning can also serve as the underlying mapper.
 */
package com.ixdaro.store.part.impl;

import com.ixdaro.chunk.impl.ArrayReaderWithMapping;
import com.ixdaro.store.part.IPartitionMapper;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.part.IPartitioning;

import gnu.trove.map.TIntIntMap;

/**
 * @see IPartitionMapper
 *
 */
public class PartitionMapperWithPermutation implements IPartitionMapper {

	private final IPartitionMapper underlying;

	private final TIntIntMap mapping;

	public PartitionMapperWithPermutation(
			final IPartitionMapper underlying,
			final TIntIntMap mapping) {

		this.underlying = underlying;
		this.mapping = mapping;
	}

	public PartitionMapperWithPermutation(
			final IPartitioning partitioning,
			final TIntIntMap mapping) {

		// The method reference turns the partitioning into a mapper, so both constructors share
		// the same delegation.
		this.underlying = partitioning::getPartitionId;
		this.mapping = mapping;
	}

	@Override
	public int getPartitionId(final IArrayReader record) {
		// A new mapped reader wraps the record on each call.
		return this.underlying.getPartitionId(new ArrayReaderWithMapping(record, this.mapping));
	}

}
