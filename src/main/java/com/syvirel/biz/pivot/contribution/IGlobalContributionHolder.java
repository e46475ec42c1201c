package com.syvirel.biz.pivot.contribution;

import com.selsaren.agg.ITimestamp;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.List;
import java.util.Map;

/**
 * Describes one block of records from a single partition together with what is needed to turn it
 * into an IFactContributionHolder: the cube's hierarchical mapping, the measure dictionaries and
 * the timestamp shared by all records.
 */
public interface IGlobalContributionHolder {

	/**
	 * The identifier of the partition.
	 * <p>
	 * All the contributed records belong to the same partition.
	 *
	 * @return the partition identifier.
	 */
	public int getPartitionId();

	/** Gets the record block with the measure values and their points*/
	public IRecordBlock<? extends IRecordReader> getContributions();

	/** Gets the fields to be used by the drop conditions */
	public List<int[]> getDropConditionsFields();

	/** Gets the timestamp of the contributions */
	public ITimestamp getTimestamp();

	/** Gets the hierarchical mapping of the cube */
	public IHierarchicalMapping getHierarchicalMapping();

	/** Gets the dictionaries of the measures, by measure name */
	public Map<String, IDictionary<Object>> getMeasureDictionaries();

	/** Converts the contributions into a fact contribution holder */
	public IFactContributionHolder convertContributions();

	/** Gets the number of contributions (facts) */
	public int size();

}
