package com.syvirel.biz.pivot.query.registration;

import com.ixdaro.fwk.IxdaRoException;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;

import java.util.function.Predicate;

/**
 * Interface for a registration sequence. 
 * It will declare all the engine based steps required by a sequence to successfully attach a listener / consumer to an IContinuousQueryEngine.
 * 
 * @see com.syvirel.biz.pivot.query.registration.impl.RegistrationUtil#register(IMultiVersionActivePivot, IRegistration, int, int)
 * 
 */
public interface IRegistration {

	/**
	 * Outcome of validateDependencies. A non-null validatedVersion lets RegistrationUtil go on to
	 * completeRegistration. A non-null reinitVersion becomes the init version for the next
	 * attempt. Both may be set.
	 */
	public static class ValidateDependenciesResult {
		public final IActivePivotVersion validatedVersion;
		public final IActivePivotVersion reinitVersion;
		
		public ValidateDependenciesResult(
				IActivePivotVersion validatedVersion, 
				IActivePivotVersion reinitVersion) {
			
			this.validatedVersion = validatedVersion;
			this.reinitVersion = reinitVersion;
		}
	}
	
	/**
	 * With both fields null, RegistrationUtil neither completes nor changes its init version, so
	 * the attempt is simply used up.
	 */
	public static final ValidateDependenciesResult VALIDATION_FAILURE = new ValidateDependenciesResult(null, null); 

	/**
     * A first optional step to initialize the Registration with the given version.
     * 
     * This step is ensured to be called with the snapshot of the initial multi-version IActivePivot.
     * 
     * @param startVersion The origin version to init the registration with.
     * @throws IxdaRoException if something goes wrong during the registration
     */
	default void init(IActivePivotVersion startVersion) throws IxdaRoException {
		
	}
	
	/**
	 * This step is called back when the overall registration has stopped.
	 * The return values allows to decide if the whole Registration sequence should be retried or not.
	 * 
	 * Warning for a registration to be really retried, both this method must return true and a retry must be planned.
	 * 
	 * @param hasRemainingAttempts true if the chain of registration steps will be done a second time.
	 * @return True to allow for the chain of steps to restart from step 'register', false to declare the whole registration as done.
	 */
	default boolean onStop(boolean hasRemainingAttempts) {
		// The default of true allows a retry whenever the caller has planned one. Returning false
		// makes RegistrationUtil report FAIL instead of RETRY.
		return true;
    }
	
	/**
	 * A first step enabling the registration into the give context.
	 * This step is ensured to be called with the current snapshot of the multi-version IActivePivot.
	 * It guarantees that the internals structures exist.
	 * The IActivePivotVersion matching the provided context is extractable via {@link IActivePivotContext#getActivePivotVersion()}. 
	 * 
	 * @param mvPivot The multi-version IActivePivot to attach to.
	 * @param pivotContext The context to register the listener into.
	 * @param unchangedStructureChecker a predicate to check that the structure is still the same as the one used in other steps. 
	 *                                  Allows for addition/deletion of fields to be transparent.
	 * @return true if this operation must be retried, false otherwise.
	 * @throws IxdaRoException if something goes wrong during the registration
	 */
	boolean register(IMultiVersionActivePivot mvPivot, IActivePivotContext pivotContext, Predicate<Object> unchangedStructureChecker) throws IxdaRoException;
	
	/**
	 * A validation step enabling to check that all global objects required by the given consumers are not considered as deleted by the latest version.
	 * This step is ensured to be launched against the latest known version of the multi-version IActivePivot.
	 * 
	 * @param mvPivot The multi-version IActivePivot to check against the given consumers.
	 * @return The result of the validation which includes the validated version (if validation succeeds), and the version to re-initialize from (if validation/initialization fails).
	 * @throws IxdaRoException if something goes wrong during the registration
	 */
	IRegistration.ValidateDependenciesResult validateDependencies(IMultiVersionActivePivot mvPivot) throws IxdaRoException;
	
	/**
	 * The possibility to fast forward the listener to the current known state, if needed.
	 * This step is ensured to be launched against the version validated in the previous step.
	 * 
	 * @param validatedVersion The latest known version that is the one to fast forward the listener to.
	 * @return true if this operation must be retried, false otherwise
	 * @throws IxdaRoException if something goes wrong during the registration
	 */
	boolean completeRegistration(IActivePivotVersion validatedVersion) throws IxdaRoException;
	
    /**
     * Cancel the registration. The Registration will try to stop at its earliest convenience. 
     */
    default void cancel() {
    	
    }
    
	/**
	 * If an exception is caught by the Registration mechanism as the Registration is performed asynchronously we pass that exception back to the implementing class via this callback.
	 * 
	 * @param version The version against which the registration was performed.
	 * @param exception The exception caught by the Registration mechanism.
	 */
    void onAsyncException(IEpoch version, Exception exception);
    
    /**
     * @return true if the chain of steps should not be executed as it can be forseen that it will either crash or is useless.
     */
    default boolean willNotBeAbleToRegister() {
    	// RegistrationUtil checks this at the start of each attempt. Returning true ends the
    	// attempt loop and goes straight to onStop.
    	return false;
    }
}
