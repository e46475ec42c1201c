/*
 * Immutable record of a transaction's branch and shadow flag, stamped with the wall-clock time at
 * construction and read back through the ITransactionInformation getters.
 */
package com.ixdaro.database.commons.internal.transaction;

import com.ixdaro.database.internal.schema.ITransactionInformation;

public class TransactionInformation implements ITransactionInformation {

	/** Branch in which the update happened */
	protected final String branch;

	/** Whether the update is shadowed or not */
	protected final boolean shadow;

	/** Time in milliseconds of the epoch creation */
	protected final long creationTime;

	public TransactionInformation(final String branch, final boolean shadow) {
		this.branch = branch;
		this.shadow = shadow;
		// The creation time is taken from System.currentTimeMillis when the object is built; the
		// caller does not pass it in.
		this.creationTime = System.currentTimeMillis();
	}

	@Override
	public long getId() {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public long getCreationTime() {
		return this.creationTime;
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
	public String toString() {
		return "DatastoreTransactionInformation{" +
				"branch='" + this.branch + '\'' +
				", shadow=" + this.shadow +
				", creationTime=" + this.creationTime +
				'}';
	}

	/**
	 * Equality uses only the class, the branch and the shadow flag, and ignores creationTime, so
	 * two instances for the same branch made at different times are equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final TransactionInformation that = (TransactionInformation) o;
		if (this.shadow != that.shadow) return false;
		return this.branch.equals(that.branch);
	}

	@Override
	public int hashCode() {
		// The hash is built from the same two fields as equals, so equal objects share a hash.
		int result = this.branch.hashCode();
		result = 31 * result + (this.shadow ? 1 : 0);
		return result;
	}
}
