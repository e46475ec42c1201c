/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.database;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.store.IDatastore;
import com.selsaren.store.build.impl.DatastoreBuilder;

import java.util.List;

/**
 * Creates the in-memory databases of the host program.
 */
public final class DatastoreHolder {

  private DatastoreHolder() {}

  /**
   * @param context the context of the creation
   * @return a new in-memory database without any store
   */
  public static IDatastore createEmptyDatastore(final CreationContext context) {
    return new DatastoreBuilder()
        .setSchemaDescription(new DatastoreSchemaDescription(List.of(), List.of()))
        .setCreationContext(context)
        .build();
  }
}
