package com.ixdaro.pivot.postprocessing;

import com.ixdaro.fwk.IxdaRoException;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Properties;

/**
 * A simplified interface defining a post processor which is based only on the direct fields of a
 * record.
 */
public interface IEvaluator extends IExtendedPluginValue {

  /**
   * Initializes the post-processor.
   *
   * @param properties the properties defining the post-processor.
   * @throws IxdaRoException if the properties are invalid.
   */
  void init(Properties properties) throws IxdaRoException;

  /**
   * Evaluates a record.
   *
   * <p>In this method, it is possible to read from a row by using the {@link IRecordReader}, and
   * write derived properties from that row using the {@link IWritableCell}.
   *
   * @param location the point where the aggregates are evaluated, i.e. the coordinates on the
   *     dimensions of interest
   * @param reader the record reader containing the row-level data.
   * @param writer the cell writer. The post-processor can write output values using this writer.
   */
  void evaluate(final ILocation location, IRecordReader reader, IWritableCell writer);
}
