package com.syvirel.biz.pivot.context;

/**
 * Context value holding the branch a query is run on.
 *
 */
public interface IBranch extends ITransientContextValue {

	/**
	 * Unique name of the branch.
	 * @return the name
	 */
	String getName();

	/**
	 * Convenience method.
	 * @param context the context from which to extract the {@link IBranch}
	 * @return the branch or <code>null</code>
	 */
	public static IBranch getFromContext(IContext context) {
		return context.get(IBranch.class);
	}

	/**
	 * Convenience method.
	 * @param context the context from which to extract the {@link IBranch}
	 * @return the branch or <code>null</code>
	 */
	public static IBranch getFromContext(IContextSnapshot context) {
		return context.get(IBranch.class);
	}

	/**
	 * Convenience method to update the branch value of a context. Consider using {@link IContext#apply(IContextSnapshot)} to override properties in a more flexible way.
	 * @param context the context to update
	 * @param branch the new {@link IBranch} to use
	 */
	public static void setInContext(IContext context, IBranch branch) {
		context.set(IBranch.class, branch);
	}
}
