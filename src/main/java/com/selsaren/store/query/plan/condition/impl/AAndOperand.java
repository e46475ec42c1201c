/*
 * Intersects two operands, each evaluated against the same parameters array. Values, dictionary
 * positions and the can-match test all come from intersecting the left result with the right one.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class AAndOperand implements IDictionaryOperand {

	protected final IOperand left;
	protected final IOperand right;

	protected AAndOperand(IOperand left, IOperand right) {
		this.left = Objects.requireNonNull(left, "No left operand");
		this.right = Objects.requireNonNull(right, "No right operand");
	}

	/**
	 * Checks left before right and stops at the first failure, so the intersection is computed
	 * only when both sides can match. For example, {a,b} and {b,c} give {b}, which is not empty,
	 * so the result is true.
	 */
	@Override
	public boolean canMatch(Object[] parameters) {
		if (!this.left.canMatch(parameters)) {
			return false;
		}
		if (!this.right.canMatch(parameters)) {
			return false;
		}
		return !getValue(parameters).isEmpty();
	}

	/**
	 * The intersection is a subset of each side, so one single-valued side is enough.
	 */
	@Override
	public boolean hasAtMostOneValue() {
		return this.left.hasAtMostOneValue() || this.right.hasAtMostOneValue();
	}

	/**
	 * @param parameters
	 * @return the positions of the values
	 */
	@Override
	public TIntSet getPositions(Object[] parameters) {
		// Both operands are cast to IDictionaryOperand here, so both must be dictionary operands.
		// Copying the left positions keeps retainAll from changing the operand's own set.
		TIntSet intersection = new TIntHashSet(((IDictionaryOperand) this.left).getPositions(parameters));
		intersection.retainAll(((IDictionaryOperand) this.right).getPositions(parameters));
		return intersection;
	}

	/**
	 * Copying the left set into a new HashSet means the intersection never alters either operand's
	 * result.
	 */
	@Override
	public Set<Object> getValue(Object[] parameters) {
		// Evaluate the left
		Set<Object> intersection = new HashSet<>(this.left.getValue(parameters));
		// Intersect with the right
		intersection.retainAll(this.right.getValue(parameters));
		return intersection;
	}
}
