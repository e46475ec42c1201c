/*
 * Provides an approximate count distinct aggregation registered under a plugin key. The function
 * creates one aggregation per field, and its result is always a long. Bindings for raw sources and
 * for aggregates alike can only copy a precomputed long from one row to another, and they throw on
 * merging or removal.
 */
package com.ixdaro.database.commons.internal.agg.function;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.AAggregation;
import com.selsaren.agg.impl.AAggregationBinding;
import com.selsaren.agg.impl.AAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

/** Utility functions for Cube: Approximate Count Distinct Aggregation. */
public class ApproxCountDistinctUtil {

  private ApproxCountDistinctUtil() {}

  /**
   * The function's constructor and key() both use this value, so the plugin key and the function
   * identity stay equal.
   */
  public static final String APPROX_COUNT_DISTINCT_PLUGIN_KEY = "APPROX_COUNT_DISTINCT";

  /**
   * Aggregate function.
   *
   */
  public static class PivotApproxDistinctCountAggregationFunction extends AAggregationFunction {

    /** serialVersionUID */
    private static final long serialVersionUID = 60_000L;

    public PivotApproxDistinctCountAggregationFunction() {
      super(APPROX_COUNT_DISTINCT_PLUGIN_KEY);
    }

    @Override
    public Object key() {
      return APPROX_COUNT_DISTINCT_PLUGIN_KEY;
    }

    @Override
    public int getAggregatedType(final int sourceType) {
      // The source type is ignored: a string field, for example, still aggregates to a long count.
      return Types.TYPE_LONG;
    }

    @Override
    public IAggregation createAggregation(final String fieldName, final int inputDataType) {
      // Each call builds a new aggregation tied to this function instance, passing the field name
      // and source type through.
      return new PivotApproxDistinctCountAggregation(fieldName, this, inputDataType);
    }
  }

  /**
   * Aggregation.
   *
   */
  private static class PivotApproxDistinctCountAggregation
      extends AAggregation<PivotApproxDistinctCountAggregationFunction> {

    /**
     * @param fieldName name of the aggregated field
     * @param aggFun the instance of {@link PivotApproxDistinctCountAggregationFunction} used to
     *     create it
     * @param sourceType data type of the aggregated field
     */
    public PivotApproxDistinctCountAggregation(
        String fieldName, PivotApproxDistinctCountAggregationFunction aggFun, int sourceType) {
      // Passes TYPE_LONG as the aggregated type, matching getAggregatedType and the long chunk
      // factory below.
      super(fieldName, aggFun, sourceType, Types.TYPE_LONG);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(
        final boolean isTransient, final IAllocationSettings settings) {
      // Long chunks hold the counts; the transient flag and allocation settings come straight from
      // the caller.
      return ChunkFactories.longChunkFactory(isTransient, settings, false);
    }

    @Override
    public IAggregationBinding bindSource(
        final IArrayReader source, final IArrayWriter aggregates) {
      // Source and aggregate bindings share one class because both only move longs from a reader
      // to a writer.
      return new ApproxDistinctCountAggregationBinding(source, aggregates);
    }

    @Override
    public IAggregationBinding bindAggregates(
        final IArrayReader input, final IArrayWriter output) {
      return new ApproxDistinctCountAggregationBinding(input, output);
    }
  }

  /**
   * Binding.
   *
   */
  public static class ApproxDistinctCountAggregationBinding extends AAggregationBinding {

    /** the input chunk */
    protected final IArrayReader input;

    /** the output chunk */
    protected final IArrayWriter output;

    @Override
    public void copy(final int from, final int to) {
      // A count of 42 at row from becomes 42 at row to, with no combining.
      output.writeLong(to, input.readLong(from));
    }

    @Override
    public void aggregate(final int from, final int to) {
      // Two distinct counts cannot be added into a correct distinct count, so merging into an
      // existing cell fails instead.
      throw new IxdaRoRuntimeException("Cannot re-aggregate Approx Count Distinct.");
    }

    @Override
    public void disaggregate(final int from, final int to) {
      // Removing a contribution is also refused, since a count alone does not show which values to
      // take out.
      throw new IxdaRoRuntimeException("Cannot disaggregate Approx Count Distinct.");
    }

    /**
     * @param input the input chunk
     * @param output the output chunk
     */
    public ApproxDistinctCountAggregationBinding(final IArrayReader input, final IArrayWriter output) {
      super();
      // Input and output are kept as given and are used only by copy.
      this.input = input;
      this.output = output;
    }
  }
}
