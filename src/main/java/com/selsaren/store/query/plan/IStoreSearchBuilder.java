package com.selsaren.store.query.plan;

import com.selsaren.condition.ICondition;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;

import java.util.List;

/**
 * Builds the {@link IPartitionOperation operations} that are used to execute some search in a hierarchy of stores.
 */
public interface IStoreSearchBuilder {

	/**
	 * Scans the index based on its indexation key directly (on the whole index).
	 *
	 * @param level Level of the indexed field
	 * @param indexOperands Operands used to match values in the store.
	 */
	void addUniqueIndexLookup(int level, IDictionaryOperand[] indexOperands);

	/**
	 * Scans a range of the index based on its indexation key.
	 *
	 * @param level Level of the indexed field
	 * @param indexOperands Operands used to match values in the store.
	 * @param rangeIndex the index in the indexOperands on which a range is applied, the operand
	 * 		following this index is the upper bound of the range, only operands after the range (non included) are used for
	 * 		secondary filtering
	 */
	void addUniqueIndexRangeLookup(int level, IDictionaryOperand[] indexOperands, int rangeIndex);

	/**
	 * Scans the index based on its indexation key directly (on the whole index).
	 *
	 * @param level Level of the indexed field
	 * @param indexOperands Operands used to match values in this store
	 */
	void addSecondaryIndexLookup(int level, IDictionaryOperand[] indexOperands);

	/**
	 * Scans a range of the index based on its indexation key.
	 *
	 * @param level Level of the indexed field
	 * @param indexOperands Operands used to match values in the store.
	 * @param rangeIndex the index in the indexOperands on which a range is applied, the operand
	 * 		following this index is the upper bound of the range, only operand after the range (non included) are used for
	 * 		secondary filtering.
	 */
	void addSecondaryIndexRangeLookup(int level, IDictionaryOperand[] indexOperands, int rangeIndex);

	/**
	 * Add an operation which will scan fields comparing its value to the one provided.
	 *
	 * @param level Level of the filtered field
	 * @param operand Value to filter the field with.
	 */
	void addFieldScan(int level, IOperand operand);

	/**
	 * Add a selection operation to a partition of a store.
	 *
	 * @param level Level of the store to scan
	 * @param dicoOperand Operand which return the partition to select.
	 */
	void addAllPartitionSelection(int level, IDictionaryOperand dicoOperand);

	/**
	 * Add a search operation for this condition.
	 *
	 * @param condition Condition of the search
	 */
	void addConditionScan(ICondition condition);

	/**
	 * Remove the operations that are considered as redundant by the scope properties
	 * of this store.
	 */
	public void removeRedundants();

	/**
	 * Merges the {@link IPartitionOperation partitions operations} that should/can occur during the JUST_IN_TIME phase
	 * into a single {@link IPartitionContentOperation content operation}.
	 *
	 * If there is no such operations, or if there was already a {@link IPartitionContentOperation content operation}, then this method will do nothing.
	 */
	public void buildContentOperations();

	/**
	 * @return the selectivity used to chose the selected index
	 */
	public Selectivity getSelectivity();
	
	/**
	 * Build the operation to query all the hierarchy of stores.
	 *
	 * @param nodes tree store nodes involved in the query
	 * @return Search operation
	 */
	public IOperation build(ITreeStoreNode[] nodes);

	/**
	 * Return the {@link IPartitionContentOperation} collected by this {@link IStoreSearchBuilder}.
	 *
	 * @return the content operation or <code>null</code>
	 */
	public List<IPartitionContentOperation> getContentOperation();

}
