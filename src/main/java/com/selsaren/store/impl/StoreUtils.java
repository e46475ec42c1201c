package com.selsaren.store.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PartiallyKnownPartitioning;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSet;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Static helpers over store schemas, partitions and record counts. The class is deprecated and
 * marked for removal, so new callers should not depend on it.
 */
@Deprecated(since = "6.0.5", forRemoval = true)
public class StoreUtils {

	/**
	 * Returns the set of names of the stores corresponding to the store ids.
	 *
	 * @param schema the schema to search the store
	 * @param storeIds the store ids
	 * @return the set of names of the stores.
	 */
	public static Set<String> getStoreNames(IMultiVersionDatastoreSchema schema, int[] storeIds) {
		// Duplicate ids or stores sharing a name collapse into one entry, so the result can be
		// smaller than storeIds.
		final Set<String> names = new HashSet<>(storeIds.length);
		for (int storeId : storeIds) {
			names.add(schema.getStore(storeId).getMetadata().getName());
		}
		return names;
	}

	/**
	 * Returns the {@link IStoreMetadata#getKeyFields() key fields} of the specified store for
	 * the given tuples.
	 *
	 * @param schemaMetadata the datastore metadata to search the store in
	 * @param store the store name
	 * @param tuples the tuples to remove the non-key fields from
	 * @return the list of tuples with only the key fields
	 */
	public static List<Object[]> extractKeyFields(
			IDatastoreSchemaMetadata schemaMetadata,
			String store,
			Collection<Object[]> tuples) {
		// Indexes into each input tuple, in key order. For key fields {2, 0}, tuple [a, b, c]
		// becomes [c, a].
		final int[] keyFieldIndexes = schemaMetadata.getStoreMetadata(store).getStoreFormat().getKeyFields();
		final int numKeyFields = keyFieldIndexes.length;
		final List<Object[]> resultTuples = new ArrayList<>();
		// Each tuple must be as long as the store format. An empty collection gives an empty list.
		tuples.forEach(tuple -> {
			final Object[] resultTuple = new Object[numKeyFields];
			for (int j = 0; j < resultTuple.length; j++) {
				resultTuple[j] = tuple[keyFieldIndexes[j]];
			}
			resultTuples.add(resultTuple);
		});
		return resultTuples;
	}

	/**
	 * Returns the partitions with given ids in the specified order.
	 *
	 * @param store The store containing the partitions.
	 * @param partitionIds The ids of the partitions to retrieve.
	 *
	 * @return the partitions.
	 */
	public static IStorePartitionView[] getPartitions(IStore<?> store, TIntSet partitionIds) {
		IStorePartitionView[] partitions = new IStorePartitionView[partitionIds.size()];
		// A one-element array, because the lambda cannot assign a captured local int.
		int[] idx = new int[] { 0 };
		partitionIds.forEach(partitionId -> {
			partitions[idx[0]] = store.getPartition(partitionId);
			idx[0]++;
			// Returning true keeps the iteration going over every id.
			return true;
		});
		return partitions;
	}

	/**
	 * Returns the number of records composing the store.
	 *
	 * @param dv The store datastore version.
	 * @param storeName the name of the store containing the records.
	 *
	 * @return the number of records composing the store.
	 */
	public static long getSize(IDatastoreVersion dv, String storeName) {
		return getSize(dv.getSchema().getStore(storeName));
	}

	/**
	 * Returns the number of records composing the store.
	 *
	 * @param store The store.
	 *
	 * @return the number of records composing the store.
	 */
	public static long getSize(IStore<?> store) {
		final int[] partitionsSizes = getPartitionSizes(store);
		long result = 0l;
		// Missing partitions are reported as -1 and skipped, so only real counts are added.
		for (int i = 0; i < partitionsSizes.length; ++i) {
			if (partitionsSizes[i] > 0) {
				result += partitionsSizes[i];
			}
		}
		return result;
	}

	/**
	 * Returns the number of records in each partition of the given store.
	 *
	 * @param store The store.
	 * @return the number of records in each partition of the given store.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int[] getPartitionSizes(final IStore<?> store) {
		// One slot per partition id up to the max, because ids can have gaps.
		final ComputeUsedSizes[] tasks = new ComputeUsedSizes[store.getMaxPartitionId() + 1];

		for (int p = 0; p < tasks.length; p++) {
			final IStorePartitionView partition = store.getPartition(p);
			if (partition != null) {

				final IRecordSetView records = partition.getRecords();
				final ComputeUsedSizes task = new ComputeUsedSizes(records);

				// Every task is submitted before any is awaited, so the partitions count their
				// rows in parallel.
				partition.submitTask(task);
				tasks[p] = task;
			}
		}

		final int[] partitionsSizes = new int[tasks.length];
		// -1 marks ids with no partition, which keeps them apart from an empty partition's 0.
		Arrays.fill(partitionsSizes, -1);
		int p = 0;
		for (final ComputeUsedSizes task : tasks) {
			try {
				if (task != null) {
					partitionsSizes[p] = task.get();
				}
			} catch (InterruptedException | ExecutionException e) {
				// A failed or interrupted count aborts the whole call. No partial array is
				// returned.
				throw new IxdaRoRuntimeException(e);
			}
			p++;
		}
		return partitionsSizes;
	}

	/**
	 * Collect the dictionaries associated with the given fields.
	 *
	 * @param baseTable      The base table.
	 * @param fields         The selected fields.
	 * @param datastoreMetadata      The context metadata snapshot
	 * @return A collection of dictionaries.
	 */
	public static Map<String, IDictionary<Object>> collectDictionaries(
			String baseTable,
			Collection<AliasedField> fields,
			IDatastoreSchemaQueryMetadata datastoreMetadata) {
		final Map<String, IDictionary<Object>> dictionaries = new HashMap<>();
		for (final AliasedField field : fields) {
			// Each field is resolved from the base table along its path to the store field that
			// actually holds the data.
			final StoreField storeField = SchemaHelper.resolve(
					datastoreMetadata.getMetadata(),
					new ReachableField(baseTable, field.getFieldPath()));
			final IDictionary<Object> dic = datastoreMetadata.getDictionaries().getDictionary(storeField);

			// Fields without a dictionary are left out, so the map can be smaller than the field
			// list.
			if (dic != null) {
				dictionaries.put(field.getAlias(), dic);
			}
		}
		return dictionaries;
	}

