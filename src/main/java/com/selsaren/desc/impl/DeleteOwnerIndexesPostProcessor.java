package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.syvirel.fwk.IPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Post-processor removing the automatic creation of indexes on the owner field of all references.
 */
public class DeleteOwnerIndexesPostProcessor extends ADatastoreSchemaDescriptionPostProcessor {

	/**
	 * Optional switch to additionally delete the (potential) secondary indexes on the reference owner
	 */
	final boolean forceDelete;

	/**
	 * Constructor with a switch for also removing the (potential) secondary indexes on the reference owner fields
	 *
	 * @param forceDelete Whether to also automatically delete the secondary indexes on owner fields
	 */
	public DeleteOwnerIndexesPostProcessor(boolean forceDelete) {
		this.forceDelete = forceDelete;
	}

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		// Held in a HashSet, so the rebuilt references lose their original order.
		Collection<IReferenceDescription> newRefDescriptions = new HashSet<>();
		Map<String, List<Set<String>>> ownerIndexedFields = new HashMap<>();

		//Build the implicitly created owner indexes map
		for (IReferenceDescription refDesc : original.getReferenceDescriptions()) {
			String ownerName = refDesc.getOwnerStore();
			//Nominal case
			newRefDescriptions.add(new ReferenceDescription(
					ownerName,
					refDesc.getTargetStore(),
					refDesc.getName(),
					refDesc.getFieldsMapping(),
					false));
			//Build the owner fields set of the reference, to match the secondary indexes on the same fields
			Set<String> ownerIndexFields = new HashSet<>(refDesc.getFieldsMapping().size());
			for (IPair<String, String> fields : refDesc.getFieldsMapping()) {
				ownerIndexFields.add(fields.getKey());
			}

			// A store owning several references gets one field set per reference.
			ownerIndexedFields.computeIfAbsent(ownerName, __ -> new ArrayList<>()).add(ownerIndexFields);
		}

		Collection<IStoreDescription> newStoreDescriptions = new ArrayList<>();
		// Without forceDelete, or with no references at all, the original store descriptions are
		// reused untouched.
		if (forceDelete && !ownerIndexedFields.isEmpty()) {
			for (IStoreDescription storeDesc : original.getStoreDescriptions()) {

				List<Set<String>> storeRefIndexFields = ownerIndexedFields.get(storeDesc.getName());
				Collection<IOptimizationDescription> newOptimDescriptions;
				// Only a secondary index whose field set equals one reference's owner set is
				// dropped: a mapping on {a, b} removes an index on [b, a] but keeps ones on [a] or
				// [a, b, c].
				if (storeRefIndexFields != null) {
					//There is an automatic index for this store:
					newOptimDescriptions = storeDesc
							.getOptimizationDescriptions()
							.stream()
							.filter(optimization -> optimization.getType()
									!= IOptimizationDescription.Optimization.SECONDARY_INDEX
									|| !storeRefIndexFields.contains(new HashSet<>(optimization.getFieldsNames())))
							.collect(Collectors.toList());
				} else {
					// There is none, keep it simple
					newOptimDescriptions = storeDesc.getOptimizationDescriptions();
				}
				newStoreDescriptions.add(StoreDescription.simpleBuilder(storeDesc)
						.optimizations(newOptimDescriptions)
						.build());
			}
		} else {
			//Nominal case: keep the same store descriptions
			newStoreDescriptions.addAll(original.getStoreDescriptions());
		}
		return new DatastoreSchemaDescription(
				newStoreDescriptions,
				newRefDescriptions,
				original.getDictionaryGroups());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [forceDelete=");
		builder.append(forceDelete);
		builder.append(']');
		return builder.toString();
	}
}
