package com.ixdaro.selection;

import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.store.selection.ISelection;

import java.util.Map;

/**
 * Contains information about the dataStream of the application.
 */
public interface IApplicationDataStream {

  /**
   * Returns field associated to the given alias.
   *
   * @param alias The searched field alias.
   * @return The corresponding field.
   */
  IFieldFromSelection findFieldByAlias(String alias);

  /**
   * Returns the selection of the cube.
   */
  ISelection getCubeSelection();

  /**
   * Returns the streamed view of the cube.
   */
  IStreamedView getCubeStreamedView();

  /**
   * Returns the views feeding the cube.
   *
   * @return the feeding views grouped by streaming view id
   */
  @Deprecated
  Map<StreamingViewId, IStreamedView> getFeedingViews();

  /**
   * Returns the internal database of this data stream.
   */
  IInternalDatabase getInternalDatabase();
}
