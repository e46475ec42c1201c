package com.syvirel.biz.pivot.query.registration.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract implementation of a registration aware listener able to fast forward to an already known state.
 * The implementing class is meant to remember the starting point used by the Registration mechanism to successfully fast forward to a known state.
 * 
 *
 * @param <R> the result type
 * @param <U> the update type
 */
public abstract class AFastForwardingRegistrationAwareListener<R, U extends IVersionedContinuousQueryUpdate<R>> extends ARecordingRegistrationAwareListener<R, U> {
    
	/**
	 * The maximum duration the replay thread will wait for an eventual update to be received whereas none is queued.
	 */
	protected static final long UPDATE_WAIT_TIMEOUT = 100;

	/**
	 * Build a new instance.
	 * 
	 * @param registrationState an external state holder.
	 */
	protected AFastForwardingRegistrationAwareListener(AtomicReference<RegistrationState> registrationState) {
	    super(registrationState);
    }
    
    /**
     * Replays a list of updates arrived as initialization ones.
     * These updates are replayed only when their epochId is greater than the given startEpoch.
     * 
     * Note, this method is left public as it might have to be called at other moment than when a Registration is done via {@link RegistrationUtil#register(com.syvirel.biz.pivot.IMultiVersionActivePivot, com.syvirel.biz.pivot.query.registration.IRegistration, int, int)}.
     * 
     * @param startEpoch The epochId to start replay updates from.
     */
    public void replayInitializationUpdates(long startEpoch) {
    	// stateRef is both the state holder and the monitor shared with shouldIgnoreEvent, so
    	// recording an update and ending the replay cannot interleave.
    	final AtomicReference<RegistrationState> stateRef = this.registrationState;
    	
    	synchronized (stateRef) {
    		final RegistrationState state = stateRef.get();
			// Returns without replaying unless the state is REGISTERING, MISSED_EVENT or REPLAY.
			if(!isInitializing(state)) {
				return;
			}
			
			// Once REPLAY is set under the lock, shouldIgnoreEvent keeps recording new updates and
			// notifies this thread instead of delivering them directly.
			stateRef.set(RegistrationState.REPLAY);
		}
    	
    	while(true) {
        	
        	if(this.initializationUpdates != null) {
        		// replay the available updates
        		Map.Entry<Long, U> updateEntry;
        		// pollFirstEntry removes entries in ascending event id order. The loop stops as
        		// soon as the state leaves REPLAY, for example on a restart, leaving any remaining
        		// entries in the map.
        		while(stateRef.get() == RegistrationState.REPLAY && (updateEntry = this.initializationUpdates.pollFirstEntry()) != null) {
        			final U update = updateEntry.getValue();
        			// Updates at or below startEpoch are already part of the fast-forwarded state.
        			// With startEpoch 10, epoch 10 is discarded and epoch 11 is replayed.
        			if(update.getVersion().getEpochId() > startEpoch) {
        				beforeUpdateReplay(updateEntry.getKey(), update);
            			
            			onViewUpdated(update);
        			} else {
        				// if this update's epoch id is not greater than the target one it is discarded
            			onDiscardedUpdate(updateEntry.getKey(), update);
        			}
        		}
        	}
        	
        	// we must be synchronized here as we are about to leave and must ensure that we 
        	// make no concurrent modification or change leading us to miss an update
    		synchronized (stateRef) {
    			final RegistrationState state = stateRef.get();
    			
    			if(state == RegistrationState.REPLAY) {
    				
    				// The empty check and the switch to REGISTERED happen under the same lock used
    				// for recording, so no update can be added between the check and the switch
    				// and then be lost.
    				if(!hasUpdatesToReplay()) {
    	                if (this.hasChildUpdatesToReplay()) {
    	                    try {
                                // Waits at most UPDATE_WAIT_TIMEOUT ms, or until a newly recorded
                                // update calls notifyAll, then checks again.
                                stateRef.wait(UPDATE_WAIT_TIMEOUT);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag before rethrowing, so callers can
                                // still see the interruption.
                                Thread.currentThread().interrupt();
                                throw new IxdaRoRuntimeException(e);
                            }
    	                    continue;
                        }
    	                stateRef.set(RegistrationState.REGISTERED);
    	                
                		// and lastly allow the garbagge collector to reclaim the memory of the updates container
        				this.initializationUpdates = null;

    					return;
    				}
    				
    				// Updates arrived during the replay, so loop back and drain them.
    				continue; // continue to replay updates
    			}
    			
    			// otherwise we may very well be on a new registration process
    			return;
    		}
    	}
    }

    /**
     * True if there remains updates to replay, false otherwise. 
     * This method is used to determine if initialization updates are ready to be replayed. Sometimes, the update to be replayed may depend on others (e.g. update pushed on a dependency view update arrive after its computation). Those dependent updates require other updates to be replayed beforehand.
     * The implementation of this method should account for these dependencies by returning true if there remain updates that should be replayed beforehand.
     *  
     * @return True if there remains updates to be replayed (whereas other updates depending on them can), false otherwise
     */
    public boolean hasChildUpdatesToReplay() {
        // By default updates do not depend on each other, so the replay ends as soon as the
        // recorded map is empty.
        return false;
    }

	/**
	 * Callback invoked each time an update of a pending used structure is discarded, mainly in a context to fast forward to an already known state.
	 * 
	 * @param eventId the eventId of the discarded update.
	 * @param update the update to be discarded.
	 */
    public abstract void onDiscardedUpdate(long eventId, U update);

    /**
     * Default callback invoked before each update replay.
     * 
     * @param eventId the eventId of the update.
     * @param update the update that will next be replayed.
     */
    public abstract void beforeUpdateReplay(long eventId, U update);
}
