package com.ixdaro.desc.build;

/**
 * Builder allowing the creation of a branches from an expression.
 *
 * @param <BuilderT> type of the builder after adding the expression
 */
public interface ICanHaveExpression<BuilderT> {

	/**
	 * @param expression Expression describing the described component
	 */
	BuilderT withExpression(String expression);
}
