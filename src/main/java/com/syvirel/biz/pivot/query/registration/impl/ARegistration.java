package com.syvirel.biz.pivot.query.registration.impl;

import com.ixdaro.fwk.IxdaRoException;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.query.registration.IRegistration;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/**
 * Abstract implementation of an {@link IRegistration} sequence. It ensures that the sequence is not run if the Registration is cancelled.
 * 
 *
 */
public abstract class ARegistration implements IRegistration {

	/**
	 * True only if the Registration has been cancelled. False otherwise.
	 */
	protected final AtomicBoolean cancelled = new AtomicBoolean(false);
	
	/** {@inheritDoc} **/
	@Override 
	public void cancel() {
		// Cancellation is one-way: nothing resets the flag, so every later step is skipped.
		cancelled.set(true);
	}
	
	@Override
	public void init(IActivePivotVersion latest) throws IxdaRoException {
		// A cancelled init does nothing. All the later steps also short-circuit, so the
		// uninitialised state is never used.
		if(!cancelled.get()) {
			doInit(latest);
		}
	}
	
	/**
	 * Initialization step.
	 * 
	 * @param latest The snapshot of the initial multi-version IActivePivot.
	 * @throws IxdaRoException in case an issue happens
	 */
	protected abstract void doInit(IActivePivotVersion latest) throws IxdaRoException;

	@SuppressWarnings("deprecation")
	@Override
	public boolean register(IMultiVersionActivePivot mvPivot, IActivePivotContext pivotContext, Predicate<Object> unchangedStructureChecker) throws IxdaRoException {
		if(!cancelled.get()) {
			return doRegister(mvPivot, pivotContext, unchangedStructureChecker);
		}
		
		// When cancelled, this reports that no reinitialisation is needed, so RegistrationUtil
		// moves on to validateDependencies, which also short-circuits.
		return false;
	}
	
	/**
	 * Registration step.
	 * 
	 * @param mvPivot The multi-version IActivePivot to register into.
	 * @param pivotContext The context to register the listener into.
	 * @param unchangedStructureChecker a predicate to check that the structure is still the same as the one used in other steps. 
     *                                  Allows for addition/deletion of fields to be transparent.
	 * @return true if this operation must be retried, false otherwise.
	 * @throws IxdaRoException in case an issue happens
	 */
	protected abstract boolean doRegister(IMultiVersionActivePivot mvPivot, IActivePivotContext pivotContext, 
        Predicate<Object> unchangedStructureChecker) throws IxdaRoException;
	
	@Override
	public IRegistration.ValidateDependenciesResult validateDependencies(IMultiVersionActivePivot mvPivot) throws IxdaRoException {
		if(!cancelled.get()) {
			return doValidateDependencies(mvPivot);
		}
		
		// Returns VALIDATION_FAILURE, so no completion is attempted and RegistrationUtil keeps its
		// init version.
		return VALIDATION_FAILURE;
	}
	
	/**
	 * Validation step.
	 * 
	 * @param mvPivot The multi-version IActivePivot to validate against the given consumers.
	 * @return The result of the validation which includes the validated version (if validation succeeds), and the version to re-initialize from (if validation/initialization fails).
	 * @throws IxdaRoException in case an issue happens
	 */
	protected abstract IRegistration.ValidateDependenciesResult doValidateDependencies(IMultiVersionActivePivot mvPivot) throws IxdaRoException;

	@Override
	public boolean completeRegistration(IActivePivotVersion validatedVersion) throws IxdaRoException {
		if(!cancelled.get()) {
			return doCompleteRegistration(validatedVersion);
		}
		
		return true;
	}
	
	/**
	 * Complete registration step.
	 * 
	 * @param validatedVersion The latest known version that is the one to fast forward the listener to.
	 * @return true if this operation must be retried, false otherwise
	 * @throws IxdaRoException in case an issue happens
	 */
	protected abstract boolean doCompleteRegistration(IActivePivotVersion validatedVersion) throws IxdaRoException;
}
