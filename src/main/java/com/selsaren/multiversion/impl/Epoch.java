package com.selsaren.multiversion.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.multiversion.IEpoch;

import java.util.Objects;

/**
 * Basic implementation of an {@link IEpoch}.
 */
public class Epoch implements IEpoch {

	/** The initial epoch, on the master branch. */
	public static final IEpoch INITIAL_EPOCH = new Epoch(INITIAL_EPOCH_ID, MASTER_BRANCH_NAME, false, 0L);

	/** The epoch id. */
	protected final long id;

	/** The branch of the epoch. */
	protected final String branch;

	/** Whether the epoch is shadow. */
	protected final boolean shadow;

	/** The time of creation of the epoch, in milliseconds. */
	protected final long timestamp;

	/** The name of the epoch, set when the version is marked. */
	protected volatile String name;

	/**
	 * Constructor.
	 *
	 * @param id the epoch id
	 * @param branch the branch of the epoch
	 * @param shadow whether the epoch is shadow
	 * @param timestamp the time of creation of the epoch, in milliseconds
	 */
	public Epoch(final long id, final String branch, final boolean shadow, final long timestamp) {
		this.id = id;
		this.branch = Objects.requireNonNull(branch, "The branch of an epoch cannot be null.");
		this.shadow = shadow;
		this.timestamp = timestamp;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public String getBranch() {
		return this.branch;
	}

	@Override
	public boolean isShadow() {
		return this.shadow;
	}

	@Override
	public int compareTo(final IEpoch other) {
		return Long.compare(this.id, other.getId());
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IEpoch)) {
			return false;
		}
		final IEpoch other = (IEpoch) obj;
		return this.id == other.getId() && this.shadow == other.isShadow() && this.branch.equals(other.getBranch());
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.id) * 31 + this.branch.hashCode();
	}

	@Override
	public IEpoch clone() {
		try {
			return (IEpoch) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return toHumanString();
	}

}
