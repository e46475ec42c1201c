package com.selsaren.store;

import com.ixdaro.store.structure.impl.IDatastoreNumaNodeSelector;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.pool.IPartitionThreadPoolProvider;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.trove.impl.QIntSet;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Metadata of a store.
 */
public interface IStoreMetadata extends Serializable {

	/** @return the store's id */
	int getId();

	/** @return the store's name */
	String getName();

	/** @return the format of this store */
	IStoreFormat getStoreFormat();

	/**
	 * @return the references the store is involved in
	 */
	List<IReferenceMetadata> getReferencesMetadata();

	/**
	 * @param referenceName name of a reference
	 * @return position of a reference based on its index in the list
	 * @throws NotFoundException if the reference is unknown by the store
	 */
	default int getReferencePosition(String referenceName) throws NotFoundException {
		// The position is the reference's index in getReferencesMetadata(), found by a linear
		// scan. If two references share a name, the first one wins. The list must keep the same
		// order between calls, or earlier positions stop matching.
		int pos = 0;
		for (IReferenceMetadata ref : getReferencesMetadata()) {
			if (ref.getName().equals(referenceName)) {
				return pos;
			} else {
				pos++;
			}
		}

		// The known names are only gathered on the failure path, so the message can list every
		// valid choice next to the unknown one.
		List<String> referenceNames = getReferencesMetadata().stream().map(IReferenceMetadata::getName)
				.collect(Collectors.toList());
		throw new NotFoundException(
				String.format("Unknown reference in store %s: %s (%s)", getName(), referenceName, referenceNames));
	}

	/**
	 * @return a map of (fieldName, parserPluginKey)
	 */
	Map<String, String> getParserPlugins();

	/** @return the partitioning information */
	IPartitioning getPartitioning();

	/**
	 * The local fields, part of an unique index, per index.
	 * @return the fields, part of a local unique index
	 */
	TIntList[] getUniqueFields();

	/**
	 * The local fields part of a secondary (a non-unique) index.
	 * @return the fields, part of a local secondary index
	 */
	TIntList[] getSecondaryFields();

	/**
	 * @return the sorted set of the ids of the fields of this store that are
	 * part of a unique or a secondary index.
	 */
	default int[] getIndexedFields() {
		// The set removes duplicates, so a field used by several unique or secondary indexes is
		// reported once.
		TIntCollection fields = new QIntSet(-1);

		for (TIntList pi : getUniqueFields()) {
			fields.addAll(pi);
		}
		for (TIntList si : getSecondaryFields()) {
			fields.addAll(si);
		}

		// The set gives no order, hence the sort. For example, unique {2, 0} and secondary {0, 5}
		// give [0, 2, 5]. With no indexes the result is an empty array.
		int[] result = fields.toArray();
		Arrays.sort(result);

		return result;
	}

	/**
	 * Indicates whether update operations should only be applied when the
	 * record differs from the stored one.
	 * @return <code>true</code> to do the filter, else <code>false</code>
	 */
	boolean updateOnlyIfDifferent();

	/**
	 * @return provides the thread pools in charge of the execution of the actions
	 * on partitions
	 */
	IPartitionThreadPoolProvider getPartitionThreadPoolProvider();

	/** @return the NUMA node selector to use with this store*/
	IDatastoreNumaNodeSelector getNumaSelector();

	/**
	 * @return the chunk size used by this store
	 */
	int getChunkSize();

	/**
	 * @return a list of the field names in order of id
	 * @see #getStoreFormat()
	 */
	default List<String> getFieldNames() {
		return getStoreFormat().getFieldNames();
	}

	/**
	 * Returns a printable representation of the field names in the ids sent as
	 * parameter.
	 * @param fieldIds local ids of the fields
	 * @return string containing the names of the fields
	 */
	default String getFieldNames(TIntList fieldIds) {
		return getStoreFormat().getRecordFormat().getFieldNames(fieldIds);
	}

	/**
	 * @param field field's name
	 * @return the index of a local field among those of the storeFormat
	 */
	default int getFieldIndex(String field) {
		return getStoreFormat().getFieldIndex(field);
	}

}
