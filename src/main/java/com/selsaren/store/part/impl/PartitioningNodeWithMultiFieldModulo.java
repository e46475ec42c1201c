package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A node of a {@link HierarchicalPartitioning} whose last fields are partitioned by a modulo on their
 * combined values: the fields after the ones with a function.
 */
public class PartitioningNodeWithMultiFieldModulo extends APartitioningNode {

	private static final long serialVersionUID = 1L;

	/** The modulo on the last fields */
	protected final MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction moduloFunction;

	/**
	 * Constructor.
	 *
	 * @param fields the fields of the node: the decision field first when there is one, then the fields
	 *        with a function, then the fields of the modulo
	 * @param functions the functions of the first fields
	 * @param moduloFunction the modulo on the last fields
	 * @param children the child nodes, by dictionary position of the decision value
	 * @param dictionary the dictionary of the decision field, null when there is none
	 * @param hasDecisionField whether the first field is a decision field
	 */
	public PartitioningNodeWithMultiFieldModulo(
			final int[] fields,
			final IntIntFunction[] functions,
			final MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction moduloFunction,
			final TIntObjectMap<APartitioningNode> children,
			final IWritableDictionary<?> dictionary,
			final boolean hasDecisionField) {
		super(fields, functions, children, dictionary, hasDecisionField);
		this.moduloFunction = moduloFunction;
	}

	@Override
	protected void computeOtherCoordinates(final IArrayReader record, final int[] allFields, final int[] coordinates) {
		final int coordinate = this.moduloFunction.compute(record);
		for (int i = this.functions.length; i < this.fields.length; i++) {
			coordinates[QfsArrays.indexOf(allFields, this.fields[i])] = coordinate;
		}
	}

	@Override
	protected void collectOtherFunctions(final int[] allFields, final IntIntFunction[] result) {
		final IntIntFunction component = new MultipleFieldsModuloPartitioning.MultipleFieldsModuloComponent(this.moduloFunction.getModulo());
		for (int i = this.functions.length; i < this.fields.length; i++) {
			result[QfsArrays.indexOf(allFields, this.fields[i])] = component;
		}
	}

	@Override
	protected void collectOtherCommonFunctions(final Map<Integer, IntIntFunction> result) {
		// A modulo on several fields cannot be kept when reducing to some fields.
	}

	@Override
	protected void otherPartToHumanString(final StringBuilder sb, final IFieldNameSupplier fieldNameSupplier) {
		if (this.functions.length > 0) {
			sb.append(" | ");
		}
		sb.append("hash").append(this.moduloFunction.getModulo()).append(IntStream.range(this.functions.length, this.fields.length)
				.mapToObj(i -> fieldNameSupplier.apply(this.fields[i]))
				.collect(Collectors.joining(", ", "(", ")")));
	}

	@Override
	public APartitioningNode translate(final TIntIntMap fieldTranslation) {
		return new PartitioningNodeWithMultiFieldModulo(IPartitioning.translateFields(this.fields, fieldTranslation), this.functions,
				this.moduloFunction.translate(fieldTranslation), translateChildren(fieldTranslation), this.dictionary, this.hasDecisionField);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + this.moduloFunction.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return super.equals(obj) && this.moduloFunction.equals(((PartitioningNodeWithMultiFieldModulo) obj).moduloFunction);
	}

}
