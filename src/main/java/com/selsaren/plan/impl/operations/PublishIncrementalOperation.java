package com.selsaren.plan.impl.operations;

import com.selsaren.plan.impl.IncrementalTransactionContent;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.util.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * 
 * Publishes the incremental transaction content of a store on an {@link IContinuousCompositeSelection}.
 * 
 */
public class PublishIncrementalOperation extends APublishOperation {

	/**
	 * Name of the publish operation processing the incremental update for timing.
	 *
	 * @see StopWatch
	 */
	public static final String TIMER_PERFORM = "incr-publish";
	
	static {
		// Registers the timer under "schema-commit" once, when the class is loaded.
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/**
	 * Default constructor.
	 */
	public PublishIncrementalOperation(IMultiVersionStore store, IContinuousCompositeSelection view, int selectionId, IRecordFormat format) {
		super(TIMER_PERFORM, store, view, selectionId, format);
	}

	/**
	 * The content is built against previousVersion, so only changes since that version are
	 * published. Passing sync lets the view attach its publication work to it.
	 */
	@Override
	protected void doPerformAsync(CountedCompleter<?> sync, IDatastoreSchemaVersion previousVersion) {
		// Create incremental transaction content
		final IncrementalTransactionContent tContent = new IncrementalTransactionContent(store,
				format,
				selectionId,
				view.getSelection(selectionId),
				previousVersion); 
				
		// Publish it	
		view.publishTransactionContent(tContent, sync);
	}

}
