package com.ixdaro.builders.dimensions;

import com.ixdaro.desc.build.dimensions.IBuildablePropertyInfoBuilder;
import com.syvirel.fwk.IPropertyInfo;
import com.syvirel.fwk.impl.PropertyInfo;

import java.util.function.Function;

/**
 * Implementation of the interfaces of {@link IBuildablePropertyInfoBuilder} whose results
 * are gathered by a given {@link Function}. The function can be used to alternatively
 * ignore the results, to store them somewhere, or to pass them to some further treatment
 * (adding them to some parent builder, for instance).
 *
 */
public class ResultConsumerPropertyInfoBuilder<ParentT>
		implements
			IBuildablePropertyInfoBuilder.IPropertyInfoBuilder<ParentT>,
			IBuildablePropertyInfoBuilder.INamedPropertyInfoBuilder<ParentT>,
			IBuildablePropertyInfoBuilder.IHasExpressionPropertyInfoBuilder<ParentT>,
			IBuildablePropertyInfoBuilder<ParentT> {

	/** The consumer of the produced {@link IPropertyInfo} */
	protected final Function<IPropertyInfo, ParentT> resultConsumer;
	/** The held name of the produced {@link IPropertyInfo} in construction */
	protected final String name;
	/** The held expression of the produced {@link IPropertyInfo} in construction */
	protected final String expression;
	/** The held plugin key of the produced {@link IPropertyInfo} in construction */
	protected final String pluginKey;

	/**
	 * Constructor.
	 *
	 * @param resultConsumer the consumer of the produced property info
	 */
	public ResultConsumerPropertyInfoBuilder(Function<IPropertyInfo, ParentT> resultConsumer) {
		// Name, expression and plugin key all start as null and stay null unless a step sets them.
		this(resultConsumer, null, null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param resultConsumer the consumer of the produced property info
	 * @param name the name of the property info
	 * @param expression the expression of the property info
	 * @param pluginKey the plugin key of the property info
	 */
	public ResultConsumerPropertyInfoBuilder(
			Function<IPropertyInfo, ParentT> resultConsumer,
			String name,
			String expression,
			String pluginKey) {
		this.resultConsumer = resultConsumer;
		this.name = name;
		this.expression = expression;
		this.pluginKey = pluginKey;
	}

	@Override
	public ParentT end() {
		// Each call builds a fresh PropertyInfo and passes it to the consumer. Calling end() twice
		// therefore delivers two separate results.
		return resultConsumer.apply(new PropertyInfo(name, expression, pluginKey));
	}

	@Override
	public IBuildablePropertyInfoBuilder.INamedPropertyInfoBuilder<ParentT> withName(String name) {
		// Every step returns a new builder and leaves this one unchanged, so a partly built
		// instance can be reused as a branching point.
		return new ResultConsumerPropertyInfoBuilder<>(resultConsumer, name, this.expression, pluginKey);
	}

	@Override
	public ResultConsumerPropertyInfoBuilder<ParentT> withExpression(String expression) {
		return new ResultConsumerPropertyInfoBuilder<>(resultConsumer, this.name, expression, pluginKey);
	}

	@Override
	public ParentT withPluginKey(String pluginKey) {
		// Setting the plugin key is the final step. It builds the property info immediately and
		// returns whatever the consumer returns, usually the parent builder.
		return new ResultConsumerPropertyInfoBuilder<>(resultConsumer, this.name, this.expression, pluginKey).end();
	}

	@Override
	public IBuildablePropertyInfoBuilder.IHasExpressionPropertyInfoBuilder<ParentT> withNameAsExpression() {
		// The name-as-expression choice is represented by a null expression, which also discards
		// any expression set earlier.
		return withExpression(null);
	}

}
