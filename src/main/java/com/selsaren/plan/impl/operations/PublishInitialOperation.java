/*
 * Publishes a store's initial content to one selection of a continuous composite selection. It
 * builds an initial transaction content from the store, the record format, the selection id and
 * that selection's definition, then passes it, with the sync completer, to the view.
 */
package com.selsaren.plan.impl.operations;

import com.selsaren.plan.impl.InitialTransactionContent;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.util.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * Publishes the initial transaction content of a store on an {@link IContinuousCompositeSelection}.
 */
public class PublishInitialOperation extends APublishOperation {

	/**
	 * Name of the operation for timing.
	 *
	 * @see StopWatch
	 */
	public static final String TIMER_PUBLISH = "init-publish";
	
	static {
		// Nests this timer under "schema-commit" once, at class load.
		StopWatch.get().setChild(TIMER_PUBLISH, "schema-commit");
	}


	/**
	 * Default constructor.
	 */
	public PublishInitialOperation(IMultiVersionStore baseStore, IContinuousCompositeSelection view, int selectionId, IRecordFormat format) {
		super(TIMER_PUBLISH, baseStore, view, selectionId, format);
	}

	@Override
	protected void doPerformAsync(CountedCompleter<?> sync, IDatastoreSchemaVersion previousVersion) {
		// Unlike the incremental publish, previousVersion is not used, since initial content needs
		// no earlier version.
		final InitialTransactionContent tContent = new InitialTransactionContent(store, 
				format,
				selectionId,
				view.getSelection(selectionId));
		
		// The view receives sync, so any completion tracking belongs to the view.
		view.publishTransactionContent(tContent, sync);
	}

}
