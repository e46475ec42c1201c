package com.syvirel.biz.pivot.impl;

import com.ixdaro.activepivot.core.impl.private_.structure.ActivePivotManagerUpdater;
import com.ixdaro.activepivot.core.impl.private_.structure.action.UpdatePivotManagerActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalWritableActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IManagerStructureUpdatePlan;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.ISchemaSelectionSession;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;

import java.util.function.Function;

/**
 * Composite transaction that settles on both the underlying database of an active pivot manager
 * and the manager structure.
 * <p>
 * A new {@link IStructuralSchemaTransaction transaction} is created on the underlying database of
 * the manager and a new {@link IActivePivotManagerStructure active pivot structure} will be built
 * and bind to it.<br>
 * After this, we can only add changes to the underlying database through its {@link #databaseTransaction}
 * object or update the active pivot manager structure through its {@link #updater}
 * {@link IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater active pivot manager updater}.<br>
 * Once the {@link #commit()} method is called, the changes to the schemas will first be settled in
 * the database, then the active pivot structure will be committed, then the new database and
 * manager structures will be reloaded in the active pivot manager (dependant instances updated).
 */
public class StructuralManagerTransaction implements IInternalActivePivotManager.IStructuralTransaction {

	/** The manager being edited */
	protected final ActivePivotManager manager;

	/** The underlying database transaction */
	protected final IStructuralSchemaTransaction<?> databaseTransaction;

	/** The updater used by this transaction */
	protected final IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater updater;

	/**
	 * Instantiates a new manager transaction for the given manager.
	 *
	 * @param manager the manager to open a transaction on
	 *
	 * @throws IxdaRoRuntimeException if the underlying database cannot do a structural transaction
	 */
	public StructuralManagerTransaction(ActivePivotManager manager) {
		this.manager = manager;
		final IAlterableDatabase database = getManagerUnderlyingDatabase(manager);
		// The database transaction is started first because the structure edit below needs its
		// schema updater.
		this.databaseTransaction = database.schemaTransactionManager().startStructureUpdate();
		final IInternalWritableActivePivotManagerStructure structure = createWritableStructure(
				manager.getStructure(),
				databaseTransaction);
		// On database commit, this hook applies the pivot structure changes. The database is
		// therefore settled before the manager is updated.
		this.databaseTransaction.setPostChangeHook(result -> applyChanges(result, structure));

		// Create the updater, the associated transaction will be committed on method commit
		this.updater = new ActivePivotManagerUpdater(structure, this.databaseTransaction);
	}

	private static IAlterableDatabase getManagerUnderlyingDatabase(ActivePivotManager manager) {
		// Only the first schema's database is used. A manager with no schemas throws here, before
		// any transaction starts.
		final IInternalDatabase database = manager.schemas
				.values()
				.stream()
				.map(IActivePivotSchema::getSchemaSelectionSession)
				.map(ISchemaSelectionSession::getInternalDatabase)
				.findFirst()
				.orElseThrow(() -> new IxdaRoRuntimeException("No database to edit for the manager transaction."));
		// The check happens before startStructureUpdate, so a database that cannot alter its
		// schema opens no transaction.
		if (database instanceof IAlterableDatabase) {
			return (IAlterableDatabase) database;
		}
		throw new IxdaRoRuntimeException(
				"Cannot edit the manager because the underlying database cannot alter its schema.");
	}

	private IInternalWritableActivePivotManagerStructure createWritableStructure(
			IActivePivotManagerStructure managerStructure,
			IStructuralSchemaTransaction<?> tx) {
		// A lambda cannot assign a local variable. The edit below needs updateSchema to have
		// called the callback before it returns, or dbSchema[0] stays null.
		final IDatabaseSchemaUpdater[] dbSchema = new IDatabaseSchemaUpdater[1]; // array as a local reference variable trick
		tx.updateSchema(updater -> dbSchema[0] = updater);
		return (IInternalWritableActivePivotManagerStructure) managerStructure.edit(dbSchema[0]);
	}

	@Override
	public IInternalActivePivotManager.IStructuralTransaction update(
			final Function<IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater, IActivePivotManagerUpdaterInterfaces.ICanCommitChanges> topologyChange) {
		// The returned value is ignored. Changes are staged through the updater and take effect
		// only on commit().
		topologyChange.apply(this.updater);
		return this;
	}

	@Override
	public void commit() {
		// Committing the database runs the post-change hook set in the constructor, which updates
		// the manager.
		this.databaseTransaction.commit();
	}

	@Override
	public void rollback() {
		// Only the database transaction is rolled back, so applyChanges never runs and the manager
		// keeps its current structure.
		this.databaseTransaction.rollback();
	}

	protected void applyChanges(StructuralTransactionResult transactionResult,
			IInternalWritableActivePivotManagerStructure structure) {
		// The plan and the new description are both taken from the edited structure before any
		// action is applied, because the visitor needs the description.
		final IManagerStructureUpdatePlan plan = structure.buildPlan();
		final IActivePivotManagerDescription newDescription = structure.toDescription();

		// Now apply the updates plan
		plan.accept(new UpdatePivotManagerActionVisitor(this.manager, newDescription, transactionResult));
		// The stored structure is replaced only after the visitor has applied every planned
		// action.
		this.manager.replacePreviousStructure(plan.getNewStructure());
	}
}
