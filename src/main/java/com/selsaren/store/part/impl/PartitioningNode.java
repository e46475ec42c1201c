package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;

import java.util.Map;

/**
 * A node of a {@link HierarchicalPartitioning} whose fields all have a function. It has a decision
 * field, its first field, when it has a dictionary for it.
 */
public class PartitioningNode extends APartitioningNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param fields the fields of the node, the decision field first when there is one
	 * @param functions the function of each field
	 * @param children the child nodes, by dictionary position of the decision value
	 * @param dictionary the dictionary of the decision field, null when there is none
	 */
	public PartitioningNode(
			final int[] fields,
			final IntIntFunction[] functions,
			final TIntObjectMap<APartitioningNode> children,
			final IWritableDictionary<?> dictionary) {
		super(fields, functions, children, dictionary, dictionary != null);
	}

	@Override
	protected void computeOtherCoordinates(final IArrayReader record, final int[] allFields, final int[] coordinates) {
		// All the fields have a function.
	}

	@Override
	protected void collectOtherFunctions(final int[] allFields, final IntIntFunction[] result) {
		// All the fields have a function.
	}

	@Override
	protected void collectOtherCommonFunctions(final Map<Integer, IntIntFunction> result) {
		// All the fields have a function.
	}

	@Override
	protected void otherPartToHumanString(final StringBuilder sb, final IFieldNameSupplier fieldNameSupplier) {
		// All the fields have a function.
	}

	@Override
	public APartitioningNode translate(final TIntIntMap fieldTranslation) {
		return new PartitioningNode(IPartitioning.translateFields(this.fields, fieldTranslation), this.functions,
				translateChildren(fieldTranslation), this.dictionary);
	}

}
