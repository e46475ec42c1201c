package com.syvirel.biz.pivot.context.subcube.visitor.impl;

import com.syvirel.biz.pivot.context.subcube.visitor.IFilterVisitor;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.AndCondition;
import com.syvirel.fwk.filtering.impl.EqualCondition;
import com.syvirel.fwk.filtering.impl.FalseCondition;
import com.syvirel.fwk.filtering.impl.InCondition;
import com.syvirel.fwk.filtering.impl.NotCondition;
import com.syvirel.fwk.filtering.impl.OrCondition;
import com.syvirel.fwk.filtering.impl.TrueCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Compiles the result of a walk through a subcube into {@link ICondition conditions}.
 * <br/>
 * Analysis levels are kept or ignored depending on {@link #shouldIgnoreAnalysisLevels()}.
 *
 * @see IFilterVisitor
 */
public class ToPivotConditionFilterCompiler implements IFilterVisitor<ICondition> {

	/** Shared compiler that keeps analysis levels. */
	public static final ToPivotConditionFilterCompiler WITH_ANALYSIS_LEVEL = new ToPivotConditionFilterCompiler(false);

	/** Shared compiler that ignores analysis levels. */
	public static final ToPivotConditionFilterCompiler WITHOUT_ANALYSIS_LEVEL = new ToPivotConditionFilterCompiler(true);

	/** Whether analysis levels are ignored */
	protected final boolean shouldIgnoreAnalysisLevels;

	/**
	 * Public constructor. It builds instances of {@link ToPivotConditionFilterCompiler} that may escape the resulting filter from analysis levels.
	 *
	 * @param shouldIgnoreAnalysisLevels whether analysis levels are ignored
	 */
	public ToPivotConditionFilterCompiler(boolean shouldIgnoreAnalysisLevels) {
		this.shouldIgnoreAnalysisLevels = shouldIgnoreAnalysisLevels;
	}

	/** @return the field's value */
	@Override
	public boolean shouldIgnoreAnalysisLevels() {
		return this.shouldIgnoreAnalysisLevels;
	}

	/** @return {@link FalseCondition#FALSE} */
	@Override
	public ICondition alwaysFalse() {
		// A shared constant, so the reference checks in OptimizingSubCubeVisitor and SubCubeWalker
		// recognise it.
		return FalseCondition.FALSE;
	}

	/** @return {@link TrueCondition#TRUE} */
	@Override
	public ICondition alwaysTrue() {
		// A shared constant, for the same reference checks as alwaysFalse().
		return TrueCondition.TRUE;
	}
 
	/**
	 * Translates an equality into a condition.
	 *
	 * @param value the discriminator searched in the given mapping coordinate
	 *
	 * @param mappingCoord the mapping coordinate allows to isolate a level or hierarchy
	 *
	 * @return {@link #alwaysTrue()} when {@code value == null}.
	 * <br/>
	 * Or a {@link EqualCondition}.
	 */
	@Override
	public ICondition equals(int mappingCoord, Object value) {
		// A null discriminator places no restriction.
		if (value == null) {
			return alwaysTrue();
		}
		return new EqualCondition(value);
	}


	/**
	 * Translates an {@link IFilterVisitor#in(int, Iterator) in operator} into conditions.
	 * <br/>
	 * Easy 0 or 1 element edge cases, otherwise we have a fully inclusive {@link InCondition}
	 *
	 * @param mappingCoord the mapping coordinate of the hierarchy and level, passed on to {@link #equals(int, Object) equals}
	 * @param valuesIt the iterator to pull from
	 *
	 * @return {@link #alwaysTrue()} if the argument is empty or contains {@code null}. {@link EqualCondition} if the argument
	 * contains a single value or {@link InCondition} otherwise.
	 *
	 */
	@Override
	public ICondition in(int mappingCoord, Iterator<Object> valuesIt) {
		// Reads the whole iterator unless a null appears, in which case the remaining values are
		// left unread.
		List<Object> values = new ArrayList<>();
		
		while (valuesIt.hasNext()) {
			Object next = valuesIt.next();
			if (next != null) {
				values.add(next);
			} else {
				// Null can't be reasonnably specified into an IN operator :
				return alwaysTrue();
			}
		}

		// Reached with an empty list only when called directly, since the optimizing wrapper turns
		// an empty IN into FALSE first.
		if(values.isEmpty()) {
			return alwaysTrue();
		} else if(values.size() == 1) {
			// A single value becomes an equality rather than a one-element IN.
			return equals(mappingCoord, values.get(0));
		} else {
			return new InCondition(values);
		}

	}
	
	/** @return An {@link AndCondition} with the given values as operands */
	@Override
	public ICondition and(ICondition v1, ICondition v2) {
		// No simplification is done here. The optimizing wrapper handles TRUE, FALSE and identical
		// operands.
		return new AndCondition(Arrays.asList(v1, v2));
	}

	/** @return An {@link AndCondition} with the given values as operands (Acknowledges about an existing {@link FalseCondition}) */
	@Override
	public ICondition and(List<ICondition> values) {
		// Any FALSE operand makes the conjunction FALSE. Other constants are kept as operands.
		if(values.contains(alwaysFalse())) {
			return alwaysFalse();
		}
		return new AndCondition(values);
	}
	
	/** @return An {@link OrCondition} with the given values as operands */
	@Override
	public ICondition or(ICondition v1, ICondition v2) {
		return new OrCondition(Arrays.asList(v1, v2));
	}

	/** @return An {@link OrCondition} with the given values as operands */
	@Override
	public ICondition or(List<ICondition> values) {
		return new OrCondition(values);
	}
	
	/** @return A {@link NotCondition} with the given value as operand */
	@Override
	public ICondition not(ICondition v1) {
		return new NotCondition(v1);
	}
}
