package com.ixdaro.store.structure.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
import com.ixdaro.store.structure.IInitializeFieldAction;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.ixdaro.store.structure.graph.FieldKey;
import com.ixdaro.util.cells.ICellWriter;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.function.Supplier;

/**
 * Top-level {@link IInitializeFieldAction action} adding a non-nullable field with default values
 * to a transactional store.
 */
public class InitializeFieldAction implements IInitializeFieldAction {

	/** Key of the field to initialize. */
	private final FieldKey fieldKey;

	/** Supplier for the metadata of the store holding the new field. */
	private final Supplier<IStoreMetadata> storeMetadata;

	/** Selection describing input fields in the default value procedure. */
	private final ISelection selection;

	/** Default value procedure providing the new field values. */
	private final IDatastoreSchemaUpdater.IInitializeFieldProcedure procedure;

	/**
	 * Optional dictionary for joined fields. Might be null if no join needs to be performed to
	 * populate the field.
	 */
	private final Supplier<IDictionaryProvider> selectedFieldsDictionaries;

	/**
	 * Optional dictionary for the newly created field.
	 * Might be null if no dictionarization on the new field needs to be performed.
	 */
	private final Supplier<IWritableDictionary<Object>> fieldDictionary;

	@Override
	public String getStoreName() {
		return this.fieldKey.getStore();
	}

	@Override
	public String getFieldName() {
		return this.fieldKey.getName();
	}

	@Override
	public void accept(final IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Never subsumes another action, so it is never dropped as redundant.
	 */
	@Override
	public boolean implies(final IUpdateAction otherAction) {
		return false;
	}

	/**
	 * Registers a trigger named after the field with a condition matching every record, so every
	 * record of the store gets a value from the procedure.
	 */
	@Override
	public void afterCommit(final IMultiVersionDatastoreSchema datastoreSchema) {
		final String triggerName = getFieldName();
		final int priority = 1000;

		// Condition matching every record.
		final IConstantCondition condition = BaseConditions.TRUE;

		// The store metadata is read here, at commit time, so the field index is the one of the
		// updated store.
		final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure = new UpdateWhereProcedureAdapter(
				this.storeMetadata.get().getFieldIndex(getFieldName()),
				this.procedure);

		try {
			// Joined fields need a commit-time trigger; fields of the store itself can be filled
			// at insertion time.
			if (hasJoinedFields()) {
				datastoreSchema.registerCommitTimeUpdateWhereTrigger(
						triggerName,
						priority,
						this.selection,
						condition,
						updateWhereProcedure);
			} else {
				datastoreSchema.registerInsertionTimeUpdateWhereTrigger(
						triggerName,
						priority,
						this.selection,
						condition,
						updateWhereProcedure);
			}
		} catch (final DatastoreTransactionException dte) {
			throw new IxdaRoRuntimeException("Cannot register updateWhere procedure for " + this);
		}
	}

	/**
	 * A non-empty field path means the field is reached through a reference. An empty selection
	 * gives false.
	 */
	private boolean hasJoinedFields() {
		for (final AliasedField field : this.selection.getFields()) {
			if (!field.getFieldPath().getPath().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Constructor.
	 *
	 * @param fieldKey the key of the new field
	 * @param storeMetadata for the store to update with the new field
	 * @param selection that will be passed to the default value function
	 * @param procedure an object that implements the default value logic
	 * @param selectedFieldsDictionaries optional dictionaries to retrieve the actual field values
	 *          in case some input fields are dictionarized
	 * @param fieldDictionary optional dictionary that will be set up in the field to initialize
	 */
	public InitializeFieldAction(
			final FieldKey fieldKey,
			final Supplier<IStoreMetadata> storeMetadata,
			final ISelection selection,
			final IDatastoreSchemaUpdater.IInitializeFieldProcedure procedure,
			final Supplier<IDictionaryProvider> selectedFieldsDictionaries,
			final Supplier<IWritableDictionary<Object>> fieldDictionary) {
		this.fieldKey = fieldKey;
		this.storeMetadata = storeMetadata;
		this.selection = selection;
		this.procedure = procedure;
		this.selectedFieldsDictionaries = selectedFieldsDictionaries;
		this.fieldDictionary = fieldDictionary;
	}

	@Override
	public Supplier<IStoreMetadata> getStoreMetadata() {
		return this.storeMetadata;
	}

	@Override
	public ISelection getSelection() {
		return this.selection;
	}

	@Override
	public IDatastoreSchemaUpdater.IInitializeFieldProcedure getProcedure() {
		return this.procedure;
	}

	@Override
	public Supplier<IDictionaryProvider> getSelectedFieldsDictionaries() {
		return this.selectedFieldsDictionaries;
	}


	@Override
	public Supplier<IWritableDictionary<Object>> getFieldDictionary() {
		return this.fieldDictionary;
	}

	/** Adapter for a column initialization procedure as an updateWhere procedure. */
	private static class UpdateWhereProcedureAdapter implements ITransactionManager.IUpdateWhereProcedure {

		/** Serialization ID. */
		private static final long serialVersionUID = 605L;

		/** The index of the field to initialize. */
		private final int fieldIndex;
		/** The underlying procedure to adapt. */
		private final IDatastoreSchemaUpdater.IInitializeFieldProcedure underlying;

		/**
		 * Only the selection format reaches the procedure; the store's record format is not passed
		 * on.
		 */
		@Override
		public void init(IRecordFormat selectionFormat, IRecordFormat recordFormat) {
			this.underlying.init(selectionFormat);
		}

		@Override
		public void execute(final IArrayReader selectedRecord, final IArrayWriter recordWriter) {
			// The procedure sees a cell writer bound to the new field's position, so it can only
			// write that field.
			this.underlying.execute(selectedRecord, new ArrayCellWriter(this.fieldIndex, recordWriter));
		}

		/**
		 * Constructor.
		 *
		 * @param fieldIndex The index of the field to initialize on the underlying store.
		 * @param underlying The procedure to adapt.
		 */
		public UpdateWhereProcedureAdapter(final int fieldIndex, final IDatastoreSchemaUpdater.IInitializeFieldProcedure underlying) {
			this.fieldIndex = fieldIndex;
			this.underlying = underlying;
		}
	}

	/**
	 * Cell writer that sends every write to one fixed position of a record writer.
	 */
	private static class ArrayCellWriter implements ICellWriter {

		private final int positionToWrite;
		private final IArrayWriter underlying;

		@Override
		public void write(final Object value) {
			this.underlying.write(this.positionToWrite, value);
		}

		@Override
		public void writeNull() {
			// Null goes through the object write at the same position.
			this.underlying.write(this.positionToWrite, null);
		}

		@Override
		public void writeBoolean(final boolean value) {
			this.underlying.writeBoolean(this.positionToWrite, value);
		}

		@Override
		public void writeInt(final int value) {
			this.underlying.writeInt(this.positionToWrite, value);
		}

		@Override
		public void writeLong(final long value) {
			this.underlying.writeLong(this.positionToWrite, value);
		}

		@Override
		public void writeFloat(final float value) {
			this.underlying.writeFloat(this.positionToWrite, value);
		}

		@Override
		public void writeDouble(final double value) {
			this.underlying.writeDouble(this.positionToWrite, value);
		}

		@Override
		public void writeFromCell(IReadableCell source) {
			// `source.read()` is available in the `IReadableCell` interface, but not the `.readXXX()`
			// method, forcing us to go through the Object interface.
			write(source.read());
		}

		public ArrayCellWriter(int positionToWrite, IArrayWriter underlying) {
			this.positionToWrite = positionToWrite;
			this.underlying = underlying;
		}
	}

}
