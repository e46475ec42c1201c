package com.syvirel.biz.pivot.query.registration.impl;

import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract implementation of a continuous query listener aware of the registration state.
 *
 * @param <R> the result type
 * @param <U> the update type
 */
@SuppressWarnings("deprecation")
public abstract class ARegistrationAwareListener<R extends Object, U extends IContinuousQueryUpdate<R>> implements IContinuousQueryListener<R, U> {
    
	/**
	 * The registration state reference.
	 */
	protected final AtomicReference<RegistrationState> registrationState;

	/**
	 * Build a new instance.
	 * 
	 * @param registrationState an external state holder.
	 */
	protected ARegistrationAwareListener(AtomicReference<RegistrationState> registrationState) {
    	// The reference is supplied from outside and kept as is, so the registration process and
    	// the listener share one state.
    	this.registrationState = registrationState;
    }

	/**
	 * Access the registration state of the listener. It enables external systems to know if the listener is ready.
	 * 
	 * @return an atomic reference on the registration state.
	 */
	public AtomicReference<RegistrationState> getRegistrationState() {
        return registrationState;
    }
    
	@Override
	public void viewUpdated(U update) {
		// Ignored updates are either recorded for a later replay or dropped, depending on the
		// subclass and the state. onViewUpdated only receives accepted updates.
		if(shouldIgnoreEvent(update)) {
			return;
		}
		
		onViewUpdated(update);
	}

	/*
     * Don't process the even if needed. The method should check that no event indicates that a registration already happened. If not, cache the event to later resynchronize the state.
     */
	@SuppressWarnings("deprecation")
	protected boolean shouldIgnoreEvent(U update) {
		// By default an update arriving during REGISTERING switches the state to MISSED_EVENT and
		// is ignored, as are all updates once STOPPED. Nothing is recorded here.
		return RegistrationUtil.shouldIgnoreEvent(this.registrationState);
	}
	
	/**
	 * The update to process for that listener.
	 *
	 * @param update The update.
	 */
	protected abstract void onViewUpdated(U update);
	
	@Override
	public void registration(IContinuousQuery<? extends R, ? extends U> query) {
		// nothing to do
	}
	
	@Override
	public void deregistration(IContinuousQuery<? extends R, ? extends U> query) {
		// nothing to do
	}
}
