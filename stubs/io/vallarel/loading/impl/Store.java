/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.loading.impl;

import com.ixdaro.type.IFieldType;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.FieldDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.part.impl.PartitioningParser;
import io.vallarel.loading.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The stores of the host program.
 */
public final class Store {

  /** The kinds of stores. */
  public enum StoreType {
    /** A store holding rows. */
    REGULAR_STORE
  }

  private Store() {}

  /**
   * Describes a store of the in-memory database holding a table.
   *
   * @param storeName the name of the store
   * @param keyFields the names of the key fields
   * @param schema the columns of the table
   * @param partitioning the partitioning of the store, as {@link PartitioningParser} reads it (e.g.
   *     {@code hash4(ID)}), or null for a single partition
   * @return the description of the store
   */
  public static IStoreDescription createStoreDescription(
      final String storeName, final List<String> keyFields, final Schema schema, final String partitioning) {
    final List<IFieldDescription> fields = new ArrayList<>();
    for (int i = 0; i < schema.getColumnNames().size(); i++) {
      final IFieldType type = schema.getTypes().get(i).getFieldType();
      fields.add(new FieldDescription(
          schema.getColumnNames().get(i),
          LiteralType.getLiteralPluginKey(type.getDataClass()),
          type.isNullable(),
          type.getDefaultValue()));
    }
    return StoreDescription.simpleBuilder().name(storeName).keyFields(keyFields).fields(fields)
        .partitioning(PartitioningParser.parsePartitioning(partitioning)).build();
  }
}
