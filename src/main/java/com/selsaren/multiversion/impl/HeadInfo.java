package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersion;

/**
 * Immutable implementation of {@link IHeadInfo}.
 *
 * @param <V> the type of the version
 */
public class HeadInfo<V extends IVersion> implements IHeadInfo<V> {

	/** The head version. */
	protected final V version;

	/** The parent branch of the branch of the version. */
	protected final String parentBranch;

	/**
	 * Constructor.
	 *
	 * @param version the head version
	 * @param parentBranch the parent branch of the branch of the version, or {@code null}
	 */
	public HeadInfo(final V version, final String parentBranch) {
		this.version = version;
		this.parentBranch = parentBranch;
	}

	@Override
	public V getVersion() {
		return this.version;
	}

	@Override
	public String getParentBranch() {
		return this.parentBranch;
	}

	@Override
	public String toString() {
		return "HeadInfo[" + this.version + ", parent=" + this.parentBranch + "]";
	}

}
