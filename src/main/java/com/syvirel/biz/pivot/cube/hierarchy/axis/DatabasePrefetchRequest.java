/*
 * Describes one database prefetch: a base store, the fields to read, an optional condition and
 * join measures, plus a partitioning callback and a per-level field mapping. Equality, hashing and
 * toString ignore the callback and the mapping. The shorter constructors fill in defaults and
 * chain to the builder-annotated one, which validates and copies its inputs. The nested builder
 * lets callers accumulate measures and turns a null fields set or mapping into an empty
 * collection.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.ICondition;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(exclude = {"partitioner", "mapping"})
@ToString(exclude = {"partitioner", "mapping"})
public class DatabasePrefetchRequest {

  public final String baseStore;

  public final Set<FieldPath> fields;

  public final ICondition condition;

  public final Set<IJoinMeasure<?, ?>> measures;

  // Receives the partitioning levels; the three-argument constructor installs one that ignores
  // them.
  protected final Consumer<Collection<ILevelInfo>> partitioner;

  /**
   * Fields associated with each level.
   */
  protected final Map<ILevelInfo, Set<FieldPath>> mapping;

  /**
   * Constructs a basic prefetch requests with given parameters and no partitioning or measures.
   *
   * @param baseStore the base store of the fields and condition
   * @param fields the fields to prefetch
   * @param condition the condition to apply on the prefetch query
   */
  public DatabasePrefetchRequest(String baseStore, Set<FieldPath> fields, ICondition condition) {
    this(baseStore, fields, condition, l -> {}, Collections.emptyMap());
  }

  public DatabasePrefetchRequest(
      String baseStore,
      Set<FieldPath> fields,
      ICondition condition,
      Consumer<Collection<ILevelInfo>> partitioner,
      Map<ILevelInfo, Set<FieldPath>> mapping) {
    this(baseStore, fields, condition, Collections.emptySet(), partitioner, mapping);
  }

  @Builder
  public DatabasePrefetchRequest(
      String baseStore,
      Set<FieldPath> fields,
      ICondition condition,
      Set<IJoinMeasure<?, ?>> measures,
      Consumer<Collection<ILevelInfo>> partitioner,
      Map<ILevelInfo, Set<FieldPath>> mapping) {
    // Store, fields and measures are mandatory; condition, partitioner and mapping are kept as
    // given, so a null condition is accepted.
    this.baseStore = Objects.requireNonNull(baseStore, "No store provided");
    // Set.copyOf gives an unmodifiable snapshot and rejects null elements, so later changes to the
    // caller's set are not seen here.
    this.fields = Set.copyOf(Objects.requireNonNull(fields, "No fields provided"));
    this.condition = condition;
    this.measures =
        new HashSet<>(Objects
            .requireNonNull(measures, "No measures provided"));
    this.partitioner = partitioner;
    this.mapping = mapping;
  }

  // Forwards the levels to the partitioner supplied at construction.
  public void setPartitioningLevels(Collection<ILevelInfo> levels) {
    partitioner.accept(levels);
  }

  public Map<ILevelInfo, Set<FieldPath>> getMapping() {
    return mapping;
  }

  public static DatabasePrefetchRequestBuilder builder() {
    return new DatabasePrefetchRequestBuilder();
  }

  // The builder's measures and fields setters copy into new sets, so editing the returned builder
  // leaves this request unchanged.
  public DatabasePrefetchRequestBuilder toBuilder() {
    return new DatabasePrefetchRequestBuilder()
        .baseStore(this.baseStore)
        .fields(this.fields)
        .condition(this.condition)
        .measures(this.measures)
        .partitioner(this.partitioner)
        .mapping(this.mapping);
  }

  public static class DatabasePrefetchRequestBuilder {

    /**
     * Initialized here so addMeasures works before measures is called; for example, measures({a})
     * followed by addMeasures({b}) builds with {a, b}, while measures replaces the set.
     */
    private final Set<IJoinMeasure<?, ?>> measures = new HashSet<>();

    public DatabasePrefetchRequestBuilder addMeasures(Set<IJoinMeasure<?, ?>> measures) {
      this.measures.addAll(measures);
      return this;
    }

    public DatabasePrefetchRequestBuilder measures(Set<IJoinMeasure<?, ?>> measures) {
      this.measures.clear();
      return addMeasures(measures);
    }

    public DatabasePrefetchRequestBuilder fields(Set<FieldPath> fields) {
      // A null argument becomes an empty set, so build passes the constructor's fields check.
      this.fields = fields != null ? new HashSet<>(fields) : new HashSet<>();
      return this;
    }

    public DatabasePrefetchRequestBuilder mapping(Map<ILevelInfo, Set<FieldPath>> mapping) {
      this.mapping = mapping != null ? new HashMap<>(mapping) : new HashMap<>();
      return this;
    }
  }
}
