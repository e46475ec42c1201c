package com.syvirel.biz.pivot.query.registration.impl;

import com.ixdaro.fwk.IxdaRoException;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.pool.impl.QfsThreadPool;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableRecursiveAction;
import com.syvirel.biz.pivot.query.registration.IRegistration;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Registers the given consumers into a given Multi-version ActivePivot.
 * 
 *
 */
public class RegistrationUtil {

	/**
	 * RETRY is only returned when a later retry is planned and onStop agreed to it.
	 */
	public enum RegistrationResult {
		SUCCESS,
		FAIL,
		RETRY;
	}
	
	/**
	 * Registers the given consumers into a given Multi-version ActivePivot.
	 * 
	 * @param mvPivot The given multi-versioned ActivePivot reference
	 * @param registration The steps to register
	 * @param nbSyncAttempts The number of synchronous attempts to register with the Multi-versioned ActivePivot
	 * @param nbAsyncAttempts The number of asynchronous attempts, queued into the commonPool, to register with the Multi-versioned ActivePivot
	 * @return whether the Registration succeeded or not
	 * @throws IxdaRoException thrown exceptionally by the registration (and the consumer internals) 
	 */
	public static boolean register(IMultiVersionActivePivot mvPivot, IRegistration registration, int nbSyncAttempts, int nbAsyncAttempts) throws IxdaRoException {
		assert (nbSyncAttempts + nbAsyncAttempts > 0 || nbSyncAttempts < 0 || nbAsyncAttempts < 0); // a 0 attempt is not allowed
		
		// The async flag becomes willRetry, which tells the synchronous run, and onStop, that
		// another round will follow.
		final RegistrationTask task = new RegistrationTask(registration, mvPivot, nbSyncAttempts, nbAsyncAttempts != 0);
		
		// Synchronous attempts run first, on the calling thread. A negative count means unlimited
		// attempts.
		if(nbSyncAttempts != 0) {
			try {
				RegistrationResult r = task.performRegistration();
				
				switch(r) {
				case SUCCESS:
					return true;
                case FAIL:
                    return false;
				default:
					if(r == RegistrationResult.SUCCESS) {
					    return true;
					} else if(r != RegistrationResult.RETRY) {
					    return false;
					}
				}
			} catch(RuntimeException e) {
				// Runtime failures from the synchronous steps are wrapped, so callers only have to
				// handle IxdaRoException.
				throw new IxdaRoException(e);
			}
		}
		
		if(nbAsyncAttempts != 0) {
			// The same task is reused, keeping the initVersion from the synchronous run. willRetry
			// is cleared because no further round follows the async one.
			task.willRetry = false;
			task.attempts = nbAsyncAttempts;
			QfsThreadPool.submitOrFork(QFSPools.commonPool(), task);
		}
		
		// Also returns false when the registration was queued to run asynchronously. The outcome
		// of that run is not reported here.
		return false;
	}

	/**
	 * Recursive action that attempts to register a set of listener to a given a Multi-versioned ActivePivot.
	 * 
	 *
	 */
	protected static class RegistrationTask extends ContextualCancellableRecursiveAction {
		
		/**
		 * Serial version UID.
		 */
    	private static final long serialVersionUID = 541L;
    	
		protected int attempts;
		protected boolean willRetry;
		protected final IRegistration registration;
		protected final IMultiVersionActivePivot mvPivot;
		protected IActivePivotVersion pivotVersion; 
		protected IActivePivotVersion initVersion = null;
		/**
		 * Security details are captured on the creating thread, so an async run executes with the
		 * same identity.
		 */
		protected final ISecurityFacade securityFacade = Registry.create(ISecurityFacade.class);
		protected final ISecurityDetails securityDetails = securityFacade.snapshotSecurityDetails();
        
		/**
		 * Time in ms to wait between two polls for a new version.
		 */
		protected static final long VERSION_POLL_PERIOD_MS = 50;
		
		/**
		 * Creates a new RegistrationTask.
		 * 
		 * @param registration The Registration sequence to register to the given ActivePivot.
		 * @param pivot The multi-versioned ActivePivot to register against.
		 * @param attempts The number of attempts to try the Registration task: negative value for infinite attempts.
		 * @param willRetry Determines if the underlying registration mechanism will retry if registration fails.
		 */
		public RegistrationTask(IRegistration registration, IMultiVersionActivePivot pivot, int attempts, boolean willRetry) {
			super(pivot.getContext());
			this.registration = registration;
			this.mvPivot = pivot;
			this.attempts = attempts;
			this.willRetry = willRetry;
		}
		
		/**
		 * returns a function performing the comparision (using == operator) of a given StructureEqualityProxy and the one held by the given version.
		 * 
		 * @param initVersion the version to get the StructureEqualityProxy from.
		 * @return the function allowing to perform the check on a StructureEqualityProxy.
		 */
		protected Predicate<Object> createStructureEqualityChecker(IActivePivotVersion initVersion) {
			assert(initVersion != null);
			// This is an identity comparison, not equals: only the exact proxy instance held by
			// initVersion passes.
			return structureEqualityProxy -> structureEqualityProxy == initVersion.getStructureEqualityProxy();
		}
		
