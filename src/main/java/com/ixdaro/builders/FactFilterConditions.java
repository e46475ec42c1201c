package com.ixdaro.builders;

import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.AndCondition;
import com.syvirel.fwk.filtering.impl.EqualCondition;
import com.syvirel.fwk.filtering.impl.GreaterCondition;
import com.syvirel.fwk.filtering.impl.GreaterEqualCondition;
import com.syvirel.fwk.filtering.impl.InCondition;
import com.syvirel.fwk.filtering.impl.LikeCondition;
import com.syvirel.fwk.filtering.impl.LowerCondition;
import com.syvirel.fwk.filtering.impl.LowerEqualCondition;
import com.syvirel.fwk.filtering.impl.NotCondition;
import com.syvirel.fwk.filtering.impl.OrCondition;
import com.syvirel.fwk.filtering.impl.SubCondition;
import com.syvirel.fwk.filtering.impl.ToStringEqualCondition;

/**
 * A few statics methods to create fact filters conditions.
 */
public class FactFilterConditions {

	/** Private constructor */
	private FactFilterConditions() {}

	/**
	 * @see AndCondition
	 * @param firstCondition The condition on the left side of the AND condition.
	 * @param conditions The conditions on the right side of the AND condition.
	 * @return The AndCondition between the left and right side conditions.
	 */
	public static ICondition and(ICondition firstCondition, ICondition ... conditions) {
		// The separate first parameter makes at least one operand mandatory at compile time.
		return new AndCondition(QfsArrays.toArray(ICondition.class, firstCondition, conditions));
	}

	/**
	 * @see OrCondition
	 * @param firstCondition The condition on the left side of the OR condition.
	 * @param conditions The conditions on the right side of the OR condition.
	 * @return The OrCondition between the left and right side conditions.
	 */
	public static ICondition or(ICondition firstCondition, ICondition ... conditions) {
		// When rewriteConditionForHierarchy sees an OR, it throws unless none of its leaves
		// touches the hierarchy fields. In that case it returns null.
		return new OrCondition(QfsArrays.toArray(ICondition.class, firstCondition, conditions));
	}

	/**
	 * @see NotCondition
	 * @param underlyingCondition The underlying condition.
	 * @return The NotCondition composing the underlying condition.
	 */
	public static ICondition not(ICondition underlyingCondition) {
		// NOT is likewise not split by the hierarchy rewrite, so it throws there unless it touches
		// no hierarchy field.
		return new NotCondition(underlyingCondition);
	}

	/**
	 * @see InCondition
	 * @param fieldExpression The field on which is applied the IN condition.
	 * @param values The values on the right side of the IN condition.
	 * @return The InCondition between the field on the left side and the values on the right side.
	 */
	public static ICondition in(String fieldExpression, Object[] values) {
		// Each leaf pairs one field expression with one comparison; the hierarchy rewrite keeps or
		// drops such leaves by the root of that expression.
		return new SubCondition(
				fieldExpression,
				new InCondition(values)
		);
	}

	/**
	 * @see InCondition
	 * @param fieldExpression The field on which is applied the IN condition.
	 * @param firstValue The first value on the right side of the IN condition.
	 * @param values The other values on the right side of the IN condition.
	 * @return The InCondition between the field on the left side and the values on the right side.
	 */
	public static ICondition in(String fieldExpression, Object firstValue, Object ... values) {
		// Two or more separate values come here; passing an Object[] directly resolves to the
		// array overload above instead.
		return in(fieldExpression, QfsArrays.toArray(Object.class, firstValue, values));
	}

	/**
	 * @see EqualCondition
	 * @param fieldExpression The field on which is applied the EQ condition.
	 * @param value The value on the right side of the EQ condition.
	 * @return The EqualCondition between the field on the left side and the value on the right side.
	 */
	public static ICondition eq(String fieldExpression, Object value) {
		return new SubCondition(
				fieldExpression,
				new EqualCondition(value)
		);
	}

	/**
	 * @see LikeCondition
	 * @param fieldExpression The field on which is applied the LIKE condition.
	 * @param value The value on the right side of the LIKE condition.
	 * @return The LikeCondition between the field on the left side and the value on the right side.
	 */
	public static ICondition like(String fieldExpression, Object value) {
		return new SubCondition(
				fieldExpression,
				new LikeCondition(value)
		);
	}

	/**
	 * @see GreaterCondition
	 * @param fieldExpression The field on which is applied the GT condition.
	 * @param value The value on the right side of the GT condition.
	 * @return The GreaterCondition between the field on the left side and the value on the right side.
	 */
	public static ICondition gt(String fieldExpression, Object value) {
		return new SubCondition(
				fieldExpression,
				new GreaterCondition(value)
		);
	}

	/**
	 * @see GreaterEqualCondition
	 * @param fieldExpression The field on which is applied the GTEQ condition.
	 * @param value The value on the right side of the GTEQ condition.
	 * @return The GreaterEqualCondition between the field on the left side and the value on the right side.
	 */
	public static ICondition gteq(String fieldExpression, Object value) {
		return new SubCondition(
				fieldExpression,
				new GreaterEqualCondition(value)
		);
	}

	/**
	 * @see LowerCondition
	 * @param fieldExpression The field on which is applied the LT condition.
	 * @param value The value on the right side of the LT condition.
	 * @return The LowerCondition between the field on the left side and the value on the right side.
	 */
	public static ICondition lt(String fieldExpression, Object value) {
		return new SubCondition(
				fieldExpression,
				new LowerCondition(value)
		);
	}

	/**
	 * @see LowerEqualCondition
	 * @param fieldExpression The field on which is applied the LTEQ condition.
	 * @param value The value on the right side of the LTEQ condition.
	 * @return The LowerEqualCondition between the field on the left side and the value on the right side.
	 */
	public static ICondition lteq(String fieldExpression, Object value) {
		return new SubCondition(
				fieldExpression,
				new LowerEqualCondition(value)
		);
	}

	/**
	 * Convenience method for avoiding casting to run condition evaluations on Long, Enum, etc. fields.
	 *
	 * @see ToStringEqualCondition
	 * @param fieldExpression The field on which is applied the EQ condition directly computed
	 *                        from the field toString method.
	 * @param toString The value on the right side of the EQ condition.
	 * @return The ToStringEqualCondition between the field on the left side and the value on the right side.
	 */
	public static ICondition strEq(String fieldExpression, String toString) {
		// For example, strEq("status", "ACTIVE") compares the field's text form rather than its
		// typed value, which suits Long or enum fields.
		return new SubCondition(
				fieldExpression,
				new ToStringEqualCondition(toString)
		);
	}

}
