package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.copper.ICopperContext;
import com.ixdaro.database.api.query.AliasedField;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.function.Consumer;

/**
 * Structure updater for the {@link IPivotSchema}.
 *
 */
public interface IPivotSchemaUpdater extends IPivotSchemaStructure {

	/**
	 * Adds a field to the current selection. May be a no-op if the field is already in the selection (or
	 * if the implementation decides that adding it is unnecessary).<br>
	 * <b>Note</b>: The resulting workflow load impact of this call shouldn't be set.
	 * Implementations should always set it to {@link WorkflowLoadImpact#UNCHANGED}.
	 *
	 * @param field A field in the same store as the selection.
	 */
	void addFieldToSelection(AliasedField field);

	/**
	 * Add a selection to this schema.
	 * <br>
	 * The selection must be added first.
	 * This method can only be called once per schema updater.
	 *
	 * @param selectionDescription The description of the selection.
	 * @throws IllegalArgumentException if the given selection is invalid:
	 *      <ul>
	 *      <li>null</li>
	 *      <li>has no name</li>
	 *      <li>has no fields.</li>
	 *      </ul>
	 * @throws IllegalStateException if this method is called more than once on the same object
	 * @throws WorkflowException if the database is in a state where the operation is forbidden
	 * @throws StoreAlreadyExistsException if an underlying store already exists
	 * @throws StoreIndexException if an underlying store index cannot be found
	 * @throws QuartetRuntimeException if the selection contains a field whose name is already taken in the target store
	 */
	void addSelection(ISelectionDescription selectionDescription);

	/**
	 * Prepares the pivot to be added to the target schema and starts its configuration (mostly
	 * {@link DatabaseSchemaAggregateProviderUpdater#addNonIndexedPaths(DatabaseAggregateProvider...) non-indexed levels},
	 * even though some aggregate providers could be added).
	 *
	 * @param localPivotDescription The local instance description to base the pivot creation description on.
	 */
	void addPivot(IActivePivotInstanceDescription localPivotDescription);

	/**
	 * Adds the base {@link IDistributedActivePivotInstanceDescription configuration} for the addition
	 * of a pivot to a remote node.
	 *
	 * @param remotePivotDescription A configuration of the distributed pivot to add.
	 */
	void addPivot(IDistributedActivePivotInstanceDescription remotePivotDescription);

	/**
	 * See {@link DatabaseSchemaUpdater#updateAggregateProvider(String, Consumer)}.
	 *
	 * @param pivotId The id of the pivot to apply updates.
	 * @param pivotPatcher Logic to patch the {@link IActivePivotInstanceDescription} by
	 *                     {@link IActivePivotInstanceDescription#patch(Function) patching} it.
	 */
	void updatePivot(String pivotId, Consumer<IWritablePivotStructure> pivotPatcher);

	/**
	 * Adds a Java callback that will create new measures.
	 *
	 * @param pivotId The pivot to which measures are added.
	 * @param calculations A callback that will register new measures to the {@code context}.
	 */
	void addCalculations(String pivotId, Consumer<ICopperContext> calculations);

}
