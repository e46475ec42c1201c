package com.syvirel.biz.pivot.context.subcube.visitor.impl;

import com.syvirel.biz.pivot.context.subcube.visitor.ISubCubeVisitor;

import java.util.Iterator;
import java.util.List;

/**
 * This class is used to catch optimizable expressions then delegate them to the underlying pipeline.
 * <br/>
 * {@link ISubCubeVisitor} is designed to be fed by subcube interpreters yet be able to filter out easily simplifiable expressions (ie: {@code A AND TRUE}) and avoid choking the pipeline with straightforward problems. {@link SubCubeWalker} is one of the subcube interpreter that benefits from this impl to avoid expressions full of tautologies and contradictions.
 *
 * @see ISubCubeVisitor
 * @see SubCubeWalker
 *
 * @param <T> the result of a filter visit
 *
 */
public class OptimizingSubCubeVisitor<T> implements ISubCubeVisitor<T> {

	/**
	 * The identity checks in the methods below only work if this delegate returns the same
	 * instance from every alwaysTrue() and alwaysFalse() call.
	 */
	protected final ISubCubeVisitor<T> underlying;

	/**
	 * Public constructor.
	 *
	 * @param underlying delegate
	 */
	public OptimizingSubCubeVisitor(ISubCubeVisitor<T> underlying) {
		this.underlying = underlying;
	}

	/**
	 * Encapsulates simple tautologies and contradictions.
	 *
	 * @return underlying.alwaysFalse()
	 */
	@Override
	public T alwaysFalse() {
		return underlying.alwaysFalse();
	}

	/**
	 * Encapsulates simple tautologies and contradictions.
	 *
	 * @return underlying.alwaysTrue()
	 */
	@Override
	public T alwaysTrue() {
		return underlying.alwaysTrue();
	}

	/**
	 * Delegates the equality to the underlying implementation.
	 *
	 * @return underlying.equals(mappingCoord, value)
	 */
	@Override
	public T equals(int mappingCoord, Object value) {
		return underlying.equals(mappingCoord, value);
	}

	/**
	 * Encapsulates {@code IN ()} expressions.
	 *
	 * @return underlying.in(mappingCoord, values)
	 */
	@Override
	public T in(int mappingCoord, Iterator<Object> values) {
		// An empty IN matches nothing, so it becomes false here and the delegate never receives an
		// empty iterator from this class.
		if (!values.hasNext()) {
			return underlying.alwaysFalse();
		}
		return underlying.in(mappingCoord, values);
	}

	/**
	 * Encapsulates simple tautologies and contradictions.
	 *
	 * @return underlying.and(v1, v2)
	 */
	@Override
	public T and(T v1, T v2) {
		// Uses reference equality, not equals(), so only the delegate's own constant instances are
		// simplified. TRUE is checked first, so and(TRUE, FALSE) returns FALSE through v2.
		if (v1 == alwaysTrue()) {
			return v2;
		} else if (v2 == alwaysTrue()) {
			return v1;
		} else if (v1 == alwaysFalse() || v2 == alwaysFalse()) {
			return alwaysFalse();
		} else if (v1 == v2) {
			return v1;
		} else {
			return underlying.and(v1, v2);
		}
	}

	/**
	 * Encapsulates simple tautologies and contradictions.
	 *
	 * @return underlying.and(List<T> values)
	 */
	@Override
	public T and(List<T> values) {
		// An empty conjunction has no constraint, so it is true.
		if (values.isEmpty()) {
			return alwaysTrue();
		}
		if (values.size() == 1) {
			return values.get(0);
		}
		// Exactly two operands get the pairwise simplifications above. Three or more go to the
		// delegate unsimplified.
		if (values.size() == 2) {
			return and(values.get(0), values.get(1));
		}

		return underlying.and(values);
	}

	/**
	 * Encapsulates simple tautologies and contradictions.
	 *
	 * @return underlying.or(v1, v2)
	 */
	@Override
	public T or(T v1, T v2) {
		// Mirror of and(T, T): FALSE is neutral and TRUE absorbs, still by reference equality.
		if (v1 == alwaysFalse()) {
			return v2;
		} else if (v2 == alwaysFalse()) {
			return v1;
		} else if (v1 == alwaysTrue() || v2 == alwaysTrue()) {
			return alwaysTrue();
		} else if (v1 == v2) {
			return v1;
		} else {
			return underlying.or(v1, v2);
		}
	}

	/**
	 * Encapsulates simple tautologies and contradictions.
	 *
	 * @return underlying.or(List<T> values)
	 */
	@Override
	public T or(List<T> values) {
		if (values.isEmpty()) {
			return alwaysFalse();
		}
		if (values.size() == 1) {
			return values.get(0);
		}
		// Two operands reuse the pairwise simplifications. Longer lists are passed through as they
		// are.
		if (values.size() == 2) {
			return or(values.get(0), values.get(1));
		}

		return underlying.or(values);
	}

	/**
	 * Encapsulates simple tautologies and contradictions.
	 *
	 * @return underlying.not(T v1)
	 */
	@Override
	public T not(T v1) {
		if (v1 == alwaysFalse()) {
			return alwaysTrue();
		} else if (v1 == alwaysTrue()) {
			return alwaysFalse();
		} else {
			return underlying.not(v1);
		}
	}

	/**
	 * Delegates the decision to the underlying implementation.
	 *
	 * @return underlying.shouldIgnoreAnalysisLevels()
	 */
	@Override
	public boolean shouldIgnoreAnalysisLevels() {
		return underlying.shouldIgnoreAnalysisLevels();
	}

}
