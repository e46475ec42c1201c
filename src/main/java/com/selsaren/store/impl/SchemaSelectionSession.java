/*
 * Holds a database, a selection mapping and two maps of streamed views keyed by id, and hands them
 * out to callers. Views are looked up by id through getStream, while only the feeding views are
 * deleted on close, through the internal database's data streamer. Equality and hashing depend on
 * the database alone.
 */
package com.selsaren.store.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.selsaren.store.ISchemaSelectionSession;
import com.selsaren.store.selection.ISelection;

import java.util.Map;
import java.util.Objects;

/**
 * Implementation of {@link ISchemaSelectionSession}.
 *
 */
public class SchemaSelectionSession implements ISchemaSelectionSession {

  private final IDatabase database;

  /** {@link ISelectionMapping} backing this session. */
  private final ISelectionMapping selectionMapping;

  /** Generated views. */
  private final Map<StreamingViewId, IStreamedView> views;

  /** Extra views to delete when the session is closed. */
  @DeprecatedApi(forRemoval = "6.0.0")
  private final Map<StreamingViewId, IStreamedView> feedingViews;

  /**
   * The maps are kept as passed in; views backs getStream and feedingViews is what close deletes.
   */
  public SchemaSelectionSession(
      final IDatabase database,
      final ISelectionMapping selectionMapping,
      final Map<StreamingViewId, IStreamedView> views,
      final Map<StreamingViewId, IStreamedView> feedingViews
  ) {
    this.database = database;
    this.selectionMapping = selectionMapping;
    this.views = views;
    this.feedingViews = feedingViews;
  }

  @Override
  public String toString() {
    return "Selection session on database [" + database + "]";
  }

  @Override
  public ISelection getSchemaSelection() {
    return getSelectionMapping().getSchemaSelection();
  }

  @Override
  public IDatabase getDatabase() {
    return this.database;
  }

  @Override
  public IInternalDatabase getInternalDatabase() {
    return BackdoorGetter.access(this.database);
  }

  @Override
  public IStreamedView getStream(StreamingViewId id) {
    // An id with no view fails with a NullPointerException whose message is built only on failure,
    // by the supplier.
    return Objects.requireNonNull(this.views.get(id), () -> "No view for id " + id);
  }

  @Override
  public void close() {
    final IInternalDatabase internalDb = getInternalDatabase();
    // Each feeding view is handed to the data streamer for deletion; entries of views are not
    // deleted here.
    this.feedingViews.values().forEach(internalDb.getDataStreamer()::deleteStreamedView);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof SchemaSelectionSession)) return false;
    final SchemaSelectionSession other = (SchemaSelectionSession) o;
    // The canEqual call lets a subclass that overrides it refuse equality, so the relation stays
    // symmetric.
    if (!other.canEqual(this)) return false;
    final Object this$database = this.getDatabase();
    final Object other$database = other.getDatabase();
    // Only the database is compared, so two sessions on the same database are equal even with
    // different mappings or views.
    if (this$database == null ? other$database != null : !this$database.equals(other$database)) return false;
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof SchemaSelectionSession;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $database = this.getDatabase();
    // Matches equals by hashing the database alone; a database hash of 10 gives 1 * 59 + 10 = 69,
    // and a null database gives 59 + 43 = 102.
    result = result * PRIME + ($database == null ? 43 : $database.hashCode());
    return result;
  }

  @Override
  public ISelectionMapping getSelectionMapping() {
    return this.selectionMapping;
  }

  @Override
  public Map<StreamingViewId, IStreamedView> getFeedingViews() {
    return this.feedingViews;
  }

}
