package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IStreamListener;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;

/**
 * 
 * {@link ITransactionListener} stream, sending the {@link IActivePivotTransactionInfo#getEpoch() epoch id} of
 * committed transactions as value to handlers.
 */
public class TransactionStream extends AStream<IActivePivotTransactionInfo>
		implements ITransactionListener<IActivePivotTransactionInfo> {
	
	/** Plugin type for the transaction stream. */
	public static final String PLUGIN_TYPE = "TRANSACTION";
	
	/** 
	 * A reference to the associated engine, registered as listener in place of the multi-listener.
	 * <code>null</code> if the engine is not an {@link AAggregatesContinuousQueryEngine}.
	 */
	protected final AAggregatesContinuousQueryEngine engine;
	
	/**
	 * Listener provided by the engine.
	 * May be <code>null</code>, e.g., if the engine is not an {@link AAggregatesContinuousQueryEngine}.
	 */
	protected IStreamListener multiListener;

	/**
	 * The engine and its multi-listener are kept only when the engine is an
	 * AAggregatesContinuousQueryEngine. Otherwise both stay null and listener changes simply go to
	 * the parent stream.
	 */
	public TransactionStream(IAggregatesContinuousQueryEngine engine, IMultiVersionActivePivot pivot) {
		super(pivot);
		if(engine instanceof AAggregatesContinuousQueryEngine) {
			this.engine = ((AAggregatesContinuousQueryEngine)engine);
			this.multiListener = this.engine.getMultiListener();
		} else {
			this.engine = null;
			this.multiListener = null;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void enable() {
		// Membership in the pivot's listeners is the enabled state, and getIsEnabled reads it
		// back, so no separate flag exists.
		pivot.getListeners().add(this);
	}
	
	/** {@inheritDoc} */
	@Override
	public void disable() {
		pivot.getListeners().remove(this);
	}

	/** {@inheritDoc} */
	@Override public String getType() { return PLUGIN_TYPE; }
	
	/** {@inheritDoc} */
	@Override
	public boolean getIsEnabled() {
		return pivot.getListeners().contains(this);
	}

	/** {@inheritDoc} */
	@Override
	public Class<IActivePivotTransactionInfo> getEventType() {
		return IActivePivotTransactionInfo.class;
	}

	/**
	 * {@inheritDoc}
	 * Broadcasts the transaction epoch to the attached handlers.
	 */
	@Override
	public void transactionCommitted(String transactionManagerId, long transactionId, IActivePivotTransactionInfo transactionInfo) {
		// Handlers receive the transaction info as the event and its epoch as the value.
		sendEvent(transactionInfo, transactionInfo.getEpoch());
	}
	
	/** {@inheritDoc} */
	@Override public void transactionRolledBack(String transactionManagerId, long transactionId) {}
	/** {@inheritDoc} */
	@Override public void transactionStarted(String transactionManagerId, long transactionId) {}
	
	/** {@inheritDoc} */
	@Override
	public void addListener(IStreamListener l) {
		// The multi-listener is registered only through ensureMultiListener and
		// removeMultiListener. With no engine, the multi-listener is null, so adding null also
		// throws here.
		if(l == multiListener)
			throw new IllegalStateException();
		// The engine itself replaces the multi-listener.
		if(l == engine && null != multiListener) {
			// The multi-listener is removed and the engine added under the same lock, so the two
			// are never registered together.
			synchronized (listeners) {
				removeMultiListener();
				super.addListener(this.engine);
			}
		}
		else {
			super.addListener(l);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void removeListener(IStreamListener l) {
		if (l == multiListener) {
			throw new IllegalStateException();
		}
		// When the engine is removed, the multi-listener is registered again if the engine still needs transaction events.
		if(l == engine && null != multiListener) {
			// Subscriptions are held read-locked so that needListenerForTransaction stays valid
			// while the listeners are swapped.
			this.engine.acquireReadLockSubscriptions();
			try {
				synchronized (this.listeners) {
					// The multi-listener is added before the engine is removed, so while
					// transaction events are needed, one of the two is always registered.
					if(this.engine.needListenerForTransaction()) {
						super.addListener(this.multiListener);
					}
					if(listeners.contains(this.engine)) {
						super.removeListener(this.engine);
					}
				}
			} finally {
				this.engine.releaseReadLockSubscriptions();
			}
		}
		else {
			super.removeListener(l);
		}
	}
	
	/** Ensures the multi-listener is registered, unless the engine itself is registered. */
	public void ensureMultiListener() {
		synchronized (this.listeners) {
			// At most one of the engine and the multi-listener is ever registered, and a second
			// call adds nothing.
			if(!this.listeners.contains(this.engine) && !this.listeners.contains(this.multiListener)) {
				super.addListener(this.multiListener);
			}
		}
	}
	/**
	 * Removes the multi-listener from the transaction stream if it is registered.
	 */
	public void removeMultiListener() {
		synchronized (this.listeners) {
			if(this.listeners.contains(this.multiListener)) {
				super.removeListener(this.multiListener);
			}
		}
	}
}
