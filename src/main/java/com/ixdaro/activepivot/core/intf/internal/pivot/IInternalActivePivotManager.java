package com.ixdaro.activepivot.core.intf.internal.pivot;

import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanCommitChanges;

import java.util.function.Function;

/**
 * Internal interface for ActivePivot Manager.
 *
 * @see IInternalActivePivotInstance
 */
public interface IInternalActivePivotManager {
	
	/**
	 * Creates a new structural transaction that can be used to perform non-breaking changes into the underlying
	 * {@link IActivePivotManager} structure.<br>
	 * Note that the structural transaction does nothing until {@link IStructuralTransaction#commit()} is called.
	 *
	 * @return the transaction
	 */
	IStructuralTransaction startStructureUpdate();

	/**
	 * Updates this topology according to the given function.
	 * <br>
	 * <b>Note that a call to {@link IStructuralTransaction#commit} on the underlying
	 * {@link IStructuralTransaction transaction}
	 * is needed for the changes take effect</b>.
	 *
	 * @param topologyChange the function defining the changes to apply.
	 *
	 * @see IActivePivotManagerDescription
	 */
	default void updateStructure(Function<IActivePivotManagerUpdater, ICanCommitChanges> topologyChange) {
		// we manage the structural transaction by default
		// + roll back if there is an error
		final IStructuralTransaction tx = startStructureUpdate();
		// Only a failure inside update is rolled back here; commit sits outside the try, so a
		// failing commit is not rolled back by this method.
		try {
			tx.update(topologyChange);
		} catch (Exception e) {
			// Only Exception subclasses reach this rollback; an Error thrown by the update
			// propagates without it.
			tx.rollback();
			// Precise rethrow: the try body throws no checked exception, so e can be rethrown
			// without a throws clause.
			throw e;
		}
		// Runs only when every update step returned normally.
		tx.commit();
	}

	/**
	 * Represents a set of non-breaking update operations not yet committed
	 * into the underlying {@link IActivePivotManager}.
	 * <br>
	 * The {@link #update(Function) update} function can be called several times in order to perform several
	 * operations, before calling the {@link #commit() commit} function.
	 * <br>
	 * Using the relevant {@link Function}, becoming the {@link #update(Function) update} function parameter,
	 * one can define which operations must be done.
	 * <br>
	 * @see IStructuralTransaction#update(Function)
	 *
	 */
	interface IStructuralTransaction {

		/**
		 * Sequentially add or remove cubes, catalogs and schemas to the underlying {@link IActivePivotManager}.
		 *
		 * @param updater the updater
		 * @return the current transaction - useful for chaining
		 */
		IStructuralTransaction update(Function<IActivePivotManagerUpdater, ICanCommitChanges> updater);

		/**
		 * Commit all the sequential operations stored in the current transactions.
		 */
		void commit();

		/**
		 * Rollbacks all the sequential operations stored in the current transactions.<br>
		 * Only needs to be done if the {@link #commit()} is not called.
		 */
		void rollback();
	}
}
