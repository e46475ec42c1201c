package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.plan.ITreeStoreNode;

/**
 * A node of a query store tree, identified by an id unique in its tree. The root has the id 0.
 */
public class TreeStoreNode implements ITreeStoreNode {

	/** The id of the node in its tree */
	protected final int id;

	/**
	 * Constructor.
	 *
	 * @param id the id of the node in its tree
	 */
	public TreeStoreNode(final int id) {
		this.id = id;
	}

	@Override
	public int id() {
		return this.id;
	}

	@Override
	public int hashCode() {
		return this.id;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return this.id == ((TreeStoreNode) obj).id;
	}

	@Override
	public String toString() {
		return "Node" + this.id;
	}

}
