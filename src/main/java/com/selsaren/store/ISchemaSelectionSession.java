package com.selsaren.store;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.store.selection.ISelection;

import java.util.Map;

/**
 * Describes a selection over a schema and the streamed views it feeds.
 */
public interface ISchemaSelectionSession extends IFieldInformation, AutoCloseable {

	/**
	 * Public database the selection is made over.
	 */
	public IDatabase getDatabase();

	/**
	 * Internal view of the same database.
	 */
	public IInternalDatabase getInternalDatabase();

	/**
	 * Selection over the schema that feeds the streamed views.
	 */
	public ISelection getSchemaSelection();

	/**
	 *
	 * @param uuid id of the view
	 * @return the streaming view
	 */
	public IStreamedView getStream(StreamingViewId uuid);

	/**
	 * Deprecated in favour of looking views up one by one with getStream.
	 */
	@Deprecated
	public Map<StreamingViewId, IStreamedView> getFeedingViews();

	/**
	 * Narrows AutoCloseable.close to throw no checked exception, so try-with-resources needs no
	 * catch clause.
	 */
	@Override
	public void close();

}
