package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

import java.util.function.Consumer;

/**
 * Adds lookups, action registration, plan building and database changes to the public schema
 * updater. getPivotDescription returns null for an unknown id, while getField throws instead.
 */
public interface IInternalPivotSchemaUpdater extends IPivotSchemaUpdater {
	/**
	 * Returns the currently known definition of the selection.
	 * The selection may change its definition between calls to this method.
	 *
	 * @return The selection's definition.
	 */
	ISelectionDescription getSelectionDescription();

	/**
	 * Return a field present in the store from its fully qualified name.
	 *
	 * @param name The fully quantified name of a field.
	 * @return The corresponding field if found.
	 * @throws IllegalArgumentException if neither a field nor a property is named by the given {@code fieldName}.
	 */
	ReachableField getField(String name);

	/**
	 * Return a pivot description present in the schema from its name.
	 * This can return {@code null} (this is a different behavior from the {@link #getField(String)}
	 * that throws an {@link IllegalArgumentException} as this method is a shortcut for code like:
	 * <pre>
	 *      this.pivotDescriptions.stream()
	 *          .filter(p -> p.getName().equals(pivotName))
	 *          .findFirst()
	 *          .orElse(null);
	 * </pre>
	 *
	 * @param pivotId The id of the expected pivot.
	 * @return The corresponding schema if found, {@code null} otherwise.
	 * @see IInternalPivotSchemaUpdater#getField(String)
	 */
	IActivePivotDescription getPivotDescription(String pivotId);

	/**
	 * Registers an action to apply on the schema.
	 *
	 * @param action the action to register
	 */
	void addAction(IUpdatePivotSchemaAction action);

	/**
	 * Builds an update plan that must then be applied to the next {@link IActivePivotSchema}.
	 *
	 * @return an update plan that must then be applied to the next {@link IActivePivotSchema}.
	 */
	IPivotSchemaStructureUpdatePlan buildPlan();

	/**
	 * See {@link IDatabaseSchemaUpdater}
	 * @param updater callback for the database structure update
	 */
	void updateDatabase(Consumer<IDatabaseSchemaUpdater> updater);
}
