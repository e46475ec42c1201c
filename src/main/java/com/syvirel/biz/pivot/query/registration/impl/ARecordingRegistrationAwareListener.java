package com.syvirel.biz.pivot.query.registration.impl;

import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithId;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract implementation of a registration aware listener recording the updates received during initialization.
 *
 * @param <R> the result type
 * @param <U> the update type
 */
@SuppressWarnings("deprecation")
public abstract class ARecordingRegistrationAwareListener<R extends Object, U extends IContinuousQueryUpdate<R>> extends ARegistrationAwareListener<R, U> {
    
	/**
	 * Encountered initialization updates.
	 */
	protected NavigableMap<Long, U> initializationUpdates;

	/**
	 * Build a new instance.
	 * 
	 * @param registrationState an external state holder.
	 */
	protected ARecordingRegistrationAwareListener(AtomicReference<RegistrationState> registrationState) {
	    super(registrationState);
    }
	
	/*
     * Don't process the even if needed. The method should check that no event indicates that a registration already happened. If not, cache the event to later resynchronize the state.
     */
	@Override
	@SuppressWarnings("deprecation")
	protected boolean shouldIgnoreEvent(U update) {
		final AtomicReference<RegistrationState> stateRef = this.registrationState;
		
		RegistrationState state = stateRef.get();

		/* Quick check without locking... allows to spare the cost of the synchronized 
		 * we know that there is a race condition on then readiness of the listener and it might replay updates that were already received
		 * the race condition on the state variable is acceptable because REGISTRED states are always detected as it is defined as an end state */
		if(isInitializing(state)) {
			/* This code uses few synchronized blocks to guarantee that the method enabling to fast forward is able to guarantee 
			 * that all initialization updates are replayed exactly once. For that, **it must guarantee that there is no update that stays the initializationUpadtes before transiting to the REGISTERED state** */
			synchronized (stateRef) {
				// Re-read under the lock, because the state may have changed since the unlocked
				// check.
				state = stateRef.get();
				// The first update during REGISTERING moves the state to MISSED_EVENT, which tells
				// the registration that a replay is required.
				if(state == RegistrationState.REGISTERING) {
					/* if the event occurs during the registration process we have to remember of it and fast forward to it */
					stateRef.set(state = RegistrationState.MISSED_EVENT);
				}
				
				if(!isInitializing(state)) {
					// leave the synchronized block to process the update
					// the state is no longer an initializing one at this point
					// the assignment to null is delayed to the last block of the method
				} else {
					// The map is created lazily on the first recorded update. It is keyed by event
					// id, so the replay runs in event order, and an update with a duplicate event
					// id overwrites the earlier one.
					if(this.initializationUpdates == null) {
						this.initializationUpdates = new ConcurrentSkipListMap<>();
					}
					
					// Update types used with this listener must implement
					// IContinuousQueryUpdateWithId. Any other type fails here with
					// ClassCastException.
					this.initializationUpdates.put(((IContinuousQueryUpdateWithId) update).getEventId(), update);
					
					if(state.equals(RegistrationState.REPLAY)) {
						// Wakes a replay thread that is waiting in replayInitializationUpdates.
						stateRef.notifyAll();
					}
				
					// leave the method without changing the update
					return true;
				}
			}
		}
		
		if(state == RegistrationState.STOPPED
			|| state == RegistrationState.RESTART_WHILE_REPLAY) {
			
			// leave the method without changing the update as in both cases it would fail 
			// the update will fail immediately when going across the onView and transact methods of the cube layer
			return true;
		}
		
		// It should not remain any non-processed update at that point
		SortedMap<Long, U> initializationUpdates = this.initializationUpdates;
		// Recorded updates left over at this point trigger handleMissedInitializationUpdates,
		// which throws IllegalStateException by default.
		if(initializationUpdates != null) {
			if(!initializationUpdates.isEmpty()) {
				handleMissedInitializationUpdates();
			}
			
			// once all the updates are handled the container can be given back to the garbage collector
			this.initializationUpdates = null;
		}
		
		// ready to consume all non replayed updates now
		
		return false;
	}

	/**
	 * The methods called when there are updates to replay in the initializationUpdates data structure.
	 */
	@SuppressWarnings("deprecation")
	protected void handleMissedInitializationUpdates() {
		// There should never be any initialization updates
        throw new IllegalStateException("There should not be any missed initialization events");
	}
	
	/**
	 * Tells if a state is an initializing one (which include loading).
	 * @param state a state
	 * @return if the state enables loading from the pivot
	 */
	protected boolean isInitializing(RegistrationState state) {
		// RESTART_WHILE_REGISTERING is not treated as initializing, so updates arriving in that
		// state are not recorded and fall through to direct processing.
		switch (state) {
		case REGISTERING:
		case MISSED_EVENT:
		case REPLAY:
			return true;

		default:
			return false;
		}
	}
	
	/**
	 * Return true if there are updates to replay, false otherwise.
	 * The method only includes the updates received during the initialization period and do not reference the concept of child updates whose replay is needed first.
	 * 
	 * @return true if there are recorded initialization updates to replay
	 */
	protected boolean hasUpdatesToReplay() {
		// Reads the field without locking. The replay loop calls this while holding the state
		// lock.
		return this.initializationUpdates != null && !this.initializationUpdates.isEmpty();
	}
}
