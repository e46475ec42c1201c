package com.selsaren.store.part.impl;

import com.ixdaro.store.structure.impl.IDatastoreNumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import gnu.trove.map.TIntIntMap;

/**
 * The selectors of the NUMA node of the partitions of a store.
 */
public class NumaNodeUtil {

	private NumaNodeUtil() {
		// static classes only
	}

	/**
	 * @param selector a selector
	 * @return the partitioning of the store whose partitions the selector places
	 */
	protected static IPartitioning getPartitioning(final IDatastoreNumaNodeSelector selector) {
		if (selector instanceof IdentityNumaNodeSelector) {
			return ((IdentityNumaNodeSelector) selector).partitioning;
		} else if (selector instanceof InducedNumaNodeSelector) {
			return ((InducedNumaNodeSelector) selector).partitioning;
		}
		return null;
	}

	/**
	 * Places each partition on the NUMA node of the same id.
	 */
	public static class IdentityNumaNodeSelector implements IDatastoreNumaNodeSelector {

		/** The partitioning of the store */
		protected final IPartitioning partitioning;

		/**
		 * Constructor.
		 *
		 * @param partitioning the partitioning of the store
		 */
		public IdentityNumaNodeSelector(final IPartitioning partitioning) {
			this.partitioning = partitioning;
		}

		@Override
		public int getNumaNode(final int partitionId) {
			return partitionId;
		}

		@Override
		public int getCardinality() {
			return this.partitioning.getCardinality();
		}

		@Override
		public boolean isImpliedBy(final IDatastoreNumaNodeSelector other, final TIntIntMap column2pivot) {
			final IPartitioning otherPartitioning = getPartitioning(other);
			return otherPartitioning != null && this.partitioning.isImpliedBy(otherPartitioning, column2pivot);
		}

		@Override
		public String toString() {
			return "IdentityNumaNodeSelector [" + this.partitioning + "]";
		}
	}

	/**
	 * Places each partition of a store on the node of the partition it implies in another partitioning,
	 * as placed by the selector of that partitioning.
	 */
	public static class InducedNumaNodeSelector implements IDatastoreNumaNodeSelector {

		/** The selector of the implied partitioning */
		protected final IDatastoreNumaNodeSelector underlyingSelector;

		/** The partitioning of the store */
		protected final IPartitioning partitioning;

		/** The partitioning implied by the one of the store */
		protected final IPartitioning underlyingPartitioning;

		/** The mapping of the fields of the store to the fields of the implied partitioning */
		protected final TIntIntMap fieldMapping;

		/**
		 * Constructor.
		 *
		 * @param underlyingSelector the selector of the implied partitioning
		 * @param partitioning the partitioning of the store
		 * @param underlyingPartitioning the partitioning implied by the one of the store
		 * @param fieldMapping the mapping of the fields of the store to the fields of the implied partitioning
		 */
		public InducedNumaNodeSelector(
				final IDatastoreNumaNodeSelector underlyingSelector,
				final IPartitioning partitioning,
				final IPartitioning underlyingPartitioning,
				final TIntIntMap fieldMapping) {
			this.underlyingSelector = underlyingSelector;
			this.partitioning = partitioning;
			this.underlyingPartitioning = underlyingPartitioning;
			this.fieldMapping = fieldMapping;
		}

		@Override
		public int getNumaNode(final int partitionId) {
			final int impliedPartitionId = this.underlyingPartitioning.getPartitionId(this.partitioning, this.fieldMapping, partitionId);
			return this.underlyingSelector.getNumaNode(impliedPartitionId);
		}

		@Override
		public int getCardinality() {
			return this.underlyingSelector.getCardinality();
		}

		@Override
		public boolean isImpliedBy(final IDatastoreNumaNodeSelector other, final TIntIntMap column2pivot) {
			final IPartitioning otherPartitioning = getPartitioning(other);
			return otherPartitioning != null && this.partitioning.isImpliedBy(otherPartitioning, column2pivot);
		}

		@Override
		public String toString() {
			return "InducedNumaNodeSelector [" + this.partitioning + " -> " + this.underlyingSelector + "]";
		}
	}

}
