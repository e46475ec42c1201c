package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable {@link IContextSnapshot}: the context values by context interface, and whether the
 * context was restricted to local access.
 */
public class ContextSnapshot implements IContextSnapshot {

	private static final long serialVersionUID = 1L;

	/** The context values, by context interface. */
	protected final Map<Class<? extends IContextValue>, IContextValue> values;

	/** Whether the context is restricted to local access. */
	protected final boolean restrictedToLocalAccess;

	/**
	 * Creates an empty snapshot.
	 */
	public ContextSnapshot() {
		this(Collections.emptyMap(), false);
	}

	/**
	 * Creates a snapshot of context values, each under its context interface.
	 *
	 * @param values the context values
	 */
	public ContextSnapshot(final Collection<? extends IContextValue> values) {
		this(ContextUtils.toMap(values), false);
	}

	/**
	 * Creates a snapshot not restricted to local access.
	 *
	 * @param values the context values by context interface
	 */
	public ContextSnapshot(final Map<Class<? extends IContextValue>, IContextValue> values) {
		this(values, false);
	}

	/**
	 * @param values the context values by context interface
	 * @param restrictedToLocalAccess whether the context is restricted to local access
	 */
	public ContextSnapshot(
			final Map<Class<? extends IContextValue>, IContextValue> values,
			final boolean restrictedToLocalAccess) {
		this.values = Collections.unmodifiableMap(new HashMap<>(values));
		this.restrictedToLocalAccess = restrictedToLocalAccess;
	}

	@Override
	public Map<Class<? extends IContextValue>, IContextValue> getContextValues() {
		return values;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends IContextValue> T get(final Class<T> key) {
		return (T) values.get(key);
	}

	@Override
	public boolean isRestrictedToLocalAccess() {
		return restrictedToLocalAccess;
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	/**
	 * Intersects two snapshots: a value found in both is the intersection of both values when they
	 * are intersectable, else the value of this snapshot. The result is restricted to local access
	 * when either snapshot is.
	 */
	@Override
	public IContextSnapshot intersect(final IContextSnapshot rhs) {
		if (rhs == null) {
			return this;
		}
		return new ContextSnapshot(
				ContextUtils.mergeIntersectable(values, rhs.getContextValues()),
				restrictedToLocalAccess || rhs.isRestrictedToLocalAccess());
	}

	@Override
	public IContextSnapshot clone() {
		return new ContextSnapshot(values, restrictedToLocalAccess);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ContextSnapshot)) {
			return false;
		}
		final ContextSnapshot other = (ContextSnapshot) obj;
		return restrictedToLocalAccess == other.restrictedToLocalAccess && values.equals(other.values);
	}

	@Override
	public int hashCode() {
		return 31 * values.hashCode() + (restrictedToLocalAccess ? 1 : 0);
	}

	@Override
	public String toString() {
		return "ContextSnapshot" + values.values() + (restrictedToLocalAccess ? " (local access only)" : "");
	}

}
