package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritableActivePivotManagerStructure;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotManagerDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Standard implementation of the {@link IActivePivotManagerStructure} interface.
 */
public class ActivePivotManagerStructure implements IActivePivotManagerStructure {

  /** Name of the ActivePivot Manager. */
  private final String name;
  /** ActivePivot application dictionary */
  private final IApplicationDictionaryProvider dictionaryProvider;
  /** The structure of all ActivePivot instances */
  private final Map<String, PivotSchemaStructure> structures = new HashMap<>();
  /** The catalogs, by identifier. */
  private final Map<String, ICatalogDescription> catalogs = new HashMap<>();


  /**
   * Initializes a new {@link ActivePivotManagerStructure}.
   *
   * @param name The name of the application
   * @param dictionaryProvider The dictionary
   */
  public ActivePivotManagerStructure(
      final String name,
      final IApplicationDictionaryProvider dictionaryProvider) {
    this.name = name;
    this.dictionaryProvider = dictionaryProvider;
  }

  /**
   * Initializes a new {@link ActivePivotManagerStructure}.
   *
   * @param name The name of the application
   * @param dictionaryProvider The dictionary
   * @param structures The {@link PivotSchemaStructure}
   * @param catalogs the catalogs
   */
  public ActivePivotManagerStructure(
      final String name,
      final IApplicationDictionaryProvider dictionaryProvider,
      final Map<String, PivotSchemaStructure> structures,
      final Map<String, ICatalogDescription> catalogs
  ) {
    this.name = name;
    this.dictionaryProvider = dictionaryProvider;
    // Only the map entries are copied, so later changes to the caller's map do not reach this one,
    // but the PivotSchemaStructure instances themselves are shared with the caller.
    this.structures.putAll(structures);
    catalogs.forEach((id, catalog) -> {
      try {
        // Unlike the structures, each catalog is cloned so this instance does not share catalog
        // descriptions with the source map.
        this.catalogs.put(id, catalog.clone());
      } catch (Throwable thrown) {
        // A checked exception cannot leave the lambda directly, so any throwable from clone is
        // rethrown unwrapped rather than wrapped in a RuntimeException.
        throw sneakyThrow(thrown);
      }
    });
  }

  @Override
  public IPivotSchemaStructure getSchema(String schemaId) {
    return this.structures.get(schemaId);
  }

  @Override
  public Collection<String> getSchemaIds() {
    // Read-only view that still reflects later additions to the structures map.
    return Collections.unmodifiableSet(this.structures.keySet());
  }

  @Override
  public IWritableActivePivotManagerStructure edit(IDatabaseSchemaUpdater databaseSchema) {
    // This instance's own maps are passed here, not copies made by this class.
    return new WritableActivePivotManagerStructure(
        this.name,
        this.dictionaryProvider,
        this.structures,
        this.catalogs,
        databaseSchema);
  }

  @Override
  public IActivePivotManagerDescription toDescription() {
    return toDescription(this.name, this.structures, this.catalogs);
  }

  /**
   * Create a description from the pivot structures.
   *
   * @param name The name of the application
   * @param schemas The {@link IPivotSchemaStructure}s
   * @param catalogs The catalogs
   * @return The corresponding {@link IActivePivotManagerDescription}
   */
  protected static IActivePivotManagerDescription toDescription(
      String name,
      Map<String, ? extends IPivotSchemaStructure> schemas,
      Map<String, ICatalogDescription> catalogs) {
    final ActivePivotManagerDescription desc = new ActivePivotManagerDescription();
    // A null name leaves the description's default name in place.
    if (null != name) {
      desc.setName(name);
    }

    // Schemas are sorted by id so the output order does not depend on HashMap iteration order.
    desc.setSchemas(schemas
        .values()
        .stream()
        .map(IPivotSchemaStructure::toDescription)
        .sorted(Comparator.comparing(IActivePivotSchemaInstanceDescription::getId))
        .collect(Collectors.toList()));

    // Catalogs are ordered by their map key, not by any identifier held inside the catalog
    // description.
    desc.setCatalogs(
        catalogs
            .entrySet()
            .stream()
            .sorted(Comparator.comparing(Map.Entry::getKey))
            .map(Map.Entry::getValue)
            .collect(Collectors.toList())
    );

    return desc;
  }

  /** Rethrows the given throwable without having to declare it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generics are erased, so this cast is never checked at runtime. Callers let T be inferred as
    // RuntimeException, so they need no throws clause. The declared return value is never
    // produced; it only lets callers write "throw sneakyThrow(...)".
    throw (T) thrown;
  }

}
