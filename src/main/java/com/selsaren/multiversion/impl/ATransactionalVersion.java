package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.squash.ITransition;
import com.selsaren.util.impl.UnsafeUtil;

/**
 * Base implementation of a transactional version.
 * <p>
 * It is based on an {@link ITransactionalBase}. When it becomes obsolete, it holds a {@link Transition} to the version
 * superseding it.
 */
public abstract class ATransactionalVersion<V extends ATransactionalVersion<V, B, T>, B extends ITransactionalBase, T extends ITransaction>
		extends ABasedVersion<V, B, T> {

	/**
	 * Represents the association between an obsolete version and the new one that supersedes it.
	 *
	 * @param <V> type of the version.
	 */
	public static class Transition<V extends IVersion> implements ITransition<V> {

		/** The version superseding the obsolete one. */
		protected final V version;

		/**
		 * Constructor.
		 *
		 * @param version version.
		 */
		public Transition(final V version) {
			// A transition always points to a non-null superseding version.
			assert version != null;
			this.version = version;
		}

		@Override
		public V getVersion() {
			return this.version;
		}
	}

	/**
	 * Reference to the next version that supersedes this one. The value is initialized only when this version becomes
	 * obsolete. This field must be set with caution in order to keep the chain of nexts consistent. The best way to set
	 * it is to call {@link #setTransition(Transition)}.
	 */
	private volatile Transition<V> transition;

	/**
	 * The offset of {@link #transition} for fast access using {@link UnsafeUtil}.
	 */
	protected static final long TRANSITION_OFFSET = UnsafeUtil.getFieldOffset(ATransactionalVersion.class, "transition");

	/**
	 * Constructor.
	 *
	 * @param epoch The epoch of the version.
	 * @param base  The base the version is based on.
	 */
	protected ATransactionalVersion(final IEpoch epoch, final B base) throws IllegalArgumentException {
		super(epoch, base);
	}

	@Override
	public void markObsolete(final V newVersion, final T transaction) {
		// Reference comparison: a version on a different base instance gets no transition.
		if (this.base != newVersion.getBase()) {
			// The new version does not share this base: no transition is set
			return;
		}
		final Transition<V> transition = createTransition(newVersion, transaction);
		setTransition(transition);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void markAsOldestVersion() {
		((ITransactionalBase) this.base).setOldestVersion(this);
	}

	/**
	 * Sets the next value.
	 *
	 * @param newObsoleteCommit new obsolete commit.
	 *
	 * @throws IllegalStateException If the field was modified concurrently.
	 */
	protected final void setTransition(final Transition<V> newObsoleteCommit) throws IllegalStateException {
		// The compare and set expects the value just read. It fails, and throws, only if another
		// thread changes the field between that read and the swap.
		if (!casTransition(this, this.transition, newObsoleteCommit)) {
			throw new IllegalStateException("The 'next' field should not be set concurrently");
		}
	}

	/**
	 * @return The transition holding the reference to next version, if any.
	 */
	protected Transition<V> getTransition() {
		return getTransition(this);
	}

	/**
	 * Retrieves the field {@link #transition} of a version.
	 *
	 * @param version   version.
	 * @param <V>       type of the version.
	 *
	 * @return The value of {@link #transition}.
	 */
	@SuppressWarnings("unchecked")
	protected static final <V extends ATransactionalVersion<V, B, T>, B extends ITransactionalBase, T extends ITransaction> Transition<V> getTransition(final ATransactionalVersion<V, B, T> version) {
		// A volatile read through the field offset, with the same visibility as reading the
		// volatile field directly.
		return (Transition<V>) UnsafeUtil.getObjectVolatile(version, TRANSITION_OFFSET);
	}

	/**
	 * Atomic compare and set method for the {@link #transition} field.
	 *
	 * @param version The version of interest.
	 * @param expValue The expected current value.
	 * @param updValue The value to set.
	 * @param <V> version type.
	 *
	 * @return {@code true} if successful, {@code false} if the current value was not the expected one.
	 */
	@SuppressWarnings("unchecked")
	protected static final <V extends ATransactionalVersion<V, B, T>, B extends ITransactionalBase, T extends ITransaction> boolean casTransition(final ATransactionalVersion<V, B, T> version, final Transition<V> expValue, final Transition<V> updValue) {
		return UnsafeUtil.compareAndSwapObject(version, TRANSITION_OFFSET, expValue, updValue);
	}

	/**
	 * When a squash occurs on this version, two things must happen:
	 * <ol>
	 * <li>the last version squashed, {@code versionBefore}, must be made obsolete by this
	 * (NB: {@code versionBefore} may be null)
	 * <li>if {@code versionBefore} is null and this version is therefore the first one of this branch, the reference
	 * to this first version must be updated in the base.
	 * </ol>
	 *
	 * @param versionBefore last version squashed, or null if none was squashed.
	 * @param transition squash transition separating {@code this} and {@code versionBefore}.
	 */
	protected void updateAfterSquash(final V versionBefore, final Transition<V> transition) {
		// With no squashed version before it, this version becomes the oldest one known to the
		// base.
		if (versionBefore != null) {
			versionBefore.setTransition(transition);
		} else {
			((ITransactionalBase)this.base).setOldestVersion(this);
		}
	}
	
	/**
	 * Creates a {@link Transition} binding this version to a new version that supersedes it
	 * @param newVersion the new version superseding this version
	 * @param transaction the transaction that has resulted in the creation of {@code newversion}
	 * @return the newly create transition object
	 */
	protected Transition<V> createTransition(V newVersion, T transaction) {
		// Subclasses may override this to keep data from the transaction in the transition.
		return new Transition<V>(newVersion);
	}

}
