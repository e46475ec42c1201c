package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A node of a {@link HierarchicalPartitioning}. A node may have a decision field, its first field: the
 * records whose decision value has a child node are partitioned by that child, and the others by the
 * functions of this node, one per field.
 * <p>
 * In the coordinates of a partition, the decision field of a node whose child was followed holds
 * {@link #encodeDecisionValue(int)} of the dictionary position of the value, so that it never
 * collides with a coordinate computed by a function.
 */
public abstract class APartitioningNode implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The fields of the node, the decision field first when there is one */
	protected final int[] fields;

	/** The functions of the first fields of the node */
	protected final IntIntFunction[] functions;

	/** The child nodes, by dictionary position of the decision value */
	protected final TIntObjectMap<APartitioningNode> children;

	/** The dictionary of the decision field, null when there is none */
	protected final IWritableDictionary<Object> dictionary;

	/** Whether the first field of the node is a decision field */
	protected final boolean hasDecisionField;

	/**
	 * Constructor.
	 *
	 * @param fields the fields of the node, the decision field first when there is one
	 * @param functions the functions of the first fields of the node
	 * @param children the child nodes, by dictionary position of the decision value
	 * @param dictionary the dictionary of the decision field
	 * @param hasDecisionField whether the first field of the node is a decision field
	 */
	protected APartitioningNode(
			final int[] fields,
			final IntIntFunction[] functions,
			final TIntObjectMap<APartitioningNode> children,
			final IWritableDictionary<?> dictionary,
			final boolean hasDecisionField) {
		this.fields = fields;
		this.functions = functions;
		this.children = children == null ? new TIntObjectHashMap<>(0) : children;
		@SuppressWarnings("unchecked")
		final IWritableDictionary<Object> dic = (IWritableDictionary<Object>) dictionary;
		this.dictionary = dic;
		this.hasDecisionField = hasDecisionField && fields.length > 0;
	}

	/**
	 * @param position the dictionary position of a decision value
	 * @return the coordinate of the decision field of the partitions below the child of this value
	 */
	public static int encodeDecisionValue(final int position) {
		return -2 - position;
	}

	/**
	 * Adds the fields of this node and of its children.
	 *
	 * @param result the set of fields to fill
	 */
	public void collectFields(final TIntSet result) {
		result.addAll(this.fields);
		for (final APartitioningNode child : this.children.valueCollection()) {
			child.collectFields(result);
		}
	}

	/**
	 * Computes the coordinates of a record.
	 *
	 * @param record the record
	 * @param allFields the fields of the whole partitioning, sorted, aligned with the coordinates
	 * @param coordinates the coordinates to fill
	 */
	public void computeCoordinates(final IArrayReader record, final int[] allFields, final int[] coordinates) {
		if (this.hasDecisionField) {
			final int position = record.readInt(this.fields[0]);
			final APartitioningNode child = this.children.get(position);
			if (child != null) {
				coordinates[QfsArrays.indexOf(allFields, this.fields[0])] = encodeDecisionValue(position);
				child.computeCoordinates(record, allFields, coordinates);
				return;
			}
		}
		for (int i = 0; i < this.functions.length; i++) {
			coordinates[QfsArrays.indexOf(allFields, this.fields[i])] = this.functions[i].compute(record.readInt(this.fields[i]));
		}
		computeOtherCoordinates(record, allFields, coordinates);
	}

	/**
	 * Computes the coordinates of the fields of this node that have no function of their own.
	 */
	protected abstract void computeOtherCoordinates(IArrayReader record, int[] allFields, int[] coordinates);

	/**
	 * Gives the function that computed each coordinate of a partition.
	 *
	 * @param coordinates the coordinates of the partition
	 * @param allFields the fields of the whole partitioning, aligned with the coordinates
	 * @param result the functions to fill, aligned with the coordinates
	 */
	public void collectFunctions(final int[] coordinates, final int[] allFields, final IntIntFunction[] result) {
		if (this.hasDecisionField) {
			final int index = QfsArrays.indexOf(allFields, this.fields[0]);
			final int coordinate = coordinates[index];
			if (coordinate < -1) {
				result[index] = DecisionValueFunction.INSTANCE;
				this.children.get(-2 - coordinate).collectFunctions(coordinates, allFields, result);
				return;
			}
		}
		for (int i = 0; i < this.functions.length; i++) {
			result[QfsArrays.indexOf(allFields, this.fields[i])] = this.functions[i];
		}
		collectOtherFunctions(allFields, result);
	}

	/**
	 * Gives the function of the fields of this node that have no function of their own.
	 */
	protected abstract void collectOtherFunctions(int[] allFields, IntIntFunction[] result);

	/**
	 * @return the functions that every partition below this node applies to the same fields, by field
	 */
	public Map<Integer, IntIntFunction> getCommonFunctions() {
		final Map<Integer, IntIntFunction> result = new HashMap<>();
		for (int i = 0; i < this.functions.length; i++) {
			result.put(this.fields[i], this.functions[i]);
		}
		collectOtherCommonFunctions(result);
		for (final APartitioningNode child : this.children.valueCollection()) {
			final Map<Integer, IntIntFunction> childFunctions = child.getCommonFunctions();
			result.entrySet().removeIf(e -> !e.getValue().equals(childFunctions.get(e.getKey())));
		}
		if (this.hasDecisionField && !this.children.isEmpty()) {
			// Below a child the decision field holds an exact value, not the result of its function.
			result.remove(this.fields[0]);
		}
		return result;
	}

	/**
	 * Adds the functions of the fields of this node that have no function of their own.
	 */
	protected abstract void collectOtherCommonFunctions(Map<Integer, IntIntFunction> result);

	/**
	 * @param fieldTranslation the translation of the fields
	 * @return the same node on the translated fields
	 */
	public abstract APartitioningNode translate(TIntIntMap fieldTranslation);

	/**
	 * @param fieldTranslation the translation of the fields
	 * @return the translated children
	 */
	protected TIntObjectMap<APartitioningNode> translateChildren(final TIntIntMap fieldTranslation) {
		final TIntObjectMap<APartitioningNode> result = new TIntObjectHashMap<>(this.children.size());
		this.children.forEachEntry((key, child) -> {
			result.put(key, child.translate(fieldTranslation));
			return true;
		});
		return result;
	}

	/**
	 * Writes a human-readable representation of this node.
	 *
	 * @param sb the builder to write to
	 * @param fieldNameSupplier names the fields
	 */
	public void toHumanString(final StringBuilder sb, final IFieldNameSupplier fieldNameSupplier) {
		if (this.hasDecisionField && !this.children.isEmpty()) {
			sb.append(fieldNameSupplier.apply(this.fields[0])).append(" {");
			this.children.forEachEntry((key, child) -> {
				sb.append(this.dictionary == null ? key : this.dictionary.read(key)).append(": ");
				child.toHumanString(sb, fieldNameSupplier);
				sb.append(", ");
				return true;
			});
			sb.append("others: ");
		}
		for (int i = 0; i < this.functions.length; i++) {
			if (i > 0) {
				sb.append(" | ");
			}
			sb.append(this.functions[i].toHumanString(fieldNameSupplier.apply(this.fields[i])));
		}
		otherPartToHumanString(sb, fieldNameSupplier);
		if (this.hasDecisionField && !this.children.isEmpty()) {
			sb.append('}');
		}
	}

	/**
	 * Writes a human-readable representation of the fields of this node that have no function of their own.
	 */
	protected abstract void otherPartToHumanString(StringBuilder sb, IFieldNameSupplier fieldNameSupplier);

	@Override
	public int hashCode() {
		return 31 * (31 * Arrays.hashCode(this.fields) + Arrays.hashCode(this.functions)) + this.children.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final APartitioningNode other = (APartitioningNode) obj;
		return this.hasDecisionField == other.hasDecisionField
				&& Arrays.equals(this.fields, other.fields)
				&& Arrays.equals(this.functions, other.functions)
				&& this.children.equals(other.children);
	}

	/**
	 * The function of a decision field below the child of a decision value: the coordinate is the
	 * encoded dictionary position of the value.
	 */
	protected static class DecisionValueFunction implements IntIntFunction, Serializable {

		private static final long serialVersionUID = 1L;

		/** The instance */
		protected static final DecisionValueFunction INSTANCE = new DecisionValueFunction();

		@Override
		public int compute(final int input) {
			return encodeDecisionValue(input);
		}

		@Override
		public int compute(final IntIntFunction other, final int input) {
			return other instanceof DecisionValueFunction ? input : encodeDecisionValue(input);
		}

		@Override
		public boolean isInvertible() {
			return true;
		}

		@Override
		public int inverse(final int output) {
			return -2 - output;
		}

		@Override
		public int getCardinality() {
			return IPartitioning.UNKNOWN_CARDINALITY;
		}

		@Override
		public boolean isFunctionOf(final IntIntFunction other) {
			return other instanceof DecisionValueFunction || other instanceof PartitioningUtil.IdentityFunction;
		}

		@Override
		public String toHumanString(final Collection<String> fields) {
			return "value(" + String.join(", ", fields) + ")";
		}

		@Override
		public IPartitioningFunctionDescription getDescription() {
			return IdentityFunctionDescription.INSTANCE;
		}

		private Object readResolve() {
			return INSTANCE;
		}
	}

}
