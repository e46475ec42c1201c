/*
 * Exposes a selection session as an application data stream with field mappings, plus its database
 * and condition.
 */
package com.selsaren.store;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.selection.IApplicationDataStream;
import com.selsaren.condition.ICondition;

public interface IActivePivotSchemaSelectionSession extends IApplicationDataStream, IFieldInformation {
  IDatabase getDatabase();

  ICondition getCondition();
}
