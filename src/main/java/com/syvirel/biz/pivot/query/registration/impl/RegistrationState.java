package com.syvirel.biz.pivot.query.registration.impl;

/**
 * State of the registration sequence. The state must be visible by all threads, it is thus stored in an atomic reference.
 * 
 *
 */
public enum RegistrationState {
    
	/**
	 * The registration is ongoing but there is nothing to be replayed so far. this is the case either because nothing arrived as the registration started or because all recorded updates were replayed.
	 */
	REGISTERING,
	/**
	 * The registration has been successfully run.
	 */
	REGISTERED,
	/**
     * The process has stopped. There were too many attempts and it finally failed to register, we have to stop recording missed events otherwise we will leak.
     */
    STOPPED,
	/**
	 * A first update arrived during the registration sequence. Replay at least has to occur.
	 */
	MISSED_EVENT,
	/**
	 * The recorded updates are being replayed.
	 * At least one fast forward by replaying missed events (if any) will be done before its state changes to {@link #REGISTERED}
	 */
	REPLAY,
	/**
	 * A restart happened while the recorded updates were being replayed.
	 */
	RESTART_WHILE_REPLAY,
	/**
	 * A restart happened while the registration was ongoing.
	 */
	RESTART_WHILE_REGISTERING;
	
}
