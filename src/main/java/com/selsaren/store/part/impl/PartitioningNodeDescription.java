package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;
import com.syvirel.fwk.IClone;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;

/**
 * The description of a node of a hierarchical partitioning: its fields with their functions, the first
 * field being the decision field, and the child nodes used for some values of the decision field.
 * A node without child is a plain partitioning of its fields.
 */
@EqualsAndHashCode
public class PartitioningNodeDescription implements IClone<PartitioningNodeDescription> {

	/** The line separator of the human-readable forms */
	protected static final String LINE_SEPARATOR = System.lineSeparator();

	/** The fields, the decision field first */
	protected final List<String> fields;

	/** The function of each field */
	protected final List<IPartitioningFunctionDescription> functions;

	/** The child nodes, by value of the decision field */
	protected final Map<Object, PartitioningNodeDescription> children;

	/**
	 * Constructor.
	 *
	 * @param fields the fields, the decision field first
	 * @param functions the function of each field
	 * @param children the child nodes, by value of the decision field
	 */
	public PartitioningNodeDescription(
			final List<String> fields,
			final List<IPartitioningFunctionDescription> functions,
			final Map<Object, PartitioningNodeDescription> children) {
		this.fields = fields;
		this.functions = functions;
		this.children = children;
	}

	/**
	 * @return the fields, the decision field first
	 */
	public List<String> getFields() {
		return this.fields;
	}

	/**
	 * @return the function of each field
	 */
	public List<IPartitioningFunctionDescription> getFunctions() {
		return this.functions;
	}

	/**
	 * Adds the fields of this node and of its children.
	 *
	 * @param result the fields, in their order of appearance
	 */
	protected void collectFields(final Set<String> result) {
		result.addAll(this.fields);
		this.children.values().forEach(child -> child.collectFields(result));
	}

	@Override
	public PartitioningNodeDescription clone() {
		return new PartitioningNodeDescription(
				new ArrayList<>(this.fields),
				this.functions.stream().map(IClone::clone).collect(Collectors.toList()),
				this.children.entrySet().stream().collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> entry.getValue().clone(),
						(a, b) -> a,
						LinkedHashMap::new)));
	}

	/**
	 * Creates the node described.
	 *
	 * @param format the format of the partitioned records
	 * @param dictionaryProvider gives the dictionary of a field
	 * @param parentUsedFields the fields used by the ancestors of this node
	 * @return the node
	 */
	@SuppressWarnings("unchecked")
	protected APartitioningNode toPartitioning(
			final IPartitioningFormat format,
			final Function<String, ? extends IWritableDictionary<?>> dictionaryProvider,
			final Set<String> parentUsedFields) throws IllegalArgumentException {
		final int[] fields = this.fields.stream().mapToInt(format::getRecordFieldIndex).toArray();
		final IntIntFunction[] functions = this.functions.stream().map(IPartitioningFunctionDescription::toFunction).toArray(IntIntFunction[]::new);
		if (this.children.isEmpty()) {
			PartitioningUtil.sortFieldsAndFunctions(fields, functions, 0, fields.length);
			return new PartitioningNode(fields, functions, new TIntObjectHashMap<>(0), null);
		}
		final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);
		nodeUsedFields.add(this.fields.get(0));
		final IWritableDictionary<Object> dict = (IWritableDictionary<Object>) dictionaryProvider.apply(this.fields.get(0));
		final TIntObjectMap<APartitioningNode> children = new TIntObjectHashMap<>(this.children.size());
		this.children.forEach((key, child) -> children.put(dict.map(key), child.toPartitioning(format, dictionaryProvider, nodeUsedFields)));
		// The decision field stays first.
		PartitioningUtil.sortFieldsAndFunctions(fields, functions, 1, fields.length);
		return new PartitioningNode(fields, functions, children, dict);
	}

	/**
	 * Checks that the fields of this node can partition the store and are not used by its ancestors.
	 *
	 * @param format the format of the store
	 * @param parentUsedFields the fields used by the ancestors of this node
	 */
	protected void validatePartitioningField(final IPartitioningFormat.IStorePartitioningFormat format, final Set<String> parentUsedFields) {
		final Set<String> seen = new HashSet<>();
		for (final String field : this.fields) {
			if (!format.isValidField(field)) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": the field " + field + " cannot be used for the partitioning.",
						"Use one of the fields " + format.getAvailableFieldNames() + ".");
			}
			if (parentUsedFields.contains(field)) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": The partitioning field " + field + " has already been used to define a sub partitioning or a partitioning node.",
						"Please use another partitioning field.");
			}
			if (!seen.add(field)) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": Duplicated fields in provided list " + this.fields + ".",
						"A partitioning field can only be used once to define the partitioning.");
			}
		}
	}

	/**
	 * Checks this node and its children.
	 *
	 * @param format the format of the store
	 * @param parentUsedFields the fields used by the ancestors of this node
	 */
	protected void validate(final IPartitioningFormat.IStorePartitioningFormat format, final Set<String> parentUsedFields) {
		validatePartitioningField(format, parentUsedFields);
		if (!this.children.isEmpty()) {
			final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);
			final String fieldName = this.fields.get(0);
			nodeUsedFields.add(fieldName);
			final int fieldType = format.getFieldType(fieldName);
			final String errorMsgPrefix = "Field " + fieldName;
			this.children.forEach((decisionValue, child) -> {
				Types.validateValueType(errorMsgPrefix, " decision value", decisionValue, fieldType);
				child.validate(format, nodeUsedFields);
			});
		}
	}

	/**
	 * Writes a human-readable form of this node.
	 *
	 * @param sb the builder to write to
	 * @param indentLevel the indentation of the node
	 */
	protected void toHumanString(final StringBuilder sb, final int indentLevel) {
		final String indent = IntStream.range(0, indentLevel).mapToObj(i -> "\t").collect(Collectors.joining());
		if (!this.children.isEmpty()) {
			if (sb.length() > 0) {
				sb.append(LINE_SEPARATOR);
			}
			sb.append(indent).append("Field ").append(this.fields.get(0)).append(LINE_SEPARATOR);
			this.children.forEach((key, child) -> {
				sb.append(indent).append("For ").append(key).append(" --> ");
				child.toHumanString(sb, indentLevel + 1);
			});
			sb.append(indent).append("For others").append(" --> ");
		}
		sb.append(this.fields.isEmpty()
				? ConstantPartitioningDescription.HUMAN_STRING
				: IntStream.range(0, this.fields.size()).mapToObj(i -> this.functions.get(i).toHumanString(this.fields.get(i))).collect(Collectors.joining(" | ")))
				.append(LINE_SEPARATOR);
	}

}
