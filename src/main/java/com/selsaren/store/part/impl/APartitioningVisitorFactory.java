package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.trove.impl.QIntSet;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * A visitor of a partitioning that creates the visitor suited to that partitioning: the first step of
 * the double dispatch used to handle every pair of partitioning types. Visiting a partitioning
 * <code>p</code> with a factory gives a visitor bound to <code>p</code>, which is then applied to the
 * other partitioning.
 *
 * @param <T> the type of the result of the created visitors
 */
public abstract class APartitioningVisitorFactory<T> implements IPartitioningVisitor<IPartitioningVisitor<T>> {

	@Override
	public IPartitioningVisitor<T> visitOthers(final IPartitioning partitioning) {
		throw new IllegalArgumentException("Unsupported partitioning " + partitioning);
	}

	/**
	 * Creates the visitors telling whether the visited partitioning is implied by another one.
	 */
	public static class PartitioningImplicationCheckerFactory extends APartitioningVisitorFactory<Boolean> {

		/** The mapping of the fields of the implying partitioning to the fields of the implied one */
		protected final TIntIntMap fieldMapping;

		public PartitioningImplicationCheckerFactory(final TIntIntMap fieldMapping) {
			this.fieldMapping = fieldMapping;
		}

		@Override
		public IPartitioningVisitor<Boolean> visit(final ConstantPartitioning partitioning) {
			return new ConstantPartitioning.ConstantPartitioningImplicationChecker(partitioning, this.fieldMapping);
		}

		@Override
		public IPartitioningVisitor<Boolean> visit(final SinglePartitioning partitioning) {
			return new SinglePartitioning.SinglePartitioningImplicationChecker(partitioning, this.fieldMapping);
		}

		@Override
		public IPartitioningVisitor<Boolean> visit(final CartesianProductPartitioning partitioning) {
			return new CartesianProductPartitioning.CartesianProductPartitioningImplicationChecker(partitioning, this.fieldMapping);
		}

		@Override
		public IPartitioningVisitor<Boolean> visit(final HierarchicalPartitioning partitioning) {
			return new SameStructureImplicationChecker<>(partitioning, this.fieldMapping);
		}

		@Override
		public IPartitioningVisitor<Boolean> visit(final MultipleFieldsModuloPartitioning partitioning) {
			return new SameStructureImplicationChecker<>(partitioning, this.fieldMapping);
		}

		@Override
		public IPartitioningVisitor<Boolean> visit(final AdaptivePartitioning partitioning) {
			return new AdaptivePartitioning.AdaptivePartitioningImplicationChecker(partitioning, this.fieldMapping);
		}
	}

	/**
	 * Creates the visitors computing the partition of the visited partitioning implied by a partition of
	 * another one.
	 */
	public static class ImpliedPartitionRetrieverFactory extends APartitioningVisitorFactory<Integer> {

		/** The mapping of the fields of the implying partitioning to the fields of the implied one */
		protected final TIntIntMap fieldMapping;

		/** The id of the partition of the implying partitioning */
		protected final int implyingPartitionId;

		public ImpliedPartitionRetrieverFactory(final TIntIntMap fieldMapping, final int implyingPartitionId) {
			this.fieldMapping = fieldMapping;
			this.implyingPartitionId = implyingPartitionId;
		}

		@Override
		public IPartitioningVisitor<Integer> visit(final ConstantPartitioning partitioning) {
			return new ConstantPartitioning.ConstantPartitioningImpliedPartitionRetriever(partitioning, this.fieldMapping, this.implyingPartitionId);
		}

		@Override
		public IPartitioningVisitor<Integer> visit(final SinglePartitioning partitioning) {
			return new SinglePartitioning.SinglePartitioningImpliedPartitionRetriever(partitioning, this.fieldMapping, this.implyingPartitionId);
		}

		@Override
		public IPartitioningVisitor<Integer> visit(final CartesianProductPartitioning partitioning) {
			return new CartesianProductPartitioning.CartesianProductPartitioningImpliedPartitionRetriever(partitioning, this.fieldMapping, this.implyingPartitionId);
		}

		@Override
		public IPartitioningVisitor<Integer> visit(final HierarchicalPartitioning partitioning) {
			return new SameStructureImpliedPartitionRetriever<>(partitioning, this.fieldMapping, this.implyingPartitionId);
		}