		/**
		 * Wait for the active pivot to publish a new version.
		 * This method is useful when the underlying pivot receives a lot of queries
		 * which can potentially prevent the registration to complete as no version 
		 * is published.
		 * @param current
		 *      The active pivot version currently used to initialize the 
		 *      registration.
		 * @return the new head version, or null if the thread was interrupted
		 */  
		protected IActivePivotVersion waitForNewVersion(IActivePivotVersion current) {
			IActivePivotVersion newerVersion = mvPivot.getHead();
			// Compares by reference and polls every VERSION_POLL_PERIOD_MS until getHead returns a
			// different instance. A null current means waiting for the first published version.
			while(newerVersion == current) {
				try {
					// It's needed to wait for a while to prevent flooding the
					// async executor thread pool.
	                // We do that with a Thread.sleep() rather than a synchronized
					// block around the mvPivot reference, to avoid holding a lock
					// on it for a long period of time.
	                Thread.sleep(VERSION_POLL_PERIOD_MS);
				} catch (InterruptedException e) {
					// Null tells the caller that the thread was interrupted, and the caller then
					// fails the registration.
					Thread.currentThread().interrupt();
					return null;
				}
                newerVersion = mvPivot.getHead();
            }
			return newerVersion;
		}
		
		/**
		 * Performs the registration of the provided sequence. 
		 * 
		 * @return the result of the registration: success, failure or retry
		 * @throws IxdaRoException in case an issue occurs
		 */
		public RegistrationResult performRegistration() throws IxdaRoException {
			// A negative attempts value loops until success or willNotBeAbleToRegister. With
			// attempts 3 there are at most three register/validate/complete rounds.
			for(int i = 0; attempts < 0 || i < attempts; ++i) {
				if(registration.willNotBeAbleToRegister()) {
					break;
				}
				
				// init runs only when no init version is held: on the first attempt, and after any
				// step asked for reinitialisation.
				if(initVersion == null) {
					pivotVersion = mvPivot.getHead();
					
					// initVersion is null here, so this only triggers when no head version has
					// been published yet.
					if(pivotVersion == initVersion) {
						// No version available yet: wait for one to be published
						pivotVersion = waitForNewVersion(initVersion);
						if(pivotVersion == null) {
							// Stop the registration if thread is interrupted.
							return RegistrationResult.FAIL;
						}
					}
					// else we have to init the context based on the latest structure
					initVersion = pivotVersion;
					
					// Allow the listener to extract the initial levels & pivot information
					// to the given initial version
					registration.init(initVersion);
				}
				// guaranteed to be != from null at that point
				// take the latest version possible at any point
				pivotVersion = mvPivot.getHead();
				
				// The checker ties this register step to the structure of initVersion, even though
				// pivotVersion may be newer.
				boolean needsToReinit = registration.register(mvPivot, mvPivot.getContext(), createStructureEqualityChecker(initVersion));
				
				if (needsToReinit) {
				    initVersion = null;
				} else {
    				// Pivot & levels fields has been acquired, now validate dependencies against latest version
				    pivotVersion = mvPivot.getHead();
	                IRegistration.ValidateDependenciesResult validation = registration.validateDependencies(mvPivot);
	                
	                // The next attempt reuses this version as initVersion without calling init
	                // again.
	                if(validation.reinitVersion != null) {
	                    initVersion = validation.reinitVersion;
	                }
	                
	                // Only a non-null validated version goes on to completion. Otherwise the
	                // attempt is used up and the loop tries again.
	                if((pivotVersion = validation.validatedVersion) != null) {
	                    boolean needsNewAttempt = registration.completeRegistration(pivotVersion);
	                    if(needsNewAttempt == false) {
	                    	return RegistrationResult.SUCCESS;
	                    } else {
	                        // do another attempt
	                        initVersion = null;
	                    }
	                }
				}
			}
            
			// going out of the for loop as the maximum number of attempt was reached
            // the registration is "done"
            // notify the listener about its definitive failure and returned the potential result
			if(registration.onStop(willRetry)) {
				// RETRY requires both that onStop returned true and that willRetry is set. Any
				// other combination gives FAIL.
				if(willRetry) {
					return RegistrationResult.RETRY;
				}
			}
			
			return RegistrationResult.FAIL;
		}
		
		@Override
		protected void compute() {
            try {
                performRegistration();
            } catch(Exception e) {
                registration.onAsyncException(pivotVersion.getEpoch(), e);
                // Marks the forked action as failed after the registration has been told about the
                // exception.
                completeExceptionally(e);
            }
		}
		
		@Override
		protected void pushExecutionContext() {
		    super.pushExecutionContext();
		    // Details are installed only when a snapshot was taken, and popExecutionContext clears
		    // them under the same condition.
		    if(securityDetails != null) {
		        securityFacade.setSecurityDetails(securityDetails);
		    }
		}
		
		@Override
		protected void popExecutionContext() {
		    super.popExecutionContext();
		    if(securityDetails != null) {
		        securityFacade.clearSecurityDetails();
		    }
		}
	}

    /**
     * Performs the handshake by registering / deregistering to a multi-version IActivePivot.
     * 
     * @param registrationState the registration state of the listener.
     * @return true to ignore the event, false to consume it.
     */
	@SuppressWarnings("deprecation")
    public static boolean shouldIgnoreEvent(AtomicReference<RegistrationState> registrationState) {
        // The compareAndSet both detects and records the first missed event. Later events see
        // MISSED_EVENT and are ignored as well, and nothing is kept for a replay.
        if(registrationState.compareAndSet(RegistrationState.REGISTERING, RegistrationState.MISSED_EVENT) || registrationState.get() == RegistrationState.MISSED_EVENT) {
        	// the event arrived during the registration: ignore it
            return true;
		} else if(registrationState.get() == RegistrationState.STOPPED) {
			// do not process any update
			return true;
		}
        
        // the listener is ready to consume the event
    	return false;
    }
}
