package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract class for the calculation of the greatest common partitioning of two partitionings.
 * Derived classes can call the {@code combine} methods to calculate this value.
 *
 * @param <PartitioningT> Type of the {@link #partitioning}.
 */
public abstract class AGreatestCommonPartitioningCalculator<PartitioningT extends IPartitioning>
  implements IPartitioningVisitor<IPartitioning> {

	/** The partitioning for which the greatest common partitioning of another partitioning is sought */
	protected final PartitioningT partitioning;

	/**
	 * Used when calculating the common partitioning functions to indicate to the functions which values must be
	 * returned. It may transfer additional values, but not fewer ones.
	 */
	protected final TIntSet targetFields;

	/**
	 * Constructor.
	 *
	 * @param partitioning        The partitioning for which the greatest common partitioning of another partitioning is sought.
	 * @param commonTargetFields  Used when calculating the common partitioning functions to indicate to the functions which values are
	 *                            needed to be returned.
	 */
	protected AGreatestCommonPartitioningCalculator(final PartitioningT partitioning, final TIntSet commonTargetFields) {
		// Both references are stored as given, so the caller's set is the one every combine call
		// reads.
		this.partitioning = partitioning;
		this.targetFields = commonTargetFields;
	}

	@Override
	public IPartitioning visit(final ConstantPartitioning partitioning) {
		// A constant partitioning does not split anything, so nothing finer can be shared with it,
		// whatever this partitioning is.
		return ConstantPartitioning.INSTANCE;
	}

	@Override
	public IPartitioning visitOthers(final IPartitioning partitioning) {
		// No known greatest common partitioning can be found with this case.
		// The best that can be done is to do... nothing
		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Defines if two functions can be combined. Functions are combinable if they
	 * share the same concrete class (ie if one is a <code>f1.getClass().isInstance(f2)</code>
	 * or <code>f2.getClass().isInstance(f1)</code>
	 *
	 * @param f1 the first function
	 * @param f2 the second function
	 *
	 * @return <code>true</code> if the given functions are combinable
	 */
	protected boolean areCompatibleFunctions(final IntIntFunction f1, final IntIntFunction f2) {
		// The check runs in both directions, so it is symmetric and also accepts an instance of a
		// subclass of the other function's class.
		return f1.getClass().isInstance(f2) || f2.getClass().isInstance(f1);
	}

	/**
	 * Combines two compatible functions into a function implied by both of them. Two modulo functions
	 * are combined into a modulo function using the gcd of their modulos (or into the constant function
	 * if this gcd is 1).
	 *
	 * @param f1 the first function
	 * @param f2 the second function
	 *
	 * @return the composed function
	 * @throws java.lang.IllegalArgumentException if the given functions are not combinable
	 */
	protected IntIntFunction combineFunctions(final IntIntFunction f1, final IntIntFunction f2) {
		// Checked only when assertions are enabled; the callers in this class test
		// areCompatibleFunctions before calling.
		assert areCompatibleFunctions(f1, f2) : "Incompatible functions " + f1 + " and " + f2;

		// Only f1's type is tested, because compatibility means both functions share a class.
		if (f1 instanceof PartitioningUtil.ConstantFunction) {
			return PartitioningUtil.ConstantFunction.INSTANCE;
		} else if (f1 instanceof PartitioningUtil.IdentityFunction) {
			return PartitioningUtil.IdentityFunction.INSTANCE;
		} else if (f1 instanceof PartitioningUtil.ModuloFunction) {
			// The combined modulo must divide both moduli. For example, 6 and 4 give 2, and 6 and
			// 9 give 3. With 5 and 7 the gcd is 1, which would put every value in the same
			// partition, so the constant function is returned.
			final int gcdModulo = gcd(((PartitioningUtil.ModuloFunction) f1).modulo, ((PartitioningUtil.ModuloFunction) f2).modulo);
			return gcdModulo == 1 ? PartitioningUtil.ConstantFunction.INSTANCE : PartitioningUtil.createModuloFunction(gcdModulo);
		}
		// Reached for compatible functions of any class that is not handled above.
		throw new IllegalArgumentException("Cannot combine " + f1 + " and " + f2);
	}

	/**
	 * GCD computation, using Euclid's method.
	 *
	 * @param a the first value to perform the gcd computation on
	 * @param b the second value to perform the gcd computation on
	 *
	 * @return the gcd of a and b
	 */
	protected int gcd(int a, int b) {
		// Equal inputs return at once, so gcd(0, 0) is 0.
		if (a == b) {
			return a;
		}
		// Puts the larger value first. For example, gcd(12, 18) runs as (18, 12), (12, 6), (6, 0)
		// and returns 6.
		if (a < b) {
			final int r = a;
			a = b;
			b = r;
		}

		while (b != 0) {
			final int r = a % b;
			a = b;
			b = r;
		}

		return a;
	}

	/**
	 * Finds the greatest common partitioning of the given single partitioning and the given
	 * cartesian product partitioning.
	 *
	 * @param singlePart a partitioning
	 * @param cartesianPart  another partitioning
	 *
	 * @return the greatest common partitioning of the combination of the given partitionings or the
	 * {@link com.selsaren.store.part.impl.ConstantPartitioning} if no combination exists
	 */
	protected IPartitioning combine(final SinglePartitioning singlePart, final CartesianProductPartitioning cartesianPart) {
		// A field outside targetFields gives the constant result even when both sides partition on
		// it.
		if (!this.targetFields.contains(singlePart.field)) {
			return ConstantPartitioning.INSTANCE;
		}

		final int fieldIdx = QfsArrays.indexOf(cartesianPart.fields, singlePart.field);
		if (fieldIdx >= 0) {
			// fields and functions are parallel arrays, so the same index gives the function for
			// this field.
			return combineWithFunction(singlePart, cartesianPart.functions[fieldIdx]);
		}

		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Finds the greatest common partitioning of the given partitionings.
	 * This implementation combines the given {@code singlePart}
	 * with the cartesian part of the given {@code multiPart} partitioning.
	 *
	 * @param singlePart the partitioning
	 * @param multiPart  another partitioning
	 *
	 * @return the greatest common partitioning of the combination of the given partitionings or the
	 * {@link com.selsaren.store.part.impl.ConstantPartitioning} if no combination exists
	 */
	protected IPartitioning combine(final SinglePartitioning singlePart, final MultipleFieldsModuloPartitioning multiPart) {
		// Same rule as the cartesian overload: only the cartesian part of the multi-field
		// partitioning is searched.
		if (!this.targetFields.contains(singlePart.field)) {
			return ConstantPartitioning.INSTANCE;
		}

		final int fieldIdx = QfsArrays.indexOf(multiPart.cartesianPart.fields, singlePart.field);
		if (fieldIdx >= 0) {
			// We will only return it if it contains the single field
			return combineWithFunction(singlePart, multiPart.cartesianPart.functions[fieldIdx]);
		}

		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Finds the greatest common partitioning of the given partitionings.
	 * This implementation combines the given {@code singlePart} with the cartesian part of
	 * the given {@code hierarchicalPart} partitioning.
	 *
	 * We will only return it if it contains the single field
	 *
	 * @param singlePart a partitioning
	 * @param hierarchicalPart  another partitioning
	 *
	 * @return the greatest common partitioning of the combination of the given partitionings or the
	 * {@link com.selsaren.store.part.impl.ConstantPartitioning} if no combination exists
	 */
	protected IPartitioning combine(final SinglePartitioning singlePart, final HierarchicalPartitioning hierarchicalPart) {
		// Same rule as the cartesian overload: only the cartesian part of the hierarchical
		// partitioning is searched.
		if (!this.targetFields.contains(singlePart.field)) {
			return ConstantPartitioning.INSTANCE;
		}

		final int fieldIdx = QfsArrays.indexOf(hierarchicalPart.cartesianPart.fields, singlePart.field);
		if (fieldIdx >= 0) {
			// We will only return it if it contains the single field
			return combineWithFunction(singlePart, hierarchicalPart.cartesianPart.functions[fieldIdx]);
		}

		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Finds the greatest common partitioning of the given partitionings.
	 * The given {@code singlePart} is returned if its field is one of the partitioning fields of
	 * the given {@code adaptive} partitioning.
	 *
	 * @param singlePart a partitioning
	 * @param adaptive  another partitioning
	 *
	 * @return the greatest common partitioning of the combination of the given partitionings or the
	 * {@link com.selsaren.store.part.impl.ConstantPartitioning} if no combination exists
	 */
	protected IPartitioning combine(final SinglePartitioning singlePart, final AdaptivePartitioning adaptive) {
		// Unlike the other single-field overloads, targetFields is not checked and no functions
		// are combined. The single partitioning is kept unchanged if its field is any adaptive
		// partitioning field.
		if (Arrays.stream(adaptive.getPartitioningFields()).anyMatch(i -> i == singlePart.field)) {
			return singlePart;
		}

		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Calculate the greatest common partitioning between the given cartesian product partitioning and
	 * an adaptive partitioning.
	 * @param cartesian
	 * @param adaptive
	 * @return The greatest common partitioning {@link IPartitioning}
	 */
	protected IPartitioning combine(final CartesianProductPartitioning cartesian, final AdaptivePartitioning adaptive) {
		// intersectFields also restricts the result to targetFields.
		final int[] standaloneFields = intersectFields(cartesian.getPartitioningFields(), adaptive.getPartitioningFields());
		if(standaloneFields.length == 0) {
			return ConstantPartitioning.INSTANCE;
		}
		// Sorting gives the result an ascending field order that does not depend on set iteration
		// order.
		Arrays.sort(standaloneFields);

		// Retain the functions of the greatest common partitioning
		final List<IntIntFunction> functions = new ArrayList<>();
		for(int field : standaloneFields) {
			final int cartesianIndex = QfsArrays.indexOf(cartesian.fields, field);
			// Functions come unchanged from the cartesian side; the adaptive side only limits
			// which fields are kept.
			functions.add(cartesian.functions[cartesianIndex]);
		}

		// One common field gives a SinglePartitioning rather than a one-field cartesian product.
		if(standaloneFields.length == 1) {
			return new SinglePartitioning(standaloneFields[0], functions.get(0));
		} else {
			return new CartesianProductPartitioning(standaloneFields, functions.toArray(IntIntFunction[]::new));
		}
	}

	/**
	 * Calculate the greatest common partitioning between the given MultipleFieldsModuloPartitioning partitioning and
	 * an adaptive partitioning.
	 * @param multi
	 * @param adaptive
	 * @return The greatest common partitioning {@link IPartitioning}
	 */
	protected IPartitioning combine(final MultipleFieldsModuloPartitioning multi, final AdaptivePartitioning adaptive) {
		// It is all or nothing: the whole multi-field partitioning is kept only if all of its
		// fields are adaptive fields. There is no partial result.
		if(QfsArrays.containsAll(adaptive.getPartitioningFields(), multi.getPartitioningFields())) {
			return multi;
		}
	    return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Calculate the greatest common partitioning between the given HierarchicalPartitioning partitioning and
	 * an adaptive partitioning.
	 * @param hier
	 * @param adaptive
	 * @return The greatest common partitioning {@link IPartitioning}
	 */
	protected IPartitioning combine(final HierarchicalPartitioning hier, final AdaptivePartitioning adaptive) {
		// Same all-or-nothing rule as for the multi-field partitioning.
		if(QfsArrays.containsAll(adaptive.getPartitioningFields(), hier.getPartitioningFields())) {
			return hier;
		}
	    return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Calculates the greatest common partitioning of two partitionings composed of multiple
	 * standalone partitionings. The result is a {@link com.selsaren.store.part.impl.SinglePartitioning SinglePartitioning}
	 * or a {@link com.selsaren.store.part.impl.CartesianProductPartitioning CartesianProductPartitioning}, or the
	 * {@link ConstantPartitioning} if no field can be retained.
	 * <p>
	 * The result contains the fields that are common to both partitionings, so that the result is implied
	 * by both partitionings. Only fields that are present in {@link #targetFields} and whose
	 * partitioning functions are compatible are combined.
	 *
	 * @param cartesianPart       The partitioning for which the greatest common partitioning of another partitioning must be known
	 * @param cartesianSubPart    An object implementing one of the partitionings with multiple standalone partitionings
	 *
	 * @return the greatest common partitioning of the partitionings.
	 */
	protected IPartitioning combine(final APartitioningWithMultipleStandalonePartitionings cartesianPart,
			final APartitioningWithMultipleStandalonePartitionings cartesianSubPart) {

		// Get fields that belong to both partitioning & target fields
		final int[] standaloneFields = intersectFields(cartesianPart.fields, cartesianSubPart.fields);
		if (standaloneFields.length == 0) {
			return ConstantPartitioning.INSTANCE;
		}
		// Sorted so that the output fields, which follow this order, come out ascending.
		Arrays.sort(standaloneFields);

		// Retain the functions of the greatest common partitioning
		final TIntList fields = new TIntArrayList();
		final List<IntIntFunction> functions = new ArrayList<>();

		// Fields whose functions are incompatible or combine to the constant function are dropped.
		// So the output can be empty even when standaloneFields is not.
		retainAndCombineFunctions(standaloneFields, cartesianPart, cartesianSubPart, fields, functions);

		if (fields.isEmpty()) {
			return ConstantPartitioning.INSTANCE;
		} else if (fields.size() == 1) {
			return new SinglePartitioning(
					fields.get(0),
					functions.get(0)
			);
		} else {
			return new CartesianProductPartitioning(
					fields.toArray(),
					functions.toArray(new IntIntFunction[0])
			);
		}
	}

	/**
	 * Finds the greatest common partitioning of the given partitionings by combining their cartesian parts.
	 *
	 * @param multiFieldPart the partitioning
	 * @param hierarchicalPart  another partitioning
	 *
	 * @return the greatest common partitioning of the combination of the given partitionings or the
	 * {@link ConstantPartitioning} if no combination exists
	 */
	protected IPartitioning combine(final MultipleFieldsModuloPartitioning multiFieldPart,
		final HierarchicalPartitioning hierarchicalPart) {
		// Only the two cartesian parts take part; the other parts of both partitionings are
		// ignored.
		return combine(multiFieldPart.cartesianPart, hierarchicalPart.cartesianPart);
	}

	// Utility methods

	/**
	 * Calculates the greatest common partitioning of the given partitioning with another partitioning
	 * that contains a single partition function for the same field as the given partitioning.
	 * If both partitioning functions are equal, the given partitioning is returned.
	 * If the functions are not equal but compatible, a combination is returned (if they are not compatible,
	 * then no greatest common partitioning is found and therefore the {@link ConstantPartitioning} is returned).
	 *
	 * @param singlePart the single partitioning
	 * @param otherFunction     the other partitioning function
	 *
	 * @return The greatest partitioning between the partitioning function and the combination of the defined functions
	 */
	protected IPartitioning combineWithFunction(final SinglePartitioning singlePart, final IntIntFunction otherFunction) {
		// Equal functions keep the original instance instead of building a new partitioning.
		if(singlePart.partitioner.equals(otherFunction)) {
			// Functions are equals so we can return the given partitioning
			// as the result of the calculation of the greatest common partitioning
			return singlePart;
		}

		// Compatible functions can be combined
		if (areCompatibleFunctions(singlePart.partitioner, otherFunction)) {
			final IntIntFunction combinedFunction = combineFunctions(singlePart.partitioner, otherFunction);
			// An identity comparison is enough, since combineFunctions always returns the shared
			// ConstantFunction instance for a constant result.
			return combinedFunction != PartitioningUtil.ConstantFunction.INSTANCE
					? new SinglePartitioning(singlePart.field, combinedFunction) : ConstantPartitioning.INSTANCE;
		} else {
			// There is no greatest common partitioning in this case
			return ConstantPartitioning.INSTANCE;
		}
	}

	/**
	 * Retains the fields and functions for the greatest common partitioning.
	 * When fields are common to both partitionings, they might still contain incompatible functions that must be removed.
	 *
	 * @param targetFields        The common fields among the partitionings
	 * @param cartesianPart1      The partitioning for which the greatest common partitioning of another partitioning must be known
	 * @param cartesianPart2      The other partitioning for comparison
	 * @param outFields           The list of fields returned by the calculation of the greatest common partitioning
	 * @param outFunctions        The list of functions returned by the calculation of the greatest common partitioning
	 */
	protected void retainAndCombineFunctions(final int[] targetFields,
			final APartitioningWithMultipleStandalonePartitionings cartesianPart1,
			final APartitioningWithMultipleStandalonePartitionings cartesianPart2,
			final TIntList outFields,
			final List<IntIntFunction> outFunctions
	) {
		// Assert that the common field array is contained in both partitionings' field arrays
		assert QfsArrays.containsAll(cartesianPart1.fields, targetFields);
		assert QfsArrays.containsAll(cartesianPart2.fields, targetFields);

		for (final int field : targetFields) {
			// Get the index of the functions for this field in both partitionings
			final int f1Idx = QfsArrays.indexOf(cartesianPart1.fields, field);
			// Both indices are non-negative as long as the containment asserted above holds.
			final int f2Idx = QfsArrays.indexOf(cartesianPart2.fields, field);

			// Check that the pair of functions can be combined
			final IntIntFunction function1 = cartesianPart1.functions[f1Idx];
			final IntIntFunction function2 = cartesianPart2.functions[f2Idx];

			if (areCompatibleFunctions(function1, function2)) {
				final IntIntFunction combinedFunction = combineFunctions(function1, function2);
				// A constant result, for example moduli 5 and 7, carries no partitioning, so the
				// field is left out.
				if (combinedFunction != PartitioningUtil.ConstantFunction.INSTANCE) {
					// This field corresponds to a partitioning function
					outFields.add(field);
					outFunctions.add(combinedFunction);
				}
			}
		}

	}

	/**
	 * Returns the fields that belong both to the given list of fields
	 * and to the targeted fields.
	 *
	 * @param fields1 The list of fields
	 * @param fields2 The list of fields
	 * @return Fields belong to the targeted fields and both given list of fields
	 */
	protected int[] intersectFields(
		final int[] fields1, final int[] fields2
	) {
		// Keeps the target fields that are also in fields1 and then in fields2. For example,
		// targets {1,2,3} with [2,3,4] and [3,2] give {2,3}, in set order and without duplicates.
		// Callers sort the result.
		final TIntSet intersection = new QIntSet(
				this.targetFields,
				-1
		);
		final TIntList input = new TIntArrayList(fields1);
		intersection.retainAll(input);
		// The same list is reused to hold fields2 for the second retain.
		input.clear();
		input.addAll(fields2);
		intersection.retainAll(input);
		return intersection.toArray();
	}
}
