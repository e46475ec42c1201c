/*
 * Holds a tree of node descriptions and turns it into a runtime partitioning. toPartitioning first
 * converts the root into a node tree, then picks the result from its shape. A root with children
 * gives a HierarchicalPartitioning. A childless multi-field-modulo node gives a
 * MultipleFieldsModuloPartitioning, and any other leaf goes through a reduction result. Field
 * queries use only the root when it is a leaf, and otherwise gather the fields of every node.
 * Equality, hashing and cloning all rest on the root alone.
 */
package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The description of a partitioning as a tree of {@link PartitioningNodeDescription nodes}. A tree
 * reduced to its root, without decision, describes the partitioning of the fields of the root: constant
 * without field, single with one, cartesian product with several, or with a modulo on several fields.
 */
public class HierarchicalPartitioningDescription implements IPartitioningDescription {

	/** The root node */
	protected final PartitioningNodeDescription root;

	/**
	 * Constructor.
	 *
	 * @param root the root node
	 */
	public HierarchicalPartitioningDescription(final PartitioningNodeDescription root) {
		this.root = root;
	}

	/**
	 * @return the root node
	 */
	public PartitioningNodeDescription getRoot() {
		return this.root;
	}

	/**
	 * @return whether a node partitions with a modulo on the key fields that its ancestors leave
	 */
	public boolean hasPartitioningOnAllKeyFields() {
		return hasPartitioningOnAllKeyFields(this.root);
	}

	private static boolean hasPartitioningOnAllKeyFields(final PartitioningNodeDescription node) {
		// The check is depth-first: a matching node ends the search at once, and anyMatch stops at
		// the first matching child subtree.
		if (node instanceof PartitioningNodeWithMultiFieldModuloDescription
				&& ((PartitioningNodeWithMultiFieldModuloDescription) node).isMultipleFieldModuloOverKey()) {
			return true;
		}
		return node.children.values().stream().anyMatch(HierarchicalPartitioningDescription::hasPartitioningOnAllKeyFields);
	}

	@Override
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		// A leaf root yields a read-only view of its own list. A tree yields a modifiable copy of
		// the root's functions only, without those of the child nodes.
		return this.root.children.isEmpty() ? Collections.unmodifiableList(this.root.functions) : new ArrayList<>(this.root.functions);
	}

	@Override
	public List<String> getPartitioningFields() {
		if (this.root.children.isEmpty()) {
			return Collections.unmodifiableList(this.root.fields);
		}
		// The set drops a field used by several nodes and keeps the order in which collectFields
		// meets them.
		final Set<String> fields = new LinkedHashSet<>();
		this.root.collectFields(fields);
		return new ArrayList<>(fields);
	}

	@Override
	public String toHumanString() {
		// A plain leaf root prints "Constant" when it has no field, otherwise the interface's
		// default text; trees and modulo roots print their own rendering.
		if (this.root.children.isEmpty() && !(this.root instanceof PartitioningNodeWithMultiFieldModuloDescription)) {
			return this.root.fields.isEmpty() ? ConstantPartitioningDescription.HUMAN_STRING : IPartitioningDescription.super.toHumanString();
		}
		final StringBuilder sb = new StringBuilder();
		this.root.toHumanString(sb, 0);
		// trim removes the leading and trailing whitespace that the node rendering leaves.
		return sb.toString().trim();
	}

	@Override
	public IPartitioning toPartitioning(final IPartitioningFormat format, final Function<String, ? extends IWritableDictionary<?>> dictionaryProvider) {
		final APartitioningNode node = this.root.toPartitioning(format, dictionaryProvider, Collections.emptySet());
		if (!node.children.isEmpty()) {
			return new HierarchicalPartitioning(node);
		}
		if (node instanceof PartitioningNodeWithMultiFieldModulo) {
			final PartitioningNodeWithMultiFieldModulo multi = (PartitioningNodeWithMultiFieldModulo) node;
			final int standalone = multi.functions.length;
			// Only the first functions.length fields are taken, one per function; functions are
			// cloned so that sorting leaves the node's own arrays unchanged.
			final int[] fields = java.util.Arrays.copyOf(multi.fields, standalone);
			final com.selsaren.store.part.IntIntFunction[] functions = multi.functions.clone();
			// Fields and functions are sorted together over the range 0 to standalone, so each
			// function stays paired with its field.
			PartitioningUtil.sortFieldsAndFunctions(fields, functions, 0, standalone);
			return new MultipleFieldsModuloPartitioning(
					new APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning(fields, functions), multi.moduloFunction);
		}
		final APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult result =
				new APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult();
		// fields[i] is paired with functions[i], so both arrays are read by the same index up to
		// fields.length.
		for (int i = 0; i < node.fields.length; i++) {
			result.addPartitioning(node.fields[i], node.functions[i]);
		}
		return result.toPartitioning();
	}

	@Override
	public void validate(final IPartitioningFormat.IStorePartitioningFormat format) throws ConfigurationException {
		// Validation starts at the root with an empty set, and any ConfigurationException raised
		// by a node reaches the caller.
		this.root.validate(format, Collections.emptySet());
	}

	@Override
	public boolean isUsedForPartitioning(final String fieldName) {
		// A field named in any node, not only the root, counts as used.
		final Set<String> fields = new LinkedHashSet<>();
		this.root.collectFields(fields);
		return fields.contains(fieldName);
	}

	@Override
	public IPartitioningDescription clone() {
		// The copy wraps a clone of the root, so the two descriptions do not share the same root
		// object.
		return new HierarchicalPartitioningDescription(this.root.clone());
	}

	@Override
	public int hashCode() {
		return this.root.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		// Only the root is compared, the same field that hashCode uses, so equal descriptions hash
		// alike.
		return obj instanceof HierarchicalPartitioningDescription && this.root.equals(((HierarchicalPartitioningDescription) obj).root);
	}

	@Override
	public String toString() {
		return toHumanString();
	}

}
