package com.ixdaro.monitoring.export;

/** A component that exports metrics through meters it registers. */
public interface IMetricExporter {

  /** Registers the meters of the metrics this component exports. */
  void initializeMeters();
}
