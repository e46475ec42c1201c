/*
 * Builds the NUMA node selector for one store from a selector description, picking one of three
 * builders by the description's concrete class. Every builder reads the store's format and
 * partitioning from the shared DatastoreStructure. The table builder returns an identity selector
 * over the store partitioning, or over a partitioning reduced to some of its fields. The join
 * builder reuses the selector already registered for the reference's target store, translated
 * through the reference's field positions. The custom builder builds a partitioning from the
 * description. Non-identity results wrap an inner selector in an InducedNumaNodeSelector, together
 * with the owner partitioning, the underlying partitioning and a field mapping.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.commons.api.numa.desc.impl.CustomNumaSelectorDescription;
import com.ixdaro.database.commons.api.numa.desc.impl.NumaSelectorFromJoinDescription;
import com.ixdaro.database.commons.api.numa.desc.impl.NumaSelectorFromTableDescription;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.impl.NumaNodeUtil;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;

import java.util.Set;
import java.util.logging.Logger;

/**
 * Bound to one store name for its lifetime, so every builder reads the format, partitioning and
 * references of that same store.
 */
class NumaSelectorFactory {
	private static final Logger LOGGER = Logger.getLogger("com.ixdaro.description.numa");

	protected final DatastoreStructure structure;
	protected final String storeName;

	public NumaSelectorFactory(DatastoreStructure structure, String storeName) {
		super();
		this.structure = structure;
		this.storeName = storeName;
	}

	private IStoreFormat getStoreFormat(String storeName) {
		return this.structure.createStoreFormat(storeName);
	}

	private IPartitioning getStorePartitioning() {
		return this.structure.getPartitioning(this.storeName);
	}

	/**
	 * Instantiates the {@link IDatastoreNumaNodeSelector}.
	 *
	 * @param numaSelectorDescription the selector description
	 * @return the created selector
	 */
	protected IDatastoreNumaNodeSelector create(final INumaSelectorDescription numaSelectorDescription) {
		// The three description types are tested in turn, and any other type is rejected; a null
		// description fails every instanceof test and reaches the else branch, where getClass()
		// throws NullPointerException.
		if (numaSelectorDescription instanceof NumaSelectorFromTableDescription) {
			return createFromStoreDescription((NumaSelectorFromTableDescription) numaSelectorDescription);
		} else if (numaSelectorDescription instanceof NumaSelectorFromJoinDescription) {
			return createFromReferenceDescription((NumaSelectorFromJoinDescription) numaSelectorDescription);
		} else if (numaSelectorDescription instanceof CustomNumaSelectorDescription) {
			return createFromCustomDescription((CustomNumaSelectorDescription) numaSelectorDescription);
		} else {
			throw new IllegalArgumentException("Unknown numa selector description: " + numaSelectorDescription.getClass().getSimpleName());
		}

	}

	private IDatastoreNumaNodeSelector createFromStoreDescription(NumaSelectorFromTableDescription numaSelectorDescription) {
		final IStoreFormat storeFormat = getStoreFormat(this.storeName);
		final IPartitioning storePartitioning = this.structure.getPartitioning(this.storeName);

		final Set<String> fields = numaSelectorDescription.getFields();
		// A null field set selects the identity selector over the whole store partitioning. The
		// field names of any other set are checked in the other branch.
		if (fields == null) {
			return new NumaNodeUtil.IdentityNumaNodeSelector(storePartitioning);
		} else {
			// Field names are turned into positions in the store's record format, so the checks
			// below compare positions, not names.
			final int[] fieldIndices = storeFormat.getFieldIndex(fields);

			// Each selected position must already be a partitioning field; for example, with
			// partitioning on positions {2, 5}, a set naming the field at position 3 throws, and
			// the message carries that field's name.
			for (int fieldIndex : fieldIndices) {
				if (!QfsArrays.contains(storePartitioning.getPartitioningFields(), fieldIndex)) {
					final String fieldName = storeFormat.getRecordFormat().getFieldName(fieldIndex);
					throw new IllegalArgumentException("The field " + fieldName + " is not used in the partitioning policy of store " + storeFormat
							.getStoreName()
							+ ". Only fields used in the partitioning policy can be used in this numa selector.");
				}
			}
			// Every index has just been checked to be a partitioning field, so an equal count (for
			// distinct indices) means the whole partitioning is selected; for example, fields {5,
			// 2} against partitioning {2, 5} gives 2 == 2 and the plain identity selector.
			if (fieldIndices.length == storePartitioning.getPartitioningFields().length) {
				return new NumaNodeUtil.IdentityNumaNodeSelector(storePartitioning);
			}

			// With fewer fields, the partitioning is narrowed to them; for example, {2, 5}
			// narrowed by {5} gives an underlying partitioning on 5. The mapping is identity (5 ->
			// 5) because both partitionings use this store's own format.
			final IPartitioning underlying = PartitioningUtil.reducePartitioning(storePartitioning, fieldIndices);
			final TIntIntMap identityFieldMapping = PartitioningUtil.createIdentityMapping(underlying.getPartitioningFields());
			return new NumaNodeUtil.InducedNumaNodeSelector(new NumaNodeUtil.IdentityNumaNodeSelector(underlying), storePartitioning, underlying,
					identityFieldMapping);
		}
	}

