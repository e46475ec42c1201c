package com.selsaren.store.query.impl;

import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.plan.ICompiledQueryPlan;
import com.selsaren.store.query.plan.ITreeStoreNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Basic {@link ICompiledQueryPlan}: a list of compiled operations.
 */
public class CompiledQueryPlan implements ICompiledQueryPlan {

	/** The node of the base store of the query */
	protected final ITreeStoreNode root;

	/** The compiled operations, in the order they run */
	protected final List<ICompiledOperation> operations = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param root the node of the base store of the query
	 */
	public CompiledQueryPlan(final ITreeStoreNode root) {
		this.root = root;
	}

	/**
	 * Adds an operation at the end of the plan.
	 *
	 * @param operation the compiled operation
	 */
	public void add(final ICompiledOperation operation) {
		this.operations.add(operation);
	}

	@Override
	public ITreeStoreNode getRootNode() {
		return this.root;
	}

	@Override
	public Iterator<ICompiledOperation> iterator() {
		return this.operations.iterator();
	}

	@Override
	public String toString() {
		return "CompiledQueryPlan " + this.operations;
	}

}
