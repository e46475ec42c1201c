package com.ixdaro.database.internal.schema;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Filter on the rows of the base table that an aggregate table aggregates. */
public interface IAggregateTableFilter {

  /** The kinds of filters. */
  enum FilterType {
    /** The field equals a value. */
    EQUAL,
    /** The field is one of several values. */
    IS_IN
  }

  /**
   * Returns the kind of this filter.
   *
   * @return the filter type
   */
  FilterType getFilterType();

  /**
   * Returns the value of this filter: the value itself for {@link FilterType#EQUAL}, the
   * collection of the accepted values for {@link FilterType#IS_IN}.
   *
   * @return the value
   */
  Object value();

  /**
   * Creates a filter keeping the rows whose field equals a value.
   *
   * @param value the value
   * @return the filter
   */
  static IAggregateTableFilter equalFilter(final Object value) {
    return new AggregateTableFilter(FilterType.EQUAL, value);
  }

  /**
   * Creates a filter keeping the rows whose field is one of the given values.
   *
   * @param values the accepted values
   * @return the filter
   */
  static IAggregateTableFilter isInFilter(final Collection<?> values) {
    return new AggregateTableFilter(FilterType.IS_IN, List.copyOf(values));
  }

  /** Plain implementation of {@link IAggregateTableFilter}. */
  final class AggregateTableFilter implements IAggregateTableFilter {

    private final FilterType filterType;

    private final Object value;

    private AggregateTableFilter(final FilterType filterType, final Object value) {
      this.filterType = filterType;
      this.value = value;
    }

    @Override
    public FilterType getFilterType() {
      return this.filterType;
    }

    @Override
    public Object value() {
      return this.value;
    }

    @Override
    public boolean equals(final Object o) {
      return o instanceof AggregateTableFilter
          && this.filterType == ((AggregateTableFilter) o).filterType
          && Objects.equals(this.value, ((AggregateTableFilter) o).value);
    }

    @Override
    public int hashCode() {
      return 31 * this.filterType.hashCode() + Objects.hashCode(this.value);
    }

    @Override
    public String toString() {
      return this.filterType + " " + this.value;
    }
  }
}