	private IDatastoreNumaNodeSelector createFromReferenceDescription(NumaSelectorFromJoinDescription numaSelectorDescription) {
		final IPartitioning ownerPartitioning = this.structure.getPartitioning(this.storeName);

		final String referenceName = numaSelectorDescription.getReferenceName();
		// The reference name is used as a one-step join path from this store to find the target
		// store's definition.
		final StoreDefinition targetDescription = this.structure.getStoreDefinition(this.storeName, JoinPath.of(referenceName));
		// The target's selector is taken as already built by the structure; this builder only maps
		// the owner's fields onto it.
		final IDatastoreNumaNodeSelector targetSelector = this.structure.getNumaSelector(targetDescription.getName());

		final IPartitioning targetPartitioning = this.structure.getPartitioning(targetDescription.getName());

		// Takes the first of this store's references with a matching name; if none matches, an
		// IllegalArgumentException is thrown.
		final ReferenceDefinition referenceInfo = this.structure
		 .getStoreReferences(this.storeName)
		 .filter(info -> info.getName().equals(referenceName))
		 .findFirst()
		 .orElseThrow(() -> new IllegalArgumentException("Reference " + referenceName + " does not exist for " + this.storeName));

		final TIntIntMap fieldMapping = getFieldMapping(getStoreFormat(this.storeName), getStoreFormat(targetDescription.getName()), referenceInfo);
		return new NumaNodeUtil.InducedNumaNodeSelector(targetSelector, ownerPartitioning, targetPartitioning, fieldMapping);
	}

	/**
	 * Returns the field mapping for a join.
	 *
	 * @param ownerFormat
	 *            The format of the store owning the reference
	 * @param targetFormat
	 *            The format of the store targeted by the reference
	 * @param referenceInfo
	 *            The definition of the reference
	 * @return The map of column in the format of the store owning the reference as keys, and the target fields in the format of the store targeted by
	 *         the reference as values
	 */
	private TIntIntMap getFieldMapping(IStoreFormat ownerFormat, IStoreFormat targetFormat, ReferenceDefinition referenceInfo) {
		// Owner and target positions are paired by list order; for example, owner fields at [3, 7]
		// and target fields at [0, 1] give the mapping 3 -> 0, 7 -> 1.
		final int[] ownerFieldPositions = ownerFormat.getFieldIndex(referenceInfo.getOwnerFields());
		final int[] targetFieldPositions = targetFormat.getFieldIndex(referenceInfo.getTargetFields());
		return new QIntIntHashMap(ownerFieldPositions, targetFieldPositions);
	}

	private IDatastoreNumaNodeSelector createFromCustomDescription(final CustomNumaSelectorDescription numaSelectorDescription) {
		final IStoreFormat storeFormat = getStoreFormat(this.storeName);
		final IPartitioning storePartitioning = getStorePartitioning();
		final IPartitioningDescription targetPartitioning = numaSelectorDescription.getPartitioning();

		// The custom partitioning is built against this store's own format, which is why the field
		// mapping below is identity.
		final IPartitioning underlying = DatastoreStructure.createPartitioning(this.structure, storeFormat, targetPartitioning);

		final TIntIntMap identityFieldMapping = PartitioningUtil.createIdentityMapping(underlying.getPartitioningFields());
		// A partitioning that is not implied by the store's partitioning only logs a warning; the
		// selector is still built and returned.
		if (!(underlying.isImpliedBy(storePartitioning, identityFieldMapping))) {
			LOGGER.warning("Store " + this.storeName + ": " + " the numa selector " + targetPartitioning + " is not implied by the partitioning "
					+ storePartitioning);
		}
		return new NumaNodeUtil.InducedNumaNodeSelector(new NumaNodeUtil.IdentityNumaNodeSelector(underlying), storePartitioning, underlying,
				identityFieldMapping);
	}

}
