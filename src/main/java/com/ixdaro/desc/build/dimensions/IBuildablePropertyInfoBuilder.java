package com.ixdaro.desc.build.dimensions;

/**
 * This is the last step of a member property chain. end() hands back the builder that started the
 * property.
 */
public interface IBuildablePropertyInfoBuilder<ParentBuilderT> {

	/** Ends building the property info. */
	ParentBuilderT end();

	/**
	 * This is the entry of the property chain. A name must be given before any expression can be
	 * set.
	 */
	interface IPropertyInfoBuilder<ParentBuilderT> {
		INamedPropertyInfoBuilder<ParentBuilderT> withName(String propertyName);

		/**
		 * Specifies both the name and the expression of the property with the given value.
		 *
		 * <p>It is equivalent to:
		 *
		 * <pre>
		 *     withName(propertyName)
		 *     .withNameAsExpression();
		 * </pre>
		 *
		 * @param propertyValue both property name and expression
		 */
		default IHasExpressionPropertyInfoBuilder<ParentBuilderT> withNameAndExpression(String propertyValue) {
			// The name and the expression end up equal. For example, "price" gives name "price"
			// and expression "price".
			return withName(propertyValue)
					.withNameAsExpression();
		}
	}

	interface INamedPropertyInfoBuilder<ParentBuilderT> {
		/**
		 * Sets the expression of the property as the name.
		 *
		 * <p>This is often the case when the name and the expression are the same.
		 *
		 * @return this builder
		 */
		IHasExpressionPropertyInfoBuilder<ParentBuilderT> withNameAsExpression();

		/**
		 * Sets the expression of the property (may differ from the name).
		 */
		IHasExpressionPropertyInfoBuilder<ParentBuilderT> withExpression(String expression);
	}

	/**
	 * Once an expression is set, the chain stops either with end() or with withPluginKey. Both
	 * return the parent builder.
	 */
	interface IHasExpressionPropertyInfoBuilder<ParentBuilderT>
			extends IBuildablePropertyInfoBuilder<ParentBuilderT> {
		/**
		 * Sets the plugin key of the property to the given value.
		 *
		 * @param pluginKey the plugin key of the property
		 */
		ParentBuilderT withPluginKey(String pluginKey);
	}
}
