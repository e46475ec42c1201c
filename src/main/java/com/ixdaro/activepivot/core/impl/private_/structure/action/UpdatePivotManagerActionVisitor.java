/*
 * Applies a manager update plan to a running ActivePivotManager one schema at a time. For each
 * schema id it takes the live schema, finds the previous description in the manager's current
 * description and the target one in the new description, then lets the plan drive an
 * UpdatePivotSchemaActionVisitor built from them and the structural transaction result. Failures
 * are wrapped with the schema id.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotManagerActionVisitor;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.fwk.services.ServiceException;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.impl.ActivePivotManager;
import com.syvirel.biz.pivot.impl.ActivePivotSchema;

import java.util.stream.Collectors;

/**
 * Implementation of {@link IUpdatePivotManagerActionVisitor}
 *
 */
public class UpdatePivotManagerActionVisitor implements IUpdatePivotManagerActionVisitor {
    /**
     * Live manager whose schemas are updated; its current description serves as the previous
     * state.
     */
    private final ActivePivotManager manager;

    private final IActivePivotManagerDescription newDescription;

    /**
     * Passed on to each schema-level visitor, which builds its schema updater from it.
     */
    private final StructuralTransactionResult transactionResult;

    @Override
    public void visit(final String schemaId, final IPivotSchemaStructureUpdatePlan plan) {
        // The live schema is cast to the concrete ActivePivotSchema before being handed to the
        // schema-level visitor.
        final ActivePivotSchema schema = (ActivePivotSchema) this.manager.getSchemas().get(schemaId);
        // Must be read from the manager before its description is updated, since it stands for the
        // previous state; both lookups throw NotFoundException for an unknown id.
        final IActivePivotSchemaInstanceDescription previousSchemaDesc =
                getSchema(this.manager.getDescription(), schemaId);
        final IActivePivotSchemaInstanceDescription newSchemaDesc = getSchema(this.newDescription, schemaId);

        try {
            // The visitor is built inside the try, so errors from its constructor are wrapped like
            // errors raised while visiting.
            plan.accept(new UpdatePivotSchemaActionVisitor(
                    schema,
                    previousSchemaDesc,
                    newSchemaDesc,
                    this.transactionResult));
        } catch (final Exception e) {
            // The message names the failing schema, for example "Issue while updating schema: s1".
            throw ServiceException.wrap(e, "Issue while updating schema: " + schemaId);
        }
    }

    /**
     * Linear search by id; on a miss the message lists the known ids, for example "Cannot find s3
     * schema among [s1, s2]".
     */
    private IActivePivotSchemaInstanceDescription getSchema(IActivePivotManagerDescription manager, String schemaId) {
        return manager.getSchemas()
                .stream()
                .filter(desc -> desc.getId().equals(schemaId))
                .findAny()
                .orElseThrow(() -> new NotFoundException(String.format(
                        "Cannot find %s schema among %s",
                        schemaId,
                        manager.getSchemas()
                                .stream()
                                .map(IActivePivotSchemaInstanceDescription::getId)
                                .collect(Collectors.toList()))));
    }

    public UpdatePivotManagerActionVisitor(
            ActivePivotManager manager,
            IActivePivotManagerDescription newDescription,
            StructuralTransactionResult transactionResult) {
        this.manager = manager;
        this.newDescription = newDescription;
        this.transactionResult = transactionResult;
    }

}