		@Override
		public IPartitioningVisitor<Integer> visit(final MultipleFieldsModuloPartitioning partitioning) {
			return new SameStructureImpliedPartitionRetriever<>(partitioning, this.fieldMapping, this.implyingPartitionId);
		}

		@Override
		public IPartitioningVisitor<Integer> visit(final AdaptivePartitioning partitioning) {
			return new AdaptivePartitioning.AdaptiveModuloPartitioningImpliedPartitionRetriever(partitioning, this.fieldMapping, this.implyingPartitionId);
		}
	}

	/**
	 * Creates the visitors listing the partitions of the visited partitioning that are reduced to a
	 * partition of another, reduced, partitioning.
	 */
	public static class OriginalPartitionRetrieverFactory extends APartitioningVisitorFactory<TIntSet> {

		/** The id of the partition of the reduced partitioning */
		protected final int reducedPartitionId;

		public OriginalPartitionRetrieverFactory(final int reducedPartitionId) {
			this.reducedPartitionId = reducedPartitionId;
		}

		@Override
		public IPartitioningVisitor<TIntSet> visit(final ConstantPartitioning partitioning) {
			return new ConstantPartitioning.ConstantPartitioningOriginalPartitionSeeker(partitioning, this.reducedPartitionId);
		}

		@Override
		public IPartitioningVisitor<TIntSet> visit(final SinglePartitioning partitioning) {
			return new SinglePartitioning.SinglePartitioningOriginalPartitionSeeker(partitioning, this.reducedPartitionId);
		}

		@Override
		public IPartitioningVisitor<TIntSet> visit(final CartesianProductPartitioning partitioning) {
			return new CartesianProductPartitioning.CartesianProductPartitioningOriginalPartitionSeeker(partitioning, this.reducedPartitionId);
		}

		@Override
		public IPartitioningVisitor<TIntSet> visit(final HierarchicalPartitioning partitioning) {
			return new CoordinatesOriginalPartitionSeeker<>(partitioning, this.reducedPartitionId);
		}

		@Override
		public IPartitioningVisitor<TIntSet> visit(final MultipleFieldsModuloPartitioning partitioning) {
			return new CoordinatesOriginalPartitionSeeker<>(partitioning, this.reducedPartitionId);
		}

		@Override
		public IPartitioningVisitor<TIntSet> visit(final AdaptivePartitioning partitioning) {
			return new AdaptivePartitioning.AdaptivePartitioningOriginalPartitionRetriever(partitioning, this.reducedPartitionId);
		}
	}

	/**
	 * Creates the visitors computing the greatest common partitioning of the visited partitioning and
	 * another one, on some target fields.
	 */
	public static class GreatestCommonPartitioningCalculatorFactory extends APartitioningVisitorFactory<IPartitioning> {

		/** The fields the common partitioning may use */
		protected final TIntSet targetFields;

		public GreatestCommonPartitioningCalculatorFactory(final int[] targetFields) {
			this.targetFields = new QIntSet(-1);
			this.targetFields.addAll(targetFields);
		}

		@Override
		public IPartitioningVisitor<IPartitioning> visit(final ConstantPartitioning partitioning) {
			return new ConstantPartitioning.GcpCalculator(partitioning, this.targetFields);
		}

		@Override
		public IPartitioningVisitor<IPartitioning> visit(final SinglePartitioning partitioning) {
			return new SinglePartitioning.GcpCalculator(partitioning, this.targetFields);
		}

		@Override
		public IPartitioningVisitor<IPartitioning> visit(final CartesianProductPartitioning partitioning) {
			return new CartesianProductPartitioning.GcpCalculator(partitioning, this.targetFields);
		}

		@Override
		public IPartitioningVisitor<IPartitioning> visit(final HierarchicalPartitioning partitioning) {
			return new HierarchicalPartitioning.GcpCalculator(partitioning, this.targetFields);
		}

		@Override
		public IPartitioningVisitor<IPartitioning> visit(final MultipleFieldsModuloPartitioning partitioning) {
			return new MultipleFieldsModuloPartitioning.GcpCalculator(partitioning, this.targetFields);
		}

		@Override
		public IPartitioningVisitor<IPartitioning> visit(final AdaptivePartitioning partitioning) {
			return new AdaptivePartitioning.GcpCalculator(partitioning, this.targetFields);
		}
	}

}
