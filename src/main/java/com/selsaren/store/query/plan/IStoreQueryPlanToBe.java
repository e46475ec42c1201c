package com.selsaren.store.query.plan;

import com.ixdaro.annotations.DeprecatedApi;

import java.util.Collection;

/**
 * Marked for removal and unused; steps refer to one another by integer identifier, and getBefore
 * and getAfter return those identifiers as ordering edges.
 */
@SuppressWarnings("deprecation")
@Deprecated(since = "6.0.4", forRemoval = true)
@DeprecatedApi(forRemoval = "6.1.0", rationale = "Unused interface considered as internal, deprecated as part of the datastore module cleaning")
public interface IStoreQueryPlanToBe {

	/**
	 * Make the step executed after the given one.
	 *
	 * @param before Step after which the current step must be executed.
	 * @return Steps to which this step was added to, and that are executed before this step.
	 */
	public Collection<IStoreQueryPlanToBe> insertAfter(int before);

	/**
	 * Make the current {@link IStoreQueryPlanToBe} executed before the given one.
	 *
	 * @param after Step executed after the current step.
	 * @return this for fluent API.
	 */
	public IStoreQueryPlanToBe insertBefore(int after);

	/**
	 * @return Unique identifier of the steps that need to be executed before this one.
	 */
	public int[] getBefore();

	/**
	 * @return Unique identifier of the steps that need to be executed after this one.
	 */
	public int[] getAfter();

}
