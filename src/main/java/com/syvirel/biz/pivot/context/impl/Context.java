package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMetaContextValue;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default {@link IContext}.
 * <p>
 * The shared values are seen by all threads. The user values belong to the current thread and
 * hide the shared value of the same context interface.
 */
public class Context implements IContext {

	/** Plugin type of this context. */
	public static final String PLUGIN_TYPE = "Context";

	/** The agent this context belongs to, {@code null} for a standalone context. */
	protected final WeakReference<IAgent> originatingAgentRef;

	/** The values shared by all threads, by context interface. */
	protected final Map<Class<? extends IContextValue>, IContextValue> sharedContexts = new ConcurrentHashMap<>();

	/** The user values of each thread, by context interface. */
	protected final ThreadLocal<Map<Class<? extends IContextValue>, IContextValue>> userContexts =
			ThreadLocal.withInitial(HashMap::new);

	/** Whether the context of each thread is restricted to local access. */
	protected final ThreadLocal<Boolean> restrictedToLocalAccess = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * @param originatingAgent the agent this context belongs to, {@code null} for a standalone context
	 */
	public Context(final IAgent originatingAgent) {
		this.originatingAgentRef = new WeakReference<>(originatingAgent);
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public <T extends IContextValue> void setShared(final Class<T> type, final T value) throws AgentException {
		if (value == null) {
			sharedContexts.remove(type);
		} else {
			sharedContexts.put(type, value);
		}
	}

	@Override
	public <T extends IContextValue> T getShared(final Class<T> type) {
		return type.cast(sharedContexts.get(type));
	}

	@Override
	public <T extends IContextValue> void set(final Class<? extends T> type, final T value) {
		if (value == null) {
			userContexts.get().remove(type);
		} else {
			userContexts.get().put(type, value);
		}
	}

	@Override
	public <T extends IContextValue> T get(final Class<T> type) {
		final IContextValue user = userContexts.get().get(type);
		return type.cast(user != null ? user : sharedContexts.get(type));
	}

	/**
	 * Sets all the values of a snapshot as user values of the current thread, then lets the
	 * {@link IMetaContextValue meta values} among them alter the others.
	 */
	@Override
	public void setAll(final IContextSnapshot contextSnapshot) {
		final Map<Class<? extends IContextValue>, IContextValue> user = userContexts.get();
		for (final Map.Entry<Class<? extends IContextValue>, IContextValue> e : contextSnapshot.getContextValues().entrySet()) {
			if (e.getValue() == null) {
				user.remove(e.getKey());
			} else {
				user.put(e.getKey(), e.getValue());
			}
		}
		for (final IContextValue value : contextSnapshot.getContextValues().values()) {
			if (value instanceof IMetaContextValue) {
				((IMetaContextValue) value).alter(user);
			}
		}
		if (contextSnapshot.isRestrictedToLocalAccess()) {
			restrictToLocalAccess();
		}
	}

	@Override
	public IContextSnapshot getAll() {
		final Map<Class<? extends IContextValue>, IContextValue> all = new HashMap<>(sharedContexts);
		all.putAll(userContexts.get());
		return new ContextSnapshot(all, isRestrictedToLocalAccess());
	}

	@Override
	public IContextSnapshot getAllUser() {
		return new ContextSnapshot(userContexts.get(), isRestrictedToLocalAccess());
	}

	@Override
	public void clear() {
		userContexts.remove();
		restrictedToLocalAccess.remove();
	}

	@Override
	public void restrictToLocalAccess() {
		restrictedToLocalAccess.set(Boolean.TRUE);
	}

	@Override
	public boolean isRestrictedToLocalAccess() {
		return restrictedToLocalAccess.get();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[shared=" + sharedContexts.keySet() + ", user=" + userContexts.get().keySet() + "]";
	}

}
