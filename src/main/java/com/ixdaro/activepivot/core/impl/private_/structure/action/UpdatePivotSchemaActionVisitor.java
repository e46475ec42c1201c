/*
 * Turns schema-level actions into calls on one ActivePivotSchemaUpdater and then hands that
 * updater to the live schema. The constructor builds the updater from the transaction result, the
 * previous description's database selection, the new schema description and pivot conditions
 * computed from it. Each visit passes a pivot or selection change to the updater, and
 * updateSchemaStructure passes the updater, with whatever the visits gave it, to
 * schema.updateStructure.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.impl.private_.structure.ActivePivotSchemaUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotSchemaUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateSchemaSelectionAction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.selsaren.fwk.services.NotFoundException;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.impl.ActivePivotSchemaBuilder;

import java.util.stream.Collectors;

/**
 * Implementation of {@link IUpdatePivotSchemaActionVisitor}
 *
 */
public class UpdatePivotSchemaActionVisitor implements IUpdatePivotSchemaActionVisitor {

    /**
     * Live schema that receives the updater in updateSchemaStructure.
     */
    private final IActivePivotSchema schema;

    /**
     * Target description, searched for pivot descriptions by id; the previous description is only
     * used in the constructor.
     */
    private final IActivePivotSchemaInstanceDescription newDescription;

    private final IActivePivotSchemaUpdater schemaUpdater;

    /**
     * Package-private, so only code in this package, such as UpdatePivotManagerActionVisitor, can
     * build it.
     */
    UpdatePivotSchemaActionVisitor(
            IActivePivotSchema schema,
            IActivePivotSchemaInstanceDescription previousDescription,
            IActivePivotSchemaInstanceDescription newDescription,
            StructuralTransactionResult transactionResult) {
        super();
        this.schema = schema;
        this.newDescription = newDescription;

        // Pivot conditions come from ActivePivotSchemaBuilder.getAndValidatePivotConditions once
        // here, so any exception from it surfaces at construction, before any action is visited.
        // Only the previous selection is kept from the previous description.
        this.schemaUpdater =
                new ActivePivotSchemaUpdater(transactionResult,
                        previousDescription.getActivePivotSchemaDescription().getDatabaseSelection(),
                        newDescription.getActivePivotSchemaDescription(),
                        ActivePivotSchemaBuilder
                                .getAndValidatePivotConditions(newDescription.getActivePivotSchemaDescription()));
    }

    @Override
    public void visit(IUpdateMeasuresAndProceduresAction action) {
        // The pivot is looked up in the new description, so the action must name a pivot that
        // exists after the update, or NotFoundException is thrown.
        IActivePivotDescription pivotDesc = getPivotDescription(this.newDescription, action.getPivotId());

        this.schemaUpdater.updatePivot(action.getPivotId(), pivotDesc);
    }

    @Override
    public void visit(IUpdateSchemaSelectionAction action) {
        // The selection comes from the action itself, not from the new schema description.
        this.schemaUpdater.updateSelection(action.getSelection());
    }

    @Override
    public void updateSchemaStructure() {
        this.schema.updateStructure(this.schemaUpdater);
    }

    /**
     * Linear search by pivot id; on a miss the message lists the known pivot ids, for example
     * "Cannot find p3 pivot among [p1, p2]".
     */
    private IActivePivotDescription getPivotDescription(IActivePivotSchemaInstanceDescription schema, String pivotId) {
        return schema
                .getActivePivotSchemaDescription()
                .getActivePivotInstanceDescriptions()
                .stream()
                .filter(desc -> desc.getId().equals(pivotId))
                .map(IActivePivotInstanceDescription::getActivePivotDescription)
                .findAny()
                .orElseThrow(() -> new NotFoundException(String.format(
                        "Cannot find %s pivot among %s",
                        pivotId,
                        schema.getActivePivotSchemaDescription()
                                .getActivePivotInstanceDescriptions()
                                .stream()
                                .map(IActivePivotInstanceDescription::getId)
                                .collect(Collectors.toList()))));
    }
}
