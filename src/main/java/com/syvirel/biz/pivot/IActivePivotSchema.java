package com.syvirel.biz.pivot;

import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotSchemaUpdater;
import com.selsaren.store.ISchemaSelectionSession;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionManager;
import com.syvirel.fwk.IAgent;

import java.util.Set;
import java.util.concurrent.CompletionStage;

/**
 * ActivePivot schema. Holds a set of pivots.
 *
 */
public interface IActivePivotSchema extends IAgent {

	/**
	 * The type of the schema of the active viam product
	 */
	String TYPE = "ActivePivotSchema";
	/**
	 * The type of the schema for the active viam cluster product
	 */
	String TYPE_DIST = "ActivePivotSchemaDist";

	/**
	 * Get the id of the schema
	 *
	 * @return the id of the schema
	 */
	String getId();

	/**
	 * Get the description of this schema
	 *
	 * @return the schema description
	 */
	IActivePivotSchemaDescription getDescription();

	/**
	 * The {@link ISchemaSelectionSession} enable the selection context to be observed
	 *
	 * @return the selection session
	 */
	ISchemaSelectionSession getSchemaSelectionSession();

	/**
	 * Get all the ActivePivots of a schema
	 *
	 * @return the pivots ids
	 */
	Set<String> getPivotIds();

	/**
	 * Get you a pivot managing multiple versions based on the pivot identifier
	 *
	 * @param pivotId The pivot indentifier
	 * @return pivot The reference pivot
	 */
	IMultiVersionActivePivot retrieveActivePivot(String pivotId);

	/**
	 * Get the transaction manager associated with this schema.
	 *
	 * @return the transaction manager.
	 */
	IActivePivotSchemaTransactionManager getTransactionManager();

	/**
	 * Trigger the {@link IActivePivot} rebuild; ie destroy all previous data and recompute it from the database.
	 */
	void rebuild();

	/**
	 * Triggers the computed aggregates refresh, of the underlying content for all schema pivots.
	 *
	 * @return Async token that can be used to wait for operation complete or chain subsequent actions.
	 */
	CompletionStage<Void> refresh();

	/**
	 * Updates structures for this schema with the provided updater
	 *
	 * @param updater the updater
	 */
	void updateStructure(IActivePivotSchemaUpdater updater);

	/**
	 * Return a {@link CompletionStage} that completes when the database is attached to the schema.
	 *
	 * @return The {@link CompletionStage} that completes when the database is attached to this schema.
	 */
	CompletionStage<Void> getAttachDatabaseCompletion();

}
