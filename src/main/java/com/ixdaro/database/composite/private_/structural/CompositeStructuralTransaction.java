/*
 * Runs a structural transaction over a composite database. The local and external underlying
 * transactions are held together here. Schema changes are applied at once through a
 * CompositeDatabaseSchemaUpdater, which forwards them to the two underlying transactions. Each
 * underlying transaction reports its results through a post-change hook into a shared list. On
 * commit, the version heads are snapshotted before and after the collected results are handed to
 * the version accessor, and both snapshots plus the epoch mapper form the result. Rollback is
 * handed to a callback supplied by the creator.
 */
package com.ixdaro.database.composite.private_.structural;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.commons.internal.schema.AStructuralSchemaTransaction;
import com.ixdaro.database.composite.internal.structural.ICompositeStructuralTransaction;
import com.ixdaro.database.composite.internal.structural.IStructuralUpdater;
import com.ixdaro.database.composite.internal.version.CompositeVersionAccessor;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class CompositeStructuralTransaction extends AStructuralSchemaTransaction<CompositeDatabaseSchemaUpdater> implements ICompositeStructuralTransaction {
	
	private final IDatabaseSchema previousSchema;

	private final CompositeDatabaseSchemaUpdater schemaUpdater;
	private final IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> localTransaction;
	private final IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> externalTransaction;

	/**
	 * The list is wrapped by Collections.synchronizedList because two separate hooks append to it.
	 */
	private final List<StructuralTransactionResult> underlyingResults = Collections.synchronizedList(new ArrayList<>());

	private final CompositeVersionAccessor versionAccessor;
	private final Consumer<CompositeStructuralTransaction> onRollBack;

	public CompositeStructuralTransaction(
			Consumer<Runnable> commitExecutor,
			Consumer<CompositeStructuralTransaction> onRollBack,
			IDatabaseSchema previousSchema,
			CompositeVersionAccessor versionAccessor,
			IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> localTransaction,
			IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> externalTransaction,
			CompositeDatabaseSchemaUpdater schemaUpdater
	) {
		super(commitExecutor);
		this.onRollBack = onRollBack;
		this.previousSchema = previousSchema;
		this.versionAccessor = versionAccessor;

		this.schemaUpdater = schemaUpdater;
		this.localTransaction = localTransaction;
		this.externalTransaction = externalTransaction;

		// Each result an underlying transaction reports through its hook lands in
		// underlyingResults, which doCommit later passes on.
		localTransaction.setPostChangeHook(this.underlyingResults::add);
		externalTransaction.setPostChangeHook(this.underlyingResults::add);
	}

	/**
	 * @return the previous schema.
	 */
	@Override
	public IDatabaseSchema getPreviousSchema() {
		return this.previousSchema;
	}

	@Override
	public IDatabaseSchema getNextSchema() {
		// The next schema is rebuilt on every call from the updater, so it reflects every change
		// applied so far.
		return this.schemaUpdater.getCurrentSchema();
	}

	@Override
	public IStructuralSchemaTransaction<CompositeDatabaseSchemaUpdater> updateSchema(Consumer<? super CompositeDatabaseSchemaUpdater> topologyChange) {
		// The change runs immediately on the shared updater rather than being queued. Returning
		// this allows chained updateSchema calls.
		topologyChange.accept(this.schemaUpdater);
		return this;
	}

	@Override
	protected void doRollBack() {
		// This class does not undo the underlying transactions itself; the onRollBack callback is
		// responsible for that.
		this.onRollBack.accept(this);
	}

	@Override
	protected StructuralTransactionResult doCommit() {
		// The old heads are captured before structureTransactionCommitted changes them, so the
		// result can report the state before and after.
		final Map<String, ? extends IInternalDatabaseVersion> oldHeads = this.versionAccessor.snapshotHeads();
		final IEpochMapper epochMapper = this.createEpochMapper(oldHeads.values(), this.versionAccessor::createNewEpoch);

		// All results gathered from both underlying transactions are applied together under one
		// epoch mapper.
		this.versionAccessor.structureTransactionCommitted(this.underlyingResults, epochMapper);
		final Map<String, ? extends IInternalDatabaseVersion> newHeads = this.versionAccessor.snapshotHeads();
		return new StructuralTransactionResult(oldHeads, newHeads, epochMapper);
	}

	@Override
	public <U extends IDatabaseSchemaUpdater> IStructuralUpdater<U> getLocalUpdater(Class<U> updaterClazz) {
		// Local and external updaters wrap their own underlying transaction, bypassing the
		// composite routing by table.
		return new DelegatingStructuralUpdater<>(this.localTransaction, updaterClazz);
	}

	@Override
	public <U extends IDatabaseSchemaUpdater> IStructuralUpdater<U> getExternalUpdater(Class<U> updaterClazz) {
		return new DelegatingStructuralUpdater<>(this.externalTransaction, updaterClazz);
	}
}