	/**
	 * Find the partitioning to use to read the key fields, and the mapping that need to be applied to the result.
	 *
	 * @param storeMetadata      The metadata of the store to read.
	 * @param fields the selected fields.
	 * @return The partitioning to use and mapping that need to be applied to the result.<br> The returned mapping is
	 *         always a mapping of length equal to the non-pruned fields of the provided partitioning.
	 */
	public static TranslationResult translatePartitioning(
			IStoreMetadata storeMetadata,
			List<AliasedField> fields) {
		final IRecordFormat storeRecordFormat = storeMetadata.getStoreFormat().getRecordFormat();
		final IPartitioning storePartitioning = storeMetadata.getPartitioning();

		// With no partitioning fields there is nothing to translate, and the store partitioning is
		// used as is.
		if (storePartitioning.getPartitioningFields().length == 0) {
			// Special case where the partitioning is empty
			return new TranslationResult(storePartitioning, QIntIntHashMap.EMPTY_MAP);
		}

		final TIntIntMap fieldMapping = new QIntIntHashMap(storePartitioning.getPartitioningFields().length);

		final TIntSet basePartitioningFields = new QIntSet(storePartitioning.getPartitioningFields(), -1);

		// Only fields read directly on this store count, meaning those with an empty path. Fields
		// reached through references are ignored.
		fields
				.stream()
				.filter(f -> f.getFieldPath().getPath().asList().isEmpty())
				.forEach(field -> {
					final String storeFieldName = field.getFieldPath().getField();
					final int storePosition = storeRecordFormat.getFieldIndex(storeFieldName);
					if (storePosition < 0) {
						// Every direct field must exist in the store format. An unknown name fails
						// the whole translation.
						throw new IllegalStateException("Field " + storeFieldName + " not found"
								+ " in store " + storeMetadata.getName());
					} else if (basePartitioningFields.contains(storePosition)) {
						// Maps store position to query position. If store field 3 is partitioning
						// and is second in the query, the entry is 3 -> 1. A duplicated query
						// field maps to its first occurrence.
						final int queryPosition = fields.indexOf(field);
						fieldMapping
								.put(storePosition, queryPosition);
					}
				});
		final IPartitioning partitioning;
		// The counts are equal only when every partitioning field is selected.
		if (fieldMapping.size() == basePartitioningFields.size()) {
			// When all the partitioning fields are read, it is a simple translation
			partitioning = storePartitioning.translate(fieldMapping);
		} else {
			// Else we need to synchronize with the store partitioning
			final PartiallyKnownPartitioning hiddenPartitioning = storePartitioning.translateAndHide(fieldMapping);
			// The unselected partitioning fields are hidden, then aligned with the store's
			// partitioning.
			hiddenPartitioning.synchronizeWithOriginal();
			partitioning = hiddenPartitioning;
		}

		return new TranslationResult(partitioning, fieldMapping);
	}

	/**
	 * Pairs the partitioning to read with, with the store-to-query field positions it was built
	 * from.
	 */
	@AllArgsConstructor
	@Getter
	@EqualsAndHashCode
	@ToString
	public static class TranslationResult {
		/**
		 * The partitioning to use to read the store.
		 */
		private final IPartitioning partitioning;
		/**
		 * The mapping is the fields of the partitioning in the store to the field in the original query. Can be
		 * incomplete
		 */
		private final TIntIntMap mapping;
	}

	/**
	 * Counts the valid rows of one partition's record set as a fork/join task. The result is only
	 * produced by exec.
	 */
	protected static class ComputeUsedSizes extends ForkJoinTask<Integer> {

		private static final long serialVersionUID = 1L;

		int validRows = 0;
		protected final IRecordSetView records;

		public ComputeUsedSizes(IRecordSetView records) {
			this.records = records;
		}

		@Override
		public Integer getRawResult() {
			return validRows;
		}

		@Override
		protected void setRawResult(Integer value) {
			// The result comes only from exec, so any external attempt to set it is rejected.
			throw new IllegalStateException("This method should never be called.");
		}

		@Override
		protected boolean exec() {
			final IRecordSetView records = this.records;
			validRows = records.computeNumValidRows();
			// True tells the fork/join framework the task completed normally.
			return true;
		}

	}

}
