/*
 * Builds a compiled condition's instance from its children. createInstance first creates one
 * instance per child, in array order, with the same partition and parameters. It then hands that
 * array to the subclass to combine.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;

public abstract class AParentCompiledCondition implements ICompiledCondition {

	/**
	 * {@link ICompiledCondition}
	 */
	protected final ICompiledCondition[] children;

	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
		final ICompiledConditionInstance[] instanceChildren = new ICompiledConditionInstance[this.children.length];

		// Index i of the result always matches child i, so subclasses can rely on the order.
		for (int i = 0; i < instanceChildren.length; i++) {
			instanceChildren[i] = this.children[i].createInstance(partitionId, parameters);
		}

		return createThisInstance(instanceChildren);
	}

	protected abstract ICompiledConditionInstance createThisInstance(ICompiledConditionInstance[] childInstances);

	public AParentCompiledCondition(ICompiledCondition[] children) {
		this.children = children;
	}
}
