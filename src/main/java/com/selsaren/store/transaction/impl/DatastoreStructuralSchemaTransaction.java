/*
 * Wraps one structural change to a multiversion datastore schema. The constructor captures the
 * current structure and opens an updater on it, and updateSchema applies caller changes to that
 * updater. On commit, doCommit creates a new master epoch, snapshots the branch heads, builds an
 * epoch mapper, installs the frozen structure with its update plan, and returns the heads from
 * before and after. On rollback, doRollBack rolls back the dictionary transaction if this
 * transaction owns it, then hands itself to the rollback callback.
 */
package com.selsaren.store.transaction.impl;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.commons.internal.schema.AStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
import com.ixdaro.store.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.IStructureUpdatePlan;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.impl.MultiVersionDatastoreSchema;
import com.selsaren.store.transaction.IDatastoreStructuralSchemaTransaction;

import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IDatastoreStructuralSchemaTransaction}.
 *
 *
 */
public class DatastoreStructuralSchemaTransaction extends AStructuralSchemaTransaction<IDatastoreSchemaUpdater>
		implements
		IDatastoreStructuralSchemaTransaction<IDatastoreSchemaUpdater> {

	private static final Logger logger = Logger.getLogger(AlterableTransactionManager.class.getSimpleName());

	private final MultiVersionDatastoreSchema schema;
	private final Consumer<IDatastoreStructuralSchemaTransaction<?>> onRollback;
	private final IInternalDatastoreStructure previousStructure;
	private final IInternalDatastoreSchemaUpdater schemaUpdater;
	private final boolean isOwnerOnDictionaryTransaction;

	/**
	 * Constructor
	 *
	 * @param schema the multiversion datastore schema
	 * @param commitExecutor the executor running the commit
	 * @param onRollback the function to call when rolling back the transaction
	 * @param isOwnerOnDictionaryTransaction {@code true} iff the current transaction is the owner of the current dictionary
	 * transaction
	 *
	 */
	public DatastoreStructuralSchemaTransaction(
			MultiVersionDatastoreSchema schema,
			Consumer<Runnable> commitExecutor,
			Consumer<IDatastoreStructuralSchemaTransaction<?>> onRollback,
			boolean isOwnerOnDictionaryTransaction) {
		super(commitExecutor);
		this.schema = schema;
		final IInternalDatastoreStructure structure = this.schema.getDatastoreStructure();
		// Kept unchanged so getPreviousSchema still reports the schema as it was before any edits.
		this.previousStructure = structure;
		// All pending changes accumulate in this updater until commit freezes it.
		this.schemaUpdater = structure.edit();
		this.onRollback = onRollback;
		this.isOwnerOnDictionaryTransaction = isOwnerOnDictionaryTransaction;
	}

	@Override
	public IDatabaseSchema getPreviousSchema() {
		// The schema metadata is rebuilt from the captured structure on each call.
		return this.previousStructure.createSchemaMetadata().asDatabaseSchema();
	}

	@Override
	public IDatabaseSchema getNextSchema() {
		// Reflects every change applied through updateSchema so far.
		return schemaUpdater.getCurrentSchema();
	}

	@Override
	public IDatastoreStructuralSchemaTransaction<IDatastoreSchemaUpdater> updateSchema(
			Consumer<? super IDatastoreSchemaUpdater> topologyChange) {
		// Changes go straight into the shared updater, and returning this lets calls be chained.
		topologyChange.accept(this.schemaUpdater);
		return this;
	}

	@Override
	protected StructuralTransactionResult doCommit() {
		this.schema.getEpochCreator().createNewEpoch(IEpoch.MASTER_BRANCH_NAME, true);
		final Map<String, ? extends IInternalDatabaseVersion> oldHeads = snapshotHeads();

		// The mapper gets a factory that creates a new epoch for a given branch id, alongside the
		// versions of the old heads.
		final IEpochMapper epochMapper = createEpochMapper(
				oldHeads.values(),
				branchId -> this.schema.getEpochCreator().createNewEpoch(branchId, false));

		// This check runs after the epochs are created but before transformDatastoreSchema, so a
		// non-owner fails with the structure not yet replaced.
		if (!isOwnerOnDictionaryTransaction) {
			throw new IllegalStateException("Cannot support yet not to commit the dictionary transaction in the Datastore");
		}
		/* Apply the new structure. */
		transformDatastoreSchema(epochMapper);

		// Heads are read again after the transform, so the result pairs each branch's version from
		// before the change with its version from after.
		final Map<String, ? extends IInternalDatabaseVersion> newHeads = snapshotHeads();
		return new StructuralTransactionResult(
				oldHeads,
				newHeads,
				epochMapper);
	}

	/** Gives the infos of the branch heads. */
	private Map<String, ? extends IInternalDatabaseVersion> snapshotHeads() {
		final IVersionHistory<? extends IInternalDatastoreSchemaVersion> history = schema.getVersionHistory();

		// Keys are the branch keys of the head infos, and each value wraps the head's version
		// together with the schema's version history.
		return schema
				.getHeadInfos()
				.entrySet()
				.stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						e -> new DatastoreVersion(e.getValue().getVersion(), history)));
	}

	/**
	 * Tranform the datastore schema of the {@link MultiVersionDatastoreSchema} : apply the frozen new structure
	 * with its update plan
	 *
	 * @param mapper the mapper from version to epoch (and also from epoch to epoch)
	 */
	private void transformDatastoreSchema(IEpochMapper mapper) {
		// The frozen structure is what gets installed, and the plan built from the same updater
		// tells transformStructure how to apply it.
		final IInternalDatastoreStructure nextStructure = this.schemaUpdater.freeze();
		final IStructureUpdatePlan updatePlan = this.schemaUpdater.buildPlan();
		logger.fine("Start updating the schema");
		this.schema.transformStructure(
				nextStructure,
				updatePlan,
				mapper);
		logger.fine("Update done");
	}

	@Override
	protected void doRollBack() {
		// Only the owner rolls back the dictionary transaction, but the rollback callback below
		// runs in both cases.
		if (this.isOwnerOnDictionaryTransaction) {
			this.schemaUpdater.getCurrentDictionaryTransaction().rollback();
		}
		this.onRollback.accept(this);
	}

}
