package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Properties;

/**
 *
 * {@link CaptionDrillthroughColumn} computes the caption of a value
 * using the formatter given in its properties.
 *
 */
public class CaptionDrillthroughColumn extends ASimpleCalculatedDrillthroughColumn {

  private static final long serialVersionUID = 5487043657123167793L;

  /** Formatter property key. */
  public static final String FORMATTER = "formatter";

  /**
   * Plugin type used to recognize this implementation of
   * {@link ICalculatedDrillthroughColumn}.
   */
  public static final String TYPE = "CaptionDrillthroughColumn";

  /** Formatter used to format the data. */
  protected final IFormatter formatter;

  /**
   *
   * @param name Column name.
   * @param underlyingFields Underlying fields of this drillthrough column.
   * @param properties {@link Properties} of the column.
   */
  public CaptionDrillthroughColumn(String name, String underlyingFields, Properties properties) {
    super(name, underlyingFields, properties);
    // properties must not be null. The "formatter" entry must be an IFormatter, or the cast throws
    // ClassCastException. A missing entry leaves formatter null.
    this.formatter = (IFormatter) properties.get(FORMATTER);
  }

  @Override
  protected Object evaluate(Object value) {
    // Delegates to the configured formatter, which fails if no formatter was given.
    return this.formatter.format(value);
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  protected boolean suppressErrorOnComputation() {
    // Suppresses errors only when every inner calculated column does. Requires the compute helper
    // to be set before computation.
    return deduceSupressErrorOnComputationFromAvailableColumns(this);
  }

}
