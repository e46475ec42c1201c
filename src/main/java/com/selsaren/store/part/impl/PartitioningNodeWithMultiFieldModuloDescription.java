package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.IClone;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Equality and hash code cover the inherited fields, children and functions as well as the two
 * fields declared here.
 */
@EqualsAndHashCode(callSuper = true)
public class PartitioningNodeWithMultiFieldModuloDescription extends PartitioningNodeDescription {

	protected final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multipleFieldsModuleFunction;
	protected final boolean multiFieldModuloOverKey;

	public PartitioningNodeWithMultiFieldModuloDescription(
			List<String> fields,
			List<IPartitioningFunctionDescription> functions,
			MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multipleFieldsModuleFunction,
			boolean multiFieldModuloOverKey,
			Map<Object, PartitioningNodeDescription> children) {
		super(fields, functions, children);
		this.multipleFieldsModuleFunction = multipleFieldsModuleFunction;
		this.multiFieldModuloOverKey = multiFieldModuloOverKey;
	}

	/**
	 * Deep copy: the field list is new, and each function, the multiple field modulo function and
	 * each child are cloned, so changing the copy leaves the source unchanged.
	 */
	public PartitioningNodeWithMultiFieldModuloDescription(final PartitioningNodeWithMultiFieldModuloDescription source) {
		this(
				new ArrayList<>(source.fields),
				source.functions.stream().map(IClone::clone).collect(Collectors.toList()),
				source.multipleFieldsModuleFunction.clone(),
				source.multiFieldModuloOverKey,
				source.children.entrySet().stream().collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> entry.getValue().clone())));
	}

	/**
	 * @return whether the multiple field modulo function also covers the remaining available key fields that are
	 * 			neither used by the parent nodes nor in {@link PartitioningNodeWithMultiFieldModuloDescription#fields}.
	 */
	public boolean isMultipleFieldModuloOverKey() {
		return this.multiFieldModuloOverKey;
	}

	@Override
	public PartitioningNodeWithMultiFieldModuloDescription clone() {
		return new PartitioningNodeWithMultiFieldModuloDescription(this);
	}

	@Override
	protected APartitioningNode toPartitioning(
			final IPartitioningFormat format,
			final Function<String, ? extends IWritableDictionary<?>> dictionaryProvider,
			final Set<String> parentUsedFields) throws IllegalArgumentException {

		// When present, the first field is the decision field. Its dictionary turns each child key
		// into the int key of the built node.
		final boolean hasDecisionField = !this.fields.isEmpty();
		IWritableDictionary<Object> dict;
		final TIntObjectMap<APartitioningNode> children;
		if (hasDecisionField) {
			// Each child sees the parent's used fields plus this node's decision field only.
			// Fields covered by this node's modulo functions stay available to the children.
			final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);
			nodeUsedFields.add(this.fields.get(0));

			dict = (IWritableDictionary<Object>) dictionaryProvider.apply(this.fields.get(0));
			children = new TIntObjectHashMap<>(this.children.size());
			this.children.forEach((key, child) -> children.put(
					dict.map(key),
					child.toPartitioning(format, dictionaryProvider, nodeUsedFields)));
		} else {
			dict = null;
			children = new TIntObjectHashMap<>(0);
		}

		final List<String> allFields = new ArrayList<>(this.fields);

		final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multiModuloFunction = multipleFieldsModuleFunction.clone();
		final List<String> multiModuloFunctionFields = multiModuloFunction.getFields();
		if (multiFieldModuloOverKey) {
			multiModuloFunctionFields.addAll(getAvailableFields(format, parentUsedFields));
		}
		allFields.addAll(multiModuloFunctionFields);

		// With a single field, the multiple field modulo is the same as a plain modulo on that
		// field. That field, already in allFields, gets a matching modulo function, and a plain
		// PartitioningNode is built. This description's own lists are left unchanged.
		if (multiModuloFunctionFields.size() == 1) {
			// We use a modulo function on the only field of the multi configuration modulo
			final List<IPartitioningFunctionDescription> allFunctions = new ArrayList<>(this.functions);
			allFunctions.add(new ModuloFunctionDescription(multipleFieldsModuleFunction.getCardinality()));

			// Here fields and functions have the same length, because one function was just added
			// for the one field. The decision field at position 0 is never moved; the fields after it
			// may be reordered by record index.
			final int[] fields = allFields.stream().mapToInt(format::getRecordFieldIndex).toArray();
			final IntIntFunction[] functions = allFunctions.stream().map(IPartitioningFunctionDescription::toFunction).toArray(IntIntFunction[]::new);
			if (!QfsArrays.isSorted(fields, hasDecisionField ? 1 : 0, fields.length)) {
				PartitioningUtil.sortFieldsAndFunctions(fields, functions, hasDecisionField ? 1 : 0, fields.length);
			}

			return new PartitioningNode(
					fields,
					functions,
					children,
					dict);
		} else {
			// The fields array holds this.fields, each with its own function, followed by the
			// multiple modulo fields, which share one function. For example, this.fields [a, b]
			// and modulo fields [x, y, z] give five indexes and two functions.
			final int[] fields = allFields.stream().mapToInt(format::getRecordFieldIndex).toArray();
			final IntIntFunction[] functions = this.functions.stream().map(IPartitioningFunctionDescription::toFunction).toArray(IntIntFunction[]::new);

			// The decision field at position 0 is never moved. Only the single-function fields
			// after it are sorted together with their functions.
			final int startOtherFields = hasDecisionField ? 1 : 0;
			// Only the first functions.length entries have their own function, so the multiple
			// modulo fields start there. In the example that is position 2.
			final int startMultiFields = functions.length;
			if (!QfsArrays.isSorted(fields, startOtherFields, startMultiFields)) {
				PartitioningUtil.sortFieldsAndFunctions(fields, functions, startOtherFields, startMultiFields);
			}
			// The multiple modulo fields share one function, so they are sorted alone, with no
			// function to keep aligned.
			if (!QfsArrays.isSorted(fields, startMultiFields, fields.length)) {
				Arrays.sort(fields, startMultiFields, fields.length);
			}

			return new PartitioningNodeWithMultiFieldModulo(
					fields,
					functions,
					multiModuloFunction.toFunction(format),
					children,
					dict,
					hasDecisionField);
		}
	}

	@Override
	protected void validatePartitioningField(final IPartitioningFormat.IStorePartitioningFormat format, final Set<String> parentUsedFields) {
		super.validatePartitioningField(format, parentUsedFields);

		// collect all the fields of this node, for error reporting
		final List<String> allFields = new ArrayList<>(this.fields.size() + multipleFieldsModuleFunction.fields.size());
		if (multiFieldModuloOverKey) {
			// Over-key mode needs at least one key field and at least one field not taken by a
			// parent or by this node.
			if (format.getKeyFields().length == 0) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": A partitioning node has a multiple field modulo function over key field whereas the store has no key.",
						"Declare some key for the store or use another partitioning.");
			}
			final List<String> availableFields = getAvailableFields(format, parentUsedFields);
			if (availableFields.isEmpty()) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": no available key field to define the multiple field modulo function over key field.\n"
						+ "The key fields of the store are " + format.getAvailableFieldNames() + " and they have been already been used in the partitioning description .",
						"Add some more keys to the store or use another partitioning.");
			}
			allFields.addAll(availableFields);
		} else {
			allFields.addAll(multipleFieldsModuleFunction.fields);
		}
		allFields.addAll(this.fields);
		// Verify multiple field modulo specific fields
		for (final String field : this.multipleFieldsModuleFunction.fields) {
			// check that the field is not already used by a parent node.
			if (parentUsedFields.contains(field)) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": The partitioning field " + field + " has already been used to define a sub partitioning or a partitioning node.",
						"Please use another partitioning field.");
			}
			// check that some fields are not duplicated in the current partitioning node.
			if (this.fields.contains(field)) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": Duplicated fields in provided list " + allFields + ".",
						"A partitioning field can only be used once to define the partitioning.");
			}
		}
	}

	protected List<String> getAvailableFields(final IPartitioningFormat format, final Set<String> parentUsedFields) {
		// This returns a new list, so callers may change it. removeAll drops every occurrence of
		// each used field.
		final List<String> availableFields = new ArrayList<>(format.getAvailableFieldNames());
		// remove fields that have been used by the parent nodes
		availableFields.removeAll(parentUsedFields);
		// remove field from this node description
		availableFields.removeAll(this.fields);
		return availableFields;
	}

	@Override
	protected void validate(final IPartitioningFormat.IStorePartitioningFormat format, final Set<String> parentUsedFields) {

		validatePartitioningField(format, parentUsedFields);
		// validate the rest of the tree
		if (!fields.isEmpty()) {

			// Creating a copy in order to add the field of the current node only
			final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);

			//get current node field name
			final String fieldName = fields.get(0);

			//add current node field name to parent used fields set.
			nodeUsedFields.add(fieldName);

			//check that field is defined in format and get its type for children nodes description validation.
			final int fieldType = format.getFieldType(fieldName);
			// This check runs only when assertions are enabled.
			assert fieldType > -1;

			final String errorMsgPrefix = "Field " + fieldName;
			children.forEach((decisionValue, child) -> {
				// Validate node's value type
				Types.validateValueType(errorMsgPrefix, " decision value", decisionValue, fieldType);
				child.validate(format, nodeUsedFields);
			});
		}

	}

	@Override
	protected void toHumanString(final StringBuilder sb, final int indentLevel) {

		final String indent = IntStream.range(0, indentLevel).mapToObj(i -> "\t").collect(Collectors.joining());
		final String fieldName = fields.isEmpty() ? null : fields.get(0);
		if (!children.isEmpty()) {
			if (sb.length() > 0) {
				sb.append(LINE_SEPARATOR);
			}

			sb.append(indent).append("Field ").append(fieldName).append(LINE_SEPARATOR);
			children.forEach((key, child) -> {
				sb.append(indent).append("For ").append(key).append(" --> ");
				child.toHumanString(sb, indentLevel + 1);
			});
			sb.append(indent).append("For others").append(" --> ");
		}
		// Functions are printed paired with fields by position, so both lists must have the same
		// length.
		sb
		.append(IntStream.range(0, fields.size()).mapToObj(i -> functions.get(i).toHumanString(fields.get(i))).collect(Collectors.joining(" | ")))
		.append(fields.isEmpty() ? "" : " | ").append(this.multipleFieldsModuleFunction.toHumanString())
		.append(LINE_SEPARATOR);
	}
}
