package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

/**
 * Abstract version whose entries are stored in some other underlying data structure called <i>base</i>.
 * The <i>base</i> data structure pointer is final and cannot point to <code>null</code>.
 *
 * @param <V> The type of the version
 * @param <B> The type of the base
 * @param <T> The type of the transaction
 */
public abstract class ABasedVersion<V extends IVersion, B, T> extends AVersion {

	/** Data structure containing the underlying version entries */
	protected final B base;

	/** Constructor */
	protected ABasedVersion(final IEpoch epoch, final B base) throws NullPointerException {
		// The null check has to come after super, because the constructor call must be its first
		// statement.
		super(epoch);

		// Requirement: "base" _must_ labeled as final and cannot be null
		if (null == base) {
			throw new NullPointerException("The base cannot be null");
		}
		this.base = base;
	}

	/**
	 * Return the underlying version entries.
	 *
	 * @return Underlying version
	 */
	public B getBase() {
		return this.base;
	}

	/**
	 * These hooks do nothing by default. Subclasses may override them to react when a newer
	 * version replaces this one, or when this version becomes the oldest.
	 */
	public void markObsolete(V newVersion, T transaction) {
		// nothing to do here
	}

	public void markAsOldestVersion() {
		// nothing to do here
	}

}
