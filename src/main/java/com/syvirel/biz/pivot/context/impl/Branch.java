package com.syvirel.biz.pivot.context.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextValue;
import java.util.Objects;

/**
 * Default {@link IBranch}: the name of the branch a query reads.
 */
public class Branch extends AContextValue implements IBranch {

	private static final long serialVersionUID = 1L;

	/** The branch name. */
	protected final String name;

	/**
	 * @param name the branch name
	 */
	public Branch(String name) {
		this.name = Objects.requireNonNull(name, "A branch needs a name");
	}

	/**
	 * @return the master branch
	 */
	public static IBranch masterBranch() {
		return new Branch(IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IBranch.class;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Branch && name.equals(((Branch) obj).name);
	}

	@Override
	public String toString() {
		return "Branch [name=" + name + "]";
	}

}
